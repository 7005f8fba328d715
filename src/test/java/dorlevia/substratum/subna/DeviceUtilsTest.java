/*
 * Checks the static helpers of DeviceUtils against Robolectric's shadows of the package manager,
 * activity manager, settings and display. Each test first sets the shadow state and then calls the
 * helper, so every expected result follows only from that state.
 */
package dorlevia.substratum.subna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.Display;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void buildThemeKeyNamesEachType() {
        // The same theme gives a different key for each element type. HOME in capitals gets a key
        // of the same form as back and recent, so the type match ignores case, and an unknown type
        // falls to a shorter key.
        assertEquals("sbn_nava_bg1", DeviceUtils.buildThemeKey("Type2_Nav (A)", "bg"));
        assertEquals("xrpo7t7b1sbn", DeviceUtils.buildThemeKey("Type2_Nav (A)", "back"));
        assertEquals("xrpo7t7h1sbn", DeviceUtils.buildThemeKey("Type2_Nav (A)", "HOME"));
        assertEquals("xrpo7t7r1sbn", DeviceUtils.buildThemeKey("Type2_Nav (A)", "recent"));
        assertEquals("o7t7", DeviceUtils.buildThemeKey("Type2_Nav (A)", "other"));
    }

    @Test
    public void playStoreIsTheOnlyTrustedInstaller() {
        // With no installer recorded, the answer is false.
        assertFalse(DeviceUtils.isInstalledFromPlayStore(app));
        PackageManager pm = app.getPackageManager();
        // Any installer other than the Play Store package is rejected.
        pm.setInstallerPackageName(app.getPackageName(), "com.example.store");
        assertFalse(DeviceUtils.isInstalledFromPlayStore(app));
        pm.setInstallerPackageName(app.getPackageName(), "com.android.vending");
        assertTrue(DeviceUtils.isInstalledFromPlayStore(app));
    }

    @Test
    public void serviceRunningMatchesTheClassName() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BGService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        // Matching is by the class name of the running component, so another class of the same app
        // is not reported.
        assertTrue(DeviceUtils.isServiceRunning(app, BGService.class));
        assertFalse(DeviceUtils.isServiceRunning(app, ActivityMain.class));
    }

    @Test
    public void blockedPackageIsFoundOnlyWhenInstalled() {
        // Nothing is installed at first; once the shadow package manager installs the package,
        // both isPackageInstalled and hasBlockedPackage find it.
        assertFalse(DeviceUtils.hasBlockedPackage(app));
        PackageInfo blocked = new PackageInfo();
        blocked.packageName = "ora.blackmara.markea";
        shadowOf(app.getPackageManager()).installPackage(blocked);
        assertTrue(DeviceUtils.isPackageInstalled(app, "ora.blackmara.markea"));
        assertTrue(DeviceUtils.hasBlockedPackage(app));
    }

    @Test
    public void overlayPermissionFollowsTheSetting() {
        // Robolectric reports the permission as not granted until setCanDrawOverlays(true) is
        // called.
        assertFalse(DeviceUtils.hasOverlayPermission(app));
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(DeviceUtils.hasOverlayPermission(app));
    }

    @Test
    public void navigationBarHeightIsTheGapBetweenRealAndUsableSize() {
        // Real and usable sizes start out equal, so the gap is 0.
        assertEquals(0, DeviceUtils.getNavigationBarHeight(app));
        Display display = ShadowDisplay.getDefaultDisplay();
        int usableHeight = DeviceUtils.getDisplaySize(app).y;
        shadowOf(display).setRealHeight(usableHeight + 48);
        assertEquals(usableHeight + 48, DeviceUtils.getRealDisplaySize(app).y);
        // Example: a real height of the usable height plus 48 gives a 48-pixel bar.
        assertEquals(48, DeviceUtils.getNavigationBarHeight(app));
        // At the side the width shrinks; it is checked first.
        shadowOf(display).setRealWidth(DeviceUtils.getDisplaySize(app).x + 40);
        // The 40-pixel width gap is returned even though the 48-pixel height gap is still present.
        assertEquals(40, DeviceUtils.getNavigationBarHeight(app));
    }

    @Test
    public void statusBarHeightComesFromTheSystemDimension() {
        // 24 is what the system status bar dimension resolves to under Robolectric's default
        // resources.
        assertEquals(24, DeviceUtils.getStatusBarHeight(app));
    }
}
