/*
 * On boot completed, starts BGService only if the background switch preference is on. For any
 * other received action, such as the service's restart broadcast, it starts the service without
 * checking preferences. On API 26+ it uses startForegroundService.
 */
package dorlevia.substratum.subna;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

public class BGServiceRestarterBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // The file name and key must match the ones BGService reads.
            SharedPreferences preferences = context.getSharedPreferences("sbn_preferences", Context.MODE_PRIVATE);
            if (preferences.getBoolean("pref_switch_bg", false)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(new Intent(context, BGService.class));
                } else {
                    context.startService(new Intent(context, BGService.class));
                }
            }
        } else {
            // Every non-boot action lands here, so the service is started even if the switch is
            // now off.
            Log.i(BGServiceRestarterBroadcastReceiver.class.getSimpleName(), "BGService Stops! Oooooppppssss!!!!");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, BGService.class));
            } else {
                context.startService(new Intent(context, BGService.class));
            }
        }
    }
}
