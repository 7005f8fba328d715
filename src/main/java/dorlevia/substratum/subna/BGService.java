/*
 * When the "pref_switch_bg" preference is on, a started service goes foreground with an ongoing
 * notification. It then draws three windows along the bottom, left and right screen edges that
 * never take focus or touches. Each window shows two theme drawables chosen by preferences, which
 * can be tinted and faded; the side windows show them rotated. onStartCommand and
 * onConfigurationChanged both fetch the window manager, detach any earlier windows through
 * removeOverlayViews and rebuild them with applyBackgrounds. The inflated views are kept in fields
 * so they can be detached later. onDestroy detaches them and broadcasts a restart action.
 */
package dorlevia.substratum.subna;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class BGService extends Service {

    /**
     * The same id is used to create the channel and to build the notification, so the two must
     * stay equal or the notification has no channel on API 26+.
     */
    private static String channelId = "972";
    SharedPreferences preferences;
    /**
     * The file name and the switch key are repeated as literals in
     * BGServiceRestarterBroadcastReceiver, so renaming them here breaks the boot start.
     */
    private final String prefsName = "sbn_preferences";
    private final String keyBg = "pref_bg";
    private final String keySwitchBg = "pref_switch_bg";
    private final String keySwitchColor = "pref_switch_color";
    private final String keyBgColor = "pref_bg_color";
    private final String keyBgOpacity = "pref_bg_opacity";

    private WindowManager windowManager;
    /**
     * These views stay null until applyBackgrounds inflates them, which removeOverlayViews depends
     * on.
     */
    private View bottomView, leftView, rightView, extraView;
    static ImageView bottom_imageA, bottom_imageB, left_imageA, left_imageB, right_imageA, right_imageB;
    WindowManager.LayoutParams bottomParams, rightParams, leftParams;

    /**
     * Only logs; the context argument is not stored.
     */
    public BGService(Context applicationContext) {
        Log.i ("SubNa BGService", "Started");
    }

    /**
     * Android creates services through a public no-argument constructor.
     */
    public BGService() {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Tapping the notification opens ActivityMain; FLAG_UPDATE_CURRENT reuses an existing matching
     * PendingIntent and replaces its extras.
     */
    private void showForegroundNotification() {
        Intent intent = new Intent(this, ActivityMain.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // startForeground rejects an id of 0, so any non-zero value works here.
        int notif_id = 2;
        NotificationCompat.Builder notification =
                new NotificationCompat.Builder(this, channelId)
                        .setContentTitle(getString(R.string.label_notif_service_title))
                        .setContentText(getString(R.string.label_notif_service_text))
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setSmallIcon(R.drawable.ic_sbn_notif)
                        .setOngoing(true)
                        .setContentIntent(pendingIntent);
        startForeground(notif_id, notification.build());
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26; on older versions the builder ignores the channel id.
        // Creating a channel that already exists does not duplicate it, so calling this on every
        // start is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_service_name);
            String description = getString(R.string.channel_service_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onCreate() {
        super .onCreate ();
    }

    private void applyBackgrounds() {
        // Both ids start at 0 and are only set when a non-default theme is chosen.
        int bg1 = 0, opacity, bg2 = 0;

        preferences = getApplicationContext().getSharedPreferences(prefsName, MODE_PRIVATE);

        // Without overlay permission on API 23+, addView would fail, so the method returns before
        // inflating anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                return;
            }
        }

        // Proceeds only for a non-empty theme that differs from the default, ignoring case. A
        // missing key reads as the default theme and is skipped, so no windows are added.
        if (!preferences.getString(keyBg, getString(R.string.default_theme)).equalsIgnoreCase(getString(R.string.default_theme)) &&
                !preferences.getString(keyBg, getString(R.string.default_theme)).equalsIgnoreCase("")) {

            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            // The navigation bar height sets the thickness of all three strips.
            int height = DeviceUtils.getNavigationBarHeight(this);

            // Inflate the bottom, left and right overlay views
            bottomView = LayoutInflater.from(this).inflate(R.layout.layout_navbarbg, null);
            leftView = LayoutInflater.from(this).inflate(R.layout.layout_navbarbg, null);
            rightView = LayoutInflater.from(this).inflate(R.layout.layout_navbarbg, null);
            bottom_imageA = bottomView.findViewById(R.id.iv_image1);
            bottom_imageB = bottomView.findViewById(R.id.iv_image2);
            left_imageA = leftView.findViewById(R.id.iv_image1);
            left_imageB = leftView.findViewById(R.id.iv_image2);
            right_imageA = rightView.findViewById(R.id.iv_image1);
            right_imageB = rightView.findViewById(R.id.iv_image2);

            // Resource ids are looked up by name at runtime. getIdentifier returns 0 when no
            // drawable has that name. The second id swaps "_bg1" for "_bg2" in the same name, so
            // "x_bg1" becomes "x_bg2". A name without "_bg1" gives bg2 equal to bg1.
            bg1 = getApplicationContext().getResources().getIdentifier(DeviceUtils.buildThemeKey(preferences.getString(keyBg, getString(R.string.default_theme)), "bg"), "drawable", getApplicationContext().getPackageName());
            bg2 = getApplicationContext().getResources().getIdentifier(DeviceUtils.buildThemeKey(preferences.getString(keyBg, getString(R.string.default_theme)), "bg").replace("_bg1", "_bg2"), "drawable", getApplicationContext().getPackageName());
            bottom_imageA.setImageDrawable(getDrawable(bg1));
            bottom_imageB.setImageDrawable(getDrawable(bg2));

            // The side strips decode the same two resources and turn them a quarter turn each way.
            // The left strip uses 90 degrees and the right strip uses -90, so the horizontal
            // artwork runs along the vertical edges.
            left_imageA.setImageDrawable(rotateBitmap(BitmapFactory.decodeResource(getResources(), bg1), 90));
            left_imageB.setImageDrawable(rotateBitmap(BitmapFactory.decodeResource(getResources(), bg2), 90));

            right_imageA.setImageDrawable(rotateBitmap(BitmapFactory.decodeResource(getResources(), bg1), -90));
            right_imageB.setImageDrawable(rotateBitmap(BitmapFactory.decodeResource(getResources(), bg2), -90));

            // A single colour from preferences tints all six images. When the switch is off, no
            // filter is set.
            if (preferences.getBoolean(keySwitchColor, false)) {
                int color = preferences.getInt(keyBgColor, 0);
                bottom_imageA.setColorFilter(color);
                bottom_imageB.setColorFilter(color);
                left_imageA.setColorFilter(color);
                left_imageB.setColorFilter(color);
                right_imageA.setColorFilter(color);
                right_imageB.setColorFilter(color);
            }

            //Apply proper transparency
            opacity = preferences.getInt(keyBgOpacity, 100);
            bottom_imageA.setAlpha((float) opacity / 100);
            bottom_imageB.setAlpha((float) opacity / 100);
            left_imageA.setAlpha((float) opacity / 100);
            left_imageB.setAlpha((float) opacity / 100);
            right_imageA.setAlpha((float) opacity / 100);
            right_imageB.setAlpha((float) opacity / 100);

            // Overlay window type depends on the API level
            int windowType = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
            // From API 26, TYPE_APPLICATION_OVERLAY is the window type apps may use for overlays.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }

            // FLAG_NOT_TOUCHABLE and FLAG_NOT_FOCUSABLE let every touch and key reach whatever
            // lies underneath. FLAG_LAYOUT_NO_LIMITS allows the negative offsets below to place
            // the strips past the screen edge. The TRANSPARENT format lets uncovered pixels show
            // through.
            bottomParams = new WindowManager.LayoutParams(
                    windowType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSPARENT);
            leftParams = new WindowManager.LayoutParams(
                    windowType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSPARENT);
            rightParams = new WindowManager.LayoutParams(
                    windowType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSPARENT);

            // Adjust our overlay sizings and position through measurements
            bottomParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            // For example, with a 126 px navigation bar, each side strip is 126 px wide and as
            // tall as the real display. The bottom strip is full width and 126 px tall.
            leftParams.width = height;
            rightParams.width = height;
            bottomParams.height = height;
            leftParams.height = DeviceUtils.getRealDisplaySize(this).y;
            rightParams.height = DeviceUtils.getRealDisplaySize(this).y;
            bottomParams.x = 0;
            // Offsets count from the gravity edge, so minus the bar height pushes each strip
            // outward past the edge it is anchored to.
            leftParams.x = -height;
            rightParams.x = -height;
            bottomParams.y = -height;
            leftParams.y = -DeviceUtils.getStatusBarHeight(this) / 2;
            rightParams.y = -DeviceUtils.getStatusBarHeight(this) / 2;
            // Anchor the overlays to the bottom, left and right edges
            bottomParams.gravity = Gravity.BOTTOM;
            leftParams.gravity = Gravity.LEFT;
            rightParams.gravity = Gravity.RIGHT;

            // Attach the overlays
            windowManager.addView(bottomView, bottomParams);
            windowManager.addView(leftView, leftParams);
            windowManager.addView(rightView, rightParams);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Get the required preferences to function.
        preferences = getApplicationContext().getSharedPreferences(prefsName, MODE_PRIVATE);

        // windowManager is assigned here and in onConfigurationChanged, and applyBackgrounds and
        // removeOverlayViews use it. The channel must exist before startForeground posts to it,
        // and the service goes foreground before the overlays are added. Overlays from an earlier
        // start are removed first.
        if (preferences.getBoolean(keySwitchBg, false)) {
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            createNotificationChannel();
            showForegroundNotification();
            removeOverlayViews();
            applyBackgrounds();
        }
        // START_STICKY makes the system recreate the service after killing it. The intent argument
        // is never read, so the null intent on such a restart is fine.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i ("SubNa BGService", "Destroyed");
        // The windows are detached before the restart broadcast. The restarter receiver starts the
        // service again for any action other than boot completed.
        removeOverlayViews();
        Intent broadcastIntent = new Intent("dorlevia.substratum.subna.RestartBGService");
        sendBroadcast(broadcastIntent);
    }

    // Remove all inflated overlays
    private void removeOverlayViews() {
        if (bottomView != null && bottomView.getWindowToken() != null) windowManager.removeView(bottomView);
        if (leftView != null && leftView.getWindowToken() != null) windowManager.removeView(leftView);
        if (rightView != null && rightView.getWindowToken() != null) windowManager.removeView(rightView);
        if (extraView != null && extraView.getWindowToken() != null) windowManager.removeView(extraView);
    }

    // Rotate the background to face the correct orientation
    Drawable rotateBitmap(Bitmap src, float degree) {
        int w = src.getWidth();
        int h = src.getHeight();
        Matrix mtx = new Matrix();
        mtx.postRotate(degree);
        return new BitmapDrawable(getResources(), Bitmap.createBitmap(src, 0, 0, w, h, mtx, true));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("SubNa BGService", "onConfigurationChanged");
        Log.i("SubNa BGService","Orientation is: " +
                (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" :
                        (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "unknown")));
        preferences = getApplicationContext().getSharedPreferences(prefsName, MODE_PRIVATE);
        if (preferences.getBoolean(keySwitchBg, false)) {
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            removeOverlayViews();
            applyBackgrounds();
        }
    }
}
