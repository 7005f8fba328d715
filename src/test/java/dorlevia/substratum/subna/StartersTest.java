/*
 * Drives both paths that start BGService and reads the result from the application's queue of
 * started services. Broadcasts are sent through the application, and the main looper is idled so
 * the receiver runs before each check.
 */
package dorlevia.substratum.subna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ActivityMain and BGServiceRestarterBroadcastReceiver, the two parts that start BGService. */
@RunWith(RobolectricTestRunner.class)
public class StartersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void switchBg(boolean on) {
        // Writes the switch that the receiver reads on boot.
        app.getSharedPreferences("sbn_preferences", Context.MODE_PRIVATE).edit().putBoolean("pref_switch_bg", on).commit();
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getNextStartedService takes the intent off the queue, so each call sees only starts made
     * after the previous call.
     */
    private void assertStartedBGService() {
        assertEquals(BGService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void launchStartsTheServiceWhenNotRunning() {
        Robolectric.buildActivity(ActivityMain.class).setup();
        assertStartedBGService();
    }

    @Test
    public void launchLeavesARunningServiceAlone() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BGService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        Robolectric.buildActivity(ActivityMain.class).setup();
        // A running service found by class name means onCreate starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void bootStartsTheServiceOnlyWhenTheSwitchIsOn() {
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        // With the switch never written, boot starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
        switchBg(true);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertStartedBGService();
    }

    @Test
    public void restartBroadcastStartsTheServiceWithTheSwitchOff() {
        switchBg(false);
        // The restart action ignores the switch, so the service comes back even when the switch is
        // off.
        broadcast("dorlevia.substratum.subna.RestartBGService");
        assertStartedBGService();
    }
}
