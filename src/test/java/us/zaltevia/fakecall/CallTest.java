/*
 * Robolectric tests that drive Settings3 to save a call and then follow it through the serialized
 * ModelCall file and the CallActivity screen it opens, the exact alarm and CallService for delayed
 * calls, and the custom time picker. They also cover the call screen's ringing, answering, timer,
 * ending and call log writes. The tests share the app's package-named preferences, which the
 * screens read and write, and a list of shadow media players filled as players are created. The
 * setup before each test lets both the ringtone and the recorded voice play.
 */
package us.zaltevia.fakecall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.CallLog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.io.ObjectInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/** Saving the call options and time (Settings3), the alarm (CallService) and the call screen. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app opens under its package name, so values put here are what
     * Settings3 and CallActivity read.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    /**
     * Filled in creation order by the listener set before each test; in an answered call, index 0
     * is the ringtone and index 1 is the voice.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * The recording path that SetupTest expects SettingsRecording to save, used here as the call's
     * voice.
     */
    private final String voice = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Fake.3gp";

    /**
     * Sets a nonzero ring volume and gives the shadow player a length for the default ringtone (30
     * s) and for the voice file (5 s), each ready with no preparation delay.
     */
    @Before
    public void phoneHasARingtoneAndTheRecording() {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(voice)), new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    @Test
    public void callWithoutDelayComesFromItsFileRingsIsAnsweredTimedEndedAndLogged() throws Exception {
        // An empty photo string means no photo was picked.
        prefs.edit().putString("name", "Anna").putString("number", "555 0100").putString("photo", "")
                .putString("audio", voice).commit();
        Settings3 settings = Robolectric.buildActivity(Settings3.class).setup().get();
        // One click on nnvc turns vibration off while the other options keep their default on.
        // Vibration reads false against a fallback of true, and sound, log and proximity read true
        // against a fallback of false.
        settings.findViewById(R.id.nnvc).performClick();
        settings.findViewById(R.id.a).performClick();
        assertFalse(prefs.getBoolean("vibration", true));
        assertTrue(prefs.getBoolean("sound", false) && prefs.getBoolean("log", false) && prefs.getBoolean("proximity", false));

        // With no delay chosen, saving opens the call screen at once; the first saved call is
        // number 1, matching its file "Call 1".
        Intent callIntent = shadowOf(settings).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), callIntent.getComponent().getClassName());
        assertEquals(1, callIntent.getIntExtra("call", 0));
        ModelCall saved = (ModelCall) new ObjectInputStream(app.openFileInput("Call 1")).readObject();
        assertEquals("Anna", saved.getName());
        assertFalse(saved.isVibration());

        // Changing the prefs after the save proves the screen takes the caller from the file named
        // by the intent's number, not from the prefs.
        prefs.edit().putString("name", "Changed later").commit();
        ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class, callIntent).setup();
        CallActivity call = screen.get();
        TextView info = call.findViewById(R.id.ntgdv);
        ImageView photo = call.findViewById(R.id.bntfg);
        assertEquals("Anna", ((TextView) call.findViewById(R.id.gbrdfr)).getText().toString());
        assertEquals("555 0100", ((TextView) call.findViewById(R.id.mfyghn)).getText().toString());
        // An empty photo string shows the vfceasdf drawable.
        assertEquals(R.drawable.vfceasdf, shadowOf(photo.getDrawable()).getCreatedFromResId());
        // Sound is on and vibration off, so only the ringtone plays and no vibration pattern is
        // set.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertNull(vibrator().getPattern());
        // Once the call screen is up, the stored count of calls left is 2, one below the 3 that
        // EarnCallsTest finds before any call.
        assertEquals(2, prefs.getInt("calls", 3));

        // Answering ends the ringtone, starts the voice as the second player and switches the
        // photo to vfaesd, and the timer first reads 00:00.
        tapPanel(call, true);
        waitFor(info, "00:00");
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        assertEquals(R.drawable.vfaesd, shadowOf(photo.getDrawable()).getCreatedFromResId());
        // With proximity on, the screen holds a wake lock that it releases on pause and takes
        // again on resume.
        PowerManager.WakeLock proximity = ShadowPowerManager.getLatestWakeLock();
        assertTrue(proximity.isHeld());
        screen.pause();
        assertFalse(proximity.isHeld());
        screen.resume();
        assertTrue(proximity.isHeld());
        // Waits for the real-time timer to pass one second, so the logged duration is above 0.
        waitFor(info, "00:0[1-9]");

        // Ending shows "Call ended", ends the voice player, drops the wake lock and logs an
        // incoming entry with the number and its duration.
        tapPanel(call, false);
        assertEquals("Call ended", info.getText().toString());
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
        assertFalse(proximity.isHeld());
        ContentValues entry = callLog().get(0);
        assertEquals(CallLog.Calls.INCOMING_TYPE, (int) entry.getAsInteger(CallLog.Calls.TYPE));
        assertEquals("555 0100", entry.getAsString(CallLog.Calls.NUMBER));
        assertTrue(entry.getAsLong(CallLog.Calls.DURATION) > 0);

        // Three seconds after the end, the screen opens MainActivity and finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(MainActivity.class.getName(), shadowOf(call).getNextStartedActivity().getComponent().getClassName());
        assertTrue(call.isFinishing());
    }

    @Test
    public void delayedCallIsAnExactAlarmWhoseServiceStartsTheLatestCall() {
        // Saving twice shows that the alarm's service starts the most recent call, number 2.
        Settings3 settings = null;
        for (int saves = 0; saves < 2; saves++) {
            settings = Robolectric.buildActivity(Settings3.class).setup().get();
            ((Spinner) settings.findViewById(R.id.bb)).setSelection(1);
            // Spinner selection callbacks are posted to the main looper, so it is idled before
            // saving; choice 1 is expected to delay the call by 10 s.
            shadowOf(Looper.getMainLooper()).idle();
            settings.findViewById(R.id.a).performClick();
        }

        // The alarm wakes the device at a wall-clock time about 10 s from now, within a second of
        // slack, and saving sends the user to the home screen instead of the call screen.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(System.currentTimeMillis() + 10_000, alarm.triggerAtTime, 1000);
        assertTrue(shadowOf(settings).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // The alarm's PendingIntent targets a service; running CallService with its saved intent
        // starts CallActivity for call 2 in a new task, which starting an activity from a service
        // requires.
        ShadowPendingIntent fired = shadowOf(alarm.operation);
        assertTrue(fired.isService());
        Robolectric.buildService(CallService.class, fired.getSavedIntent()).create().startCommand(0, 1);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("call", 0));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The latest wake lock made in this run is no longer held once the service has started the
        // call.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void customTimeInThePastIsRefusedAndAFutureOneIsScheduledAsIs() {
        Settings3 settings = Robolectric.buildActivity(Settings3.class).setup().get();
        ((Spinner) settings.findViewById(R.id.bb)).setSelection(6);
        // Choice 6 opens a dialog holding a date picker and a time picker once the posted
        // selection callback runs.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        DatePicker date = picker.findViewById(R.id.hbgtfr);
        TimePicker time = picker.findViewById(R.id.ntygf);
        int year = Calendar.getInstance().get(Calendar.YEAR);

        // January 1 of last year lies in the past: a "WRONG TIME" dialog appears, the picker stays
        // open, and the stored time stays 0 rather than the -1 fallback, so 0 is already stored
        // before any pick.
        date.updateDate(year - 1, 0, 1);
        picker.findViewById(R.id.a).performClick();
        assertEquals("WRONG TIME", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(picker.isShowing());
        assertEquals(0, prefs.getLong("time", -1));

        // January 1 of next year at 10:30 closes the picker, and the saved alarm fires at exactly
        // that local time, with no rounding or added delay.
        date.updateDate(year + 1, 0, 1);
        time.setHour(10);
        time.setMinute(30);
        picker.findViewById(R.id.a).performClick();
        assertFalse(picker.isShowing());
        settings.findViewById(R.id.a).performClick();
        assertEquals(new GregorianCalendar(year + 1, 0, 1, 10, 30).getTimeInMillis(), alarms().getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void withoutAFileTheCallComesFromThePrefsAndUnansweredIsMissed() {
        prefs.edit().putString("name", "Bob").putString("number", "555 0199").putBoolean("sound", false).commit();
        // With no call number in the intent, the screen reads the caller and options straight from
        // the prefs.
        CallActivity call = Robolectric.buildActivity(CallActivity.class).setup().get();
        assertEquals("Bob", ((TextView) call.findViewById(R.id.gbrdfr)).getText().toString());
        assertEquals("555 0199", ((TextView) call.findViewById(R.id.mfyghn)).getText().toString());
        // With sound off, no player is created, and vibration (on by default) uses the pattern 0,
        // 300, 300: start at once, then 300 ms on and 300 ms off.
        assertTrue(players.isEmpty());
        assertArrayEquals(new long[]{0, 300, 300}, vibrator().getPattern());
        assertFalse(vibrator().isCancelled());

        // Ending from the right half before answering stops the vibration and logs a missed call
        // with the cached name and a duration of 0.
        tapPanel(call, false);
        assertTrue(vibrator().isCancelled());
        ContentValues entry = callLog().get(0);
        assertEquals(CallLog.Calls.MISSED_TYPE, (int) entry.getAsInteger(CallLog.Calls.TYPE));
        assertEquals("Bob", entry.getAsString(CallLog.Calls.CACHED_NAME));
        assertEquals(0, (int) entry.getAsInteger(CallLog.Calls.DURATION));

        // After the call has ended, a tap on the left half leaves the panel showing vnbrawsf.
        tapPanel(call, true);
        assertEquals(R.drawable.vnbrawsf, shadowOf(((ImageView) call.findViewById(R.id.hbgv)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void callLogBoxOffWritesNothing() {
        Settings3 settings = Robolectric.buildActivity(Settings3.class).setup().get();
        // A click on efacs turns the call log option off, so ending the call writes no call log
        // entry.
        settings.findViewById(R.id.efacs).performClick();
        settings.findViewById(R.id.a).performClick();
        CallActivity call = Robolectric.buildActivity(CallActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        tapPanel(call, false);
        assertTrue(callLog().isEmpty());
    }

    private ShadowVibrator vibrator() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * The shadow resolver records every insert made through the app's resolver, so only inserts
     * into the call log are kept.
     */
    private List<ContentValues> callLog() {
        List<ContentValues> entries = new ArrayList<>();
        for (ShadowContentResolver.InsertStatement insert : shadowOf(app.getContentResolver()).getInsertStatements()) {
            if (insert.getUri().equals(CallLog.Calls.CONTENT_URI)) {
                entries.add(insert.getContentValues());
            }
        }
        return entries;
    }

    /** Touches the call panel at the edge of its left (answer) or right (end) half. */
    private static void tapPanel(CallActivity call, boolean leftHalf) {
        View panel = call.findViewById(R.id.hbgv);
        // The x position is 1 pixel in from the left or right edge of the display, so the
        // right-half tap relies on the panel spanning the screen's width; a down and an up at the
        // same point make one tap.
        float x = leftHalf ? 1 : call.getResources().getDisplayMetrics().widthPixels - 1;
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
    }

    /** The timer ticks on its own thread, in real seconds. */
    private static void waitFor(TextView view, String pattern) throws InterruptedException {
        // Tries up to 100 times, 50 ms apart (about 5 s in all), and idles the main looper each
        // time so that text updates the timer posts reach the view.
        for (int i = 0; i < 100 && !view.getText().toString().matches(pattern); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On failure, the message is the text last shown.
        assertTrue(view.getText().toString(), view.getText().toString().matches(pattern));
    }
}
