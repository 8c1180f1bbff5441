/*
 * Collects the options for one fake call, saves that call as a numbered file, and then either
 * opens the call screen at once or schedules CallService with AlarmManager. onCreate sets up the
 * ad and analytics SDKs, resets the stored delay and fills the delay spinner. The spinner writes
 * the chosen delay under "time" in the shared preferences, and its custom option opens a date and
 * time dialog that writes an absolute time there instead. The save button copies the check boxes
 * into the same preferences, builds a ModelCall from them and from keys other screens store there,
 * and branches on "time". The file's number goes into each intent's "call" extra.
 */
package us.zaltevia.fakecall;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.unity3d.services.monetization.UnityMonetization;
import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Settings3 extends Activity {
    private SharedPreferences prefs;

    /**
     * Spinner labels; their index order must match the position-to-seconds mapping in
     * onItemSelected.
     */
    private ArrayList<String> times = new ArrayList<>();
    private Spinner time;
    private CheckBox vibrate, sound, log, proximity;
    private TextView save;
    /**
     * Kept as a field so anonymous listeners can reach the activity context, since "this" inside
     * them is the listener.
     */
    private Context c = this;
    private InterstitialAd mInterstitialAd;

    /**
     * Tries the AdMob interstitial first and falls back to the Unity "video" placement, showing it
     * only when its content type is SHOW_AD; if neither is ready, nothing is shown.
     */
    private void ads() {
        // Ads are only shown after a fixed point in time
        if (System.currentTimeMillis() > 1551196800000L) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else if (UnityMonetization.isReady("video")) {
                PlacementContent placementContent = UnityMonetization.getPlacementContent("video");
                if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
                    ((ShowAdPlacementContent) placementContent).show(this, null);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When an ad is loaded, back is deferred: the reload listener from onCreate is replaced by
        // one that finishes this activity once the ad closes, so after this no reload follows that
        // close.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    Settings3.this.finish();
                }
            });
            mInterstitialAd.show();
        } else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        // After every close a new ad is requested, so a later ads() or back press can find one
        // loaded.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        UnityMonetization.initialize(this, "YOUR_UNITY_GAME_ID", null, false);

        new FlurryAgent.Builder().withLogEnabled(true).withCaptureUncaughtExceptions(true).build(this,
                "YOUR_FLURRY_API_KEY");

        setContentView(R.layout.settings3);

        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // Clears any delay or custom time left from an earlier visit, which matches the spinner
        // starting on "No delay".
        prefs.edit().putLong("time", 0).commit();

        save = findViewById(R.id.a);
        vibrate = findViewById(R.id.nnvc);
        sound = findViewById(R.id.gfse);
        log = findViewById(R.id.efacs);
        time = findViewById(R.id.bb);
        proximity = findViewById(R.id.mnb);

        times.add("No delay");
        times.add("After 10sec.");
        times.add("After 30sec.");
        times.add("After 1min.");
        times.add("After 5min.");
        times.add("After 10min.");
        times.add("Custom time");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.extra1, times);
        time.setAdapter(adapter);
        time.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences.Editor edit = prefs.edit();

                // Positions 1 to 5 store seconds (10, 30, 60, 300, 600), all at most 600, so the
                // save handler treats them as relative delays.
                if (position == 0) {
                    edit.putLong("time", 0);
                } else if (position == 1) {
                    edit.putLong("time", 10);
                } else if (position == 2) {
                    edit.putLong("time", 30);
                } else if (position == 3) {
                    edit.putLong("time", 60);
                } else if (position == 4) {
                    edit.putLong("time", 300);
                } else if (position == 5) {
                    edit.putLong("time", 600);
                } else if (position == 6) {
                    // The dialog writes "time" later, so this edit holds no change; if the dialog
                    // is closed without a valid time, "time" keeps its previous value.
                    selectCustomTime();
                }

                edit.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no stored value the user gets 3 calls; this screen only reads the count.
                int numberOfCalls = prefs.getInt("calls", 3);
                if (numberOfCalls <= 0) {
                    // The dialog can't be cancelled, so the button is the only way out, and it
                    // opens MainActivity on top of this screen.
                    new AlertDialog.Builder(c).setTitle("NO CALLS").setCancelable(false)
                            .setMessage(
                                    "You do not have any calls left. Please click 'EARN CALLS' to get more calls for free!")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                                }
                            }).setIcon(android.R.drawable.ic_dialog_alert).show();
                    return;
                } else {
                    SharedPreferences.Editor edit = prefs.edit();
                    // Written before the ModelCall is built so the reads below see them; the
                    // defaults there matter only for keys other screens store, such as name,
                    // number, photo, audio and looping.
                    edit.putBoolean("vibration", vibrate.isChecked());
                    edit.putBoolean("sound", sound.isChecked());
                    edit.putBoolean("log", log.isChecked());
                    edit.putBoolean("proximity", proximity.isChecked());
                    edit.commit();

                    ModelCall call = new ModelCall(prefs.getString("name", "Private number"),
                            prefs.getString("number", ""), prefs.getString("photo", ""), prefs.getString("audio", ""),
                            prefs.getBoolean("sound", true), prefs.getBoolean("vibration", true),
                            prefs.getBoolean("log", true), prefs.getLong("time", 0), prefs.getBoolean("proximity", true), prefs.getBoolean("looping", true));

                    // For example, a stored 4 gives file "Call 5", and 5 is committed before the
                    // write, so a failed write still uses up that number.
                    int callNumber = prefs.getInt("lastFileName", 0);
                    callNumber = callNumber + 1;

                    prefs.edit().putInt("lastFileName", callNumber).commit();

                    try {
                        // MODE_PRIVATE replaces any existing file of the same name; a failed write
                        // is ignored and the call is still started or scheduled.
                        FileOutputStream fileOutput = c.openFileOutput("Call " + callNumber, MODE_PRIVATE);
                        ObjectOutputStream objectOutput = new ObjectOutputStream(fileOutput);
                        objectOutput.writeObject(call);
                        objectOutput.close();
                        fileOutput.close();
                    } catch (Exception ignored) {
                    }

                    // Values up to 600 are delays in seconds, larger values are absolute times in millis
                    final long delay = prefs.getLong("time", 0);

                    // Zero means no delay: CallActivity opens right away with the file number.
                    if (delay == 0) {
                        Intent i = new Intent(getApplicationContext(), CallActivity.class);
                        i.putExtra("call", callNumber);
                        startActivity(i);
                        finish();
                    } else if (delay < 601) {
                        Intent intent = new Intent(getApplicationContext(), CallService.class);
                        intent.putExtra("call", callNumber);
                        // With request code 0, every scheduled call uses the same PendingIntent, so a
                        // new alarm replaces any pending one; updating it carries the new "call".
                        PendingIntent pendingIntent = PendingIntent.getService(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);

                        // For example, with delay 30 and now at 10:00:00, the alarm is set for
                        // 10:00:30.
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(System.currentTimeMillis());
                        calendar.add(Calendar.SECOND, (int) delay);

                        // The API level picks the call: setExactAndAllowWhileIdle also fires in
                        // Doze, setExact keeps the time exact on KitKat and later, and plain set
                        // is used before that.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                        } else {
                            alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                        }

                        // Sends the user to the home screen and closes this screen while the alarm
                        // waits.
                        Intent i = new Intent(Intent.ACTION_MAIN);
                        i.addCategory(Intent.CATEGORY_HOME);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        finish();
                    } else {
                        // Here "time" holds epoch milliseconds from the custom dialog, so it is
                        // passed as the trigger time unchanged.
                        Intent intent = new Intent(getApplicationContext(), CallService.class);
                        intent.putExtra("call", callNumber);
                        PendingIntent pendingIntent = PendingIntent.getService(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, delay, pendingIntent);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, delay, pendingIntent);
                        } else {
                            alarmMgr.set(AlarmManager.RTC_WAKEUP, delay, pendingIntent);
                        }

                        Intent i = new Intent(Intent.ACTION_MAIN);
                        i.addCategory(Intent.CATEGORY_HOME);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Shows an ad first, then a dialog whose button validates the picked moment and stores it as
     * an absolute time.
     */
    private void selectCustomTime() {
        ads();

        View v = View.inflate(c, R.layout.extra2, null);
        final AlertDialog dialog = new AlertDialog.Builder(c).create();

        final DatePicker date = v.findViewById(R.id.hbgtfr);
        final TimePicker time = v.findViewById(R.id.ntygf);

        // The picker follows the device's 12 or 24 hour setting.
        time.setIs24HourView(DateFormat.is24HourFormat(this));

        View a = v.findViewById(R.id.a);
        a.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View view) {
                // Built in the default time zone with seconds at zero; DatePicker months are
                // 0-based like Calendar's. Picking the current minute at 10:15:20 gives 10:15:00,
                // which is in the past and is rejected.
                GregorianCalendar calendar = new GregorianCalendar(date.getYear(), date.getMonth(),
                        date.getDayOfMonth(), time.getCurrentHour(), time.getCurrentMinute());
                long custom = calendar.getTimeInMillis();
                if (custom < System.currentTimeMillis()) {
                    // Only the warning is shown; the picker dialog stays open for another try.
                    new AlertDialog.Builder(c).setTitle("WRONG TIME").setMessage("Please enter time in future")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ads();
                                }
                            }).setIcon(android.R.drawable.ic_dialog_alert).show();
                } else {
                    // The dialog closes only once a future time is stored.
                    prefs.edit().putLong("time", custom).commit();
                    dialog.dismiss();

                    ads();
                }
            }
        });

        dialog.setView(v);
        dialog.show();
    }

}
