/*
 * Resolves the launch intent the manifest declares, builds that activity and checks that it is
 * MainActivity. It then clicks the new-call button and sets up the Settings1 screen that the click
 * starts, showing that the screen opens without error.
 */
package us.zaltevia.fakecall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as a phone's home screen does, and opens a new call setup. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensMainScreenWhoseNewCallButtonOpensSettings1() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is loaded by the name in the launch intent, so the check follows the manifest
        // rather than assuming MainActivity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity main = Robolectric.buildActivity(launcher, launch).setup().get();
        assertEquals(MainActivity.class, main.getClass());

        main.findViewById(R.id.newcall).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings1.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(Settings1.class, next).setup();
    }
}
