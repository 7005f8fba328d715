/*
 * Drives BGService under Robolectric and checks what it lays on screen and what it posts. Each
 * test seeds the preferences file and the display in setUp, starts the service through start(),
 * then reads back the window manager's views and the notification manager's notifications through
 * the helpers. The display's real height is made NAV_BAR taller than its usable height, so the
 * service sees a 48-pixel navigation bar and sizes its strips from it. setUp also grants the
 * overlay permission; tests that need another case change a preference or the permission before
 * they call start().
 */
package dorlevia.substratum.subna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class BGServiceTest {
    /**
     * Gap between real and usable display height that setUp creates; every overlay size and offset
     * checked below is derived from it.
     */
    private static final int NAV_BAR = 48;
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        // The same file and keys the service reads; with the switch on and a non-default theme,
        // the service is expected to lay its overlays.
        preferences = app.getSharedPreferences("sbn_preferences", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("pref_switch_bg", true).putString("pref_bg", "Type2_Nav (A)").commit();
        ShadowSettings.setCanDrawOverlays(true);
        Display display = ShadowDisplay.getDefaultDisplay();
        // Only the real height grows, so the navigation bar is read as 48 pixels tall at the
        // bottom rather than as a side bar.
        shadowOf(display).setRealHeight(display.getHeight() + NAV_BAR);
    }

    private ServiceController<BGService> start() {
        // Flags 0 and start id 1; later startCommand calls on the same controller deliver a second
        // start to the same service.
        ServiceController<BGService> controller = Robolectric.buildService(BGService.class).create().startCommand(0, 1);
        // Runs work the service posted to the main thread, so overlays and the notification are in
        // place before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private List<View> overlays() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static ImageView image(View overlay, int id) {
        return overlay.findViewById(id);
    }

    private static Bitmap bitmap(View overlay, int id) {
        // Assumes the ImageView holds a BitmapDrawable; any other drawable fails here with a
        // ClassCastException.
        return ((BitmapDrawable) image(overlay, id).getDrawable()).getBitmap();
    }

    private static int centre(Bitmap bitmap) {
        // Samples one middle pixel, which is enough to tell two differently coloured images apart.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void startPostsNotificationAndLaysThreeOverlays() {
        BGService service = start().get();

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel("972");
        assertEquals(app.getString(R.string.channel_service_name), channel.getName());
        assertEquals(app.getString(R.string.channel_service_description), channel.getDescription());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification is the only one posted, so startForeground is what publishes
        // it.
        assertEquals(List.of(notification), notifications());
        assertEquals("972", notification.getChannelId());
        assertEquals(app.getString(R.string.label_notif_service_title), shadowOf(notification).getContentTitle());
        assertEquals(app.getString(R.string.label_notif_service_text), shadowOf(notification).getContentText());
        assertEquals(R.drawable.ic_sbn_notif, notification.getSmallIcon().getResId());
        // Tapping the notification opens ActivityMain.
        assertEquals(ActivityMain.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        List<View> views = overlays();
        assertEquals(3, views.size());
        int realHeight = DeviceUtils.getRealDisplaySize(app).y;
        int statusBar = DeviceUtils.getStatusBarHeight(app);
        // The first view added is the bottom strip: full width, NAV_BAR tall, and pushed down by
        // its own height.
        WindowManager.LayoutParams bottom = (WindowManager.LayoutParams) views.get(0).getLayoutParams();
        assertEquals(Gravity.BOTTOM, bottom.gravity);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, bottom.width);
        assertEquals(NAV_BAR, bottom.height);
        assertEquals(-NAV_BAR, bottom.y);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, bottom.type);
        int[] gravities = {Gravity.LEFT, Gravity.RIGHT};
        // Views 1 and 2 are the left and right strips. With NAV_BAR at 48 and the 24-pixel status
        // bar of the test display, each is 48 wide, spans the full real height, sits at x -48, and
        // sits at y -12, which is half the status bar upward.
        for (int i = 1; i < 3; i++) {
            WindowManager.LayoutParams side = (WindowManager.LayoutParams) views.get(i).getLayoutParams();
            assertEquals(gravities[i - 1], side.gravity);
            assertEquals(NAV_BAR, side.width);
            assertEquals(realHeight, side.height);
            assertEquals(-NAV_BAR, side.x);
            assertEquals(-statusBar / 2, side.y);
        }

        // The two theme images differ in colour; the side strips show them turned a quarter.
        Bitmap first = bitmap(views.get(0), R.id.iv_image1);
        Bitmap second = bitmap(views.get(0), R.id.iv_image2);
        // The bottom image is wider than it is tall, as a horizontal strip would be.
        assertTrue(first.getWidth() > first.getHeight());
        assertFalse(centre(first) == centre(second));
        for (int i = 1; i < 3; i++) {
            for (int id : new int[] {R.id.iv_image1, R.id.iv_image2}) {
                Bitmap turned = bitmap(views.get(i), id);
                // Both images on both sides are checked, so neither side strip keeps an unturned
                // copy.
                assertEquals(first.getWidth(), turned.getHeight());
                assertEquals(first.getHeight(), turned.getWidth());
            }
        }
    }

    @Test
    public void switchOffShowsNothingUntilItIsOnAtRotation() {
        preferences.edit().putBoolean("pref_switch_bg", false).commit();
        ServiceController<BGService> controller = start();
        // With the switch off, start posts no notification either, so the service does not go to
        // the foreground.
        assertTrue(notifications().isEmpty());
        assertTrue(overlays().isEmpty());
        preferences.edit().putBoolean("pref_switch_bg", true).commit();
        // A configuration change reads the switch again, so turning it on later is picked up
        // without a new start.
        controller.get().onConfigurationChanged(app.getResources().getConfiguration());
        assertEquals(3, overlays().size());
    }

    @Test
    public void noOverlayPermissionShowsOnlyTheNotification() {
        ShadowSettings.setCanDrawOverlays(false);
        start();
        // The notification is still posted without the permission; only the overlays are skipped.
        assertEquals(1, notifications().size());
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void defaultOrEmptyThemeLaysNoOverlay() {
        // The default theme name in capitals and the empty string both count as no theme; the
        // capitalised name expects the comparison to ignore case.
        for (String theme : new String[] {app.getString(R.string.default_theme).toUpperCase(), ""}) {
            preferences.edit().putString("pref_bg", theme).commit();
            // start() runs twice in this loop without destroying the first service; the check
            // still holds because neither run adds a view.
            start();
            assertTrue(theme, overlays().isEmpty());
        }
    }

    @Test
    public void colourSwitchTintsAndOpacitySetsAlpha() {
        // Opacity is a percentage: 40 / 100 gives the 0.4 alpha checked below.
        preferences.edit().putBoolean("pref_switch_color", true).putInt("pref_bg_color", 0xFF00AA00)
                .putInt("pref_bg_opacity", 40).commit();
        start();
        for (View overlay : overlays()) {
            for (int id : new int[] {R.id.iv_image1, R.id.iv_image2}) {
                // Every image in all three overlays carries the chosen colour as a
                // PorterDuffColorFilter.
                assertEquals(0xFF00AA00, ((PorterDuffColorFilter) image(overlay, id).getColorFilter()).getColor());
                assertEquals(0.4f, image(overlay, id).getAlpha(), 0.001f);
            }
        }
    }

    @Test
    public void colourSwitchOffLeavesImagesUntinted() {
        start();
        for (View overlay : overlays()) {
            // Without pref_switch_color, no filter is set and alpha stays at 1, even though no
            // opacity is stored.
            assertNull(image(overlay, R.id.iv_image1).getColorFilter());
            assertEquals(1f, image(overlay, R.id.iv_image2).getAlpha(), 0.001f);
        }
    }

    @Test
    public void startAgainOrRotationRebuildsTheOverlays() {
        ServiceController<BGService> controller = start();
        List<View> first = overlays();
        // A second start command removes the old views and adds three new ones, so none of the
        // first list remains and the count does not grow to six.
        controller.startCommand(0, 2);
        List<View> before = overlays();
        assertEquals(3, before.size());
        for (View view : first) {
            assertFalse(before.contains(view));
        }
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Rotation rebuilds the overlays in the same way, again replacing every view.
        controller.get().onConfigurationChanged(landscape);
        List<View> after = overlays();
        assertEquals(3, after.size());
        for (View view : before) {
            assertFalse(after.contains(view));
        }
    }

    @Test
    public void destroyRemovesOverlaysAndTheReceiverRestartsTheService() {
        ServiceController<BGService> controller = start();
        // Destroying the service removes every overlay from the window manager.
        controller.destroy();
        assertTrue(overlays().isEmpty());
        // The restart broadcast is delivered on the main looper, so the looper must idle before
        // the receiver's startService shows up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BGService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
