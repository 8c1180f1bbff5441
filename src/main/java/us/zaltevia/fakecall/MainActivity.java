package us.zaltevia.fakecall;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

/**
 * The launcher screen. It starts a new call setup, and 'EARN CALLS' offers an app whose install
 * Earning1 credits with more calls.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        findViewById(R.id.newcall).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), Settings1.class));
            }
        });

        findViewById(R.id.earn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Earning1 compares each installed package with the one stored here.
                String promoted = getString(R.string.promoted_package);
                getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().putString("package", promoted).commit();
                new Earning2().showDialog(MainActivity.this, promoted,
                        BitmapFactory.decodeResource(getResources(), R.drawable.promoted));
            }
        });
    }
}
