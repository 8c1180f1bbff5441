/*
 * When a received broadcast's data names the package stored under "package", adds five to the
 * "calls" counter that CallActivity decrements, and shows a toast.
 */
package us.zaltevia.fakecall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

public class Earning1 extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        String packageReceived = intent.getData().getSchemeSpecificPart();
        String packageNeeded = prefs.getString("package", "");

        if (packageNeeded.equals(packageReceived)) {
            // An unset counter reads as 3, so a match then stores 8.
            int calls = prefs.getInt("calls", 3);
            prefs.edit().putInt("calls", calls+5).commit();
            Toast.makeText(context, "You received 5 calls for free!", Toast.LENGTH_LONG).show();
        }

    }

}
