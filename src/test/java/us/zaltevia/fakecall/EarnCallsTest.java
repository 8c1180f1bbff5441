/*
 * Robolectric tests of earning calls. MainActivity's "EARN CALLS" stores the promoted package and
 * shows an offer whose button opens its store page. An install broadcast for that stored package
 * adds 5 to the count of calls left, and Settings3 refuses to save a call while that count is 0.
 * The install helper hands the package-added broadcast to the receiver that the manifest declares.
 */
package us.zaltevia.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EarnCallsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences file the app opens under its package name, which holds both "calls" and
     * "package".
     */
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);

    @Test
    public void earnCallsOffersTheAppAndItsInstallAddsFiveCalls() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.earn).performClick();

        String promoted = main.getString(R.string.promoted_package);
        assertEquals(promoted, prefs.getString("package", ""));
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // The offer shows the promoted icon, decoded from a resource into a bitmap.
        assertNotNull(((BitmapDrawable) ((ImageView) offer.findViewById(R.id.iconmain)).getDrawable()).getBitmap());

        // The offer's button opens the store listing for the promoted package and closes the
        // offer.
        offer.findViewById(R.id.a).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + promoted, store.getDataString());
        assertFalse(offer.isShowing());

        // Another package's install leaves the count at its starting 3 and shows no toast; the
        // promoted one adds 5, so 3 + 5 = 8, and announces it in a toast.
        install("com.example.other");
        assertEquals(3, prefs.getInt("calls", 3));
        assertNull(ShadowToast.getTextOfLatestToast());

        install(promoted);
        assertEquals(8, prefs.getInt("calls", 3));
        assertEquals("You received 5 calls for free!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNoCallsLeftSaveRefusesUntilCallsAreEarned() throws Exception {
        // Zero calls left, with a promoted package stored as if the offer had been opened.
        prefs.edit().putInt("calls", 0).putString("package", "com.example.promoted").commit();
        Settings3 settings = Robolectric.buildActivity(Settings3.class).setup().get();

        // With 0 calls, saving shows a "NO CALLS" dialog, writes no "Call 1" file and opens no
        // screen.
        settings.findViewById(R.id.a).performClick();
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("NO CALLS", shadowOf(refusal).getTitle().toString());
        assertFalse(Arrays.asList(app.fileList()).contains("Call 1"));
        assertNull(shadowOf(settings).getNextStartedActivity());

        // After the stored package is installed, the same click saves call 1 and opens the call
        // screen.
        install("com.example.promoted");
        settings.findViewById(R.id.a).performClick();
        assertTrue(Arrays.asList(app.fileList()).contains("Call 1"));
        assertEquals(CallActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /** Hands the install to the receivers that the manifest registers for it, as the system does. */
    private void install(String packageName) throws Exception {
        // The package name travels in a "package:" URI, the form the system uses for this
        // broadcast.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName));
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(added, 0);
        // Exactly one receiver must be declared for the broadcast; it is built by class name and
        // its onReceive is called directly.
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, added);
    }
}
