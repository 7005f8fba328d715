package dorlevia.substratum.subna;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ActivityMain extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The notification opens this activity too, so the service is started only when it is
        // not already running.
        if (!DeviceUtils.isServiceRunning(this, BGService.class)) {
            startService(new Intent(this, BGService.class));
        }
    }
}
