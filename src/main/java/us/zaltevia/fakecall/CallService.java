/*
 * Wakes the screen, disables the keyguard and launches CallActivity in a new task, forwarding the
 * "call" extra so the activity loads that saved record.
 */
package us.zaltevia.fakecall;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

public class CallService extends Service {

    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Agsr");
        wl.acquire();
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock kl = km.newKeyguardLock("gse");
        kl.disableKeyguard();

        Intent i = new Intent(getBaseContext(), CallActivity.class);

        Bundle extras = intent.getExtras();
        if (extras != null) {
            int call = extras.getInt("call");
            i.putExtra("call", call);
        }

        // A Service context has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getBaseContext().startActivity(i);
        wl.release();
        stopSelf();

        return Service.START_NOT_STICKY;
    }

}
