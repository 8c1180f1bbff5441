/*
 * Shows a simulated incoming call screen and takes it through ringing, answered and ended states.
 * The caller data comes from a saved call record when one loads, or else from shared preferences.
 * onCreate picks that source, starts the ringtone and vibration, and sets up the lower panel: a
 * press that starts on the left half answers when released, and one on the right half ends the
 * call. answerCall stops the alerts, starts a one-second timer and optional played audio. endCall
 * stops everything, may add a call log entry, and returns to MainActivity after three seconds. The
 * flags running and answered and the minutes and seconds counters are shared by these steps and
 * the timer thread.
 */
package us.zaltevia.fakecall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Vibrator;
import android.provider.CallLog;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class CallActivity extends Activity {
    private TextView info;
    private ImageView downPanel;
    private TextView number;
    private TextView name;
    private ImageView caller, up;
    private Vibrator vibrator;
    private SharedPreferences prefs;
    private MediaPlayer mMediaPlayer;
    private MediaPlayer callPlayer;
    private Context context = this;
    /**
     * Starts at 1080 and is replaced in onCreate by the display width. It sets the left/right
     * split of the panel and the target size used by decodeUri.
     */
    private int width = 1080;
    private WakeLock mWakeLock;
    private PowerManager mPowerManager;
    /**
     * These count answered time. Only Runnables posted through mHandler change them, so they
     * change on the main thread. endCall reads them for the call log duration.
     */
    private int seconds = 0, minutes = 0;
    /**
     * running keeps the timer thread looping and is cleared by endCall or three minutes after
     * onPause. leftPanelTouched records which half the last press began on. gotDataFromObject
     * marks a loaded record and picks the settings source in onCreate and endCall.
     */
    private boolean running = true, defaultCaller = false, leftPanelTouched, answered = false, gotDataFromObject = false, proximity = true;
    private Handler mHandler = new Handler();
    private ModelCall callObject;
    /**
     * Cleared in onPause and set in onResume. The delayed check that onPause posts reads it to
     * decide whether to stop the sound.
     */
    private boolean resumed = true;

    @Override
    public void onAttachedToWindow() {
        // The mask passed equals the flags, so these three bits are set and the window's other
        // flags are left as they are.
        getWindow()
                .setFlags(
                        LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | LayoutParams.FLAG_TURN_SCREEN_ON
                                | LayoutParams.FLAG_DISMISS_KEYGUARD,
                        LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | LayoutParams.FLAG_TURN_SCREEN_ON
                                | LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().addFlags(LayoutParams.FLAG_DISMISS_KEYGUARD);
        this.getWindow().addFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        setContentView(R.layout.phonecall);

        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        // Counts down by one each time this screen is created, starting from 3 when the key is
        // unset. Earning1 adds to the same key.
        int calls = prefs.getInt("calls", 3);
        prefs.edit().putInt("calls", calls - 1).commit();

        WindowManager w = getWindowManager();
        // getSize needs API 13. Older devices read the width through the deprecated
        // Display.getWidth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            w.getDefaultDisplay().getSize(size);
            width = size.x;
        } else {
            Display d = w.getDefaultDisplay();
            width = d.getWidth();
        }

        caller = findViewById(R.id.bntfg);
        name = findViewById(R.id.gbrdfr);
        info = findViewById(R.id.ntgdv);
        number = findViewById(R.id.mfyghn);

        downPanel = findViewById(R.id.hbgv);
        up = findViewById(R.id.top);

        // The preference name and number are set first, so they stay on screen when no record
        // loads or reading it fails.
        name.setText(prefs.getString("name", "Private number"));
        number.setText(prefs.getString("number", ""));

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            FileInputStream fi = null;
            try {
                int call = extras.getInt("call");
                // The file name is "Call " plus the int extra. A missing "call" key reads as 0,
                // giving "Call 0". Any failure here closes the file and is swallowed, and the
                // preference values below are used instead.
                fi = openFileInput("Call " + call);
                ObjectInputStream os = new ObjectInputStream(fi);
                callObject = (ModelCall) os.readObject();

                os.close();
                fi.close();

                if (callObject != null) {
                    name.setText(callObject.getName());
                    number.setText(callObject.getPhone());

                    // An empty photo URI selects the default picture. That also sets
                    // defaultCaller, which lets answerCall swap in the answered variant.
                    if (callObject.getPhotoURI().equals("")) {
                        defaultCallerPhoto();
                    } else {
                        try {
                            Bitmap b = decodeUri(Uri.parse(callObject.getPhotoURI()));
                            caller.setImageBitmap(b);
                        } catch (Exception e) {
                        }
                    }

                    if (callObject.isSound())
                        playRingtone();

                    if (callObject.isVibration()) {
                        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        // The pattern has no initial delay, then 300 ms on and 300 ms off. A
                        // repeat index of 0 loops it until stopVibration cancels it.
                        long[] pattern = {0, 300, 300};
                        vibrator.vibrate(pattern, 0);
                    }

                    proximity = callObject.isProximity();
                    gotDataFromObject = true;
                }
            } catch (Exception e) {
                try {
                    fi.close();
                } catch (Exception ignored) {
                }
            }
        }

        // Settings come from preferences only when no record loaded. The "sound", "vibration" and
        // "proximity" keys default to true.
        if (!gotDataFromObject) {
            if (prefs.getBoolean("sound", true))
                playRingtone();

            if (prefs.getBoolean("vibration", true)) {
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                long[] pattern = {0, 300, 300};
                vibrator.vibrate(pattern, 0);
            }

            proximity = prefs.getBoolean("proximity", true);

            String photo = prefs.getString("photo", "");
            if (photo.equals("")) {
                defaultCallerPhoto();
            } else {
                Uri selectedImage = Uri.parse(photo);
                try {
                    Bitmap b = decodeUri(selectedImage);
                    caller.setImageBitmap(b);
                } catch (IOException e) {
                }
            }
        }

        downPanel.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // X is measured within the panel and compared with half the screen width. For
                    // example, with width 1080 a press at x=400 (below 540) counts as left and
                    // answers, while x=700 counts as right and ends.
                    if (event.getX() < width / 2) {
                        leftPanelTouched = true;
                    } else {
                        leftPanelTouched = false;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (leftPanelTouched) {
                        answerCall();
                    } else {
                        endCall();
                    }
                }
                // Returning true claims the gesture from ACTION_DOWN onward, so the matching
                // ACTION_UP also reaches this listener.
                return true;
            }

        });

        // The lock is created only with proximity on and API 21 or higher. Otherwise mWakeLock
        // stays null, and the acquire and release calls elsewhere go to their empty catch blocks.
        if (proximity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
            mWakeLock = mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "tag");
        }

    }

    private void playRingtone() {

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Copies the ring stream's current volume onto the music stream.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_RING), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

        try {
            Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(this, alert);
            // With ring volume at zero, the player gets its source but never starts, so the fake
            // call rings silently. stopRingtone still releases it.
            if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                mMediaPlayer.setLooping(true);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            }
        } catch (Exception e) {
        }
    }

    private void defaultCallerPhoto() {
        defaultCaller = true;
        caller.setImageResource(R.drawable.vfceasdf);
    }

    private void answerCall() {

        // answered picks INCOMING over MISSED in the call log, and lets onResume take the
        // proximity lock again.
        answered = true;

        if (proximity) {
            try {
                mWakeLock.acquire();
            } catch (Exception e) {
            }
        }

        stopRingtone();
        stopVibration();

        downPanel.setImageResource(R.drawable.vsfse);
        up.setImageResource(R.drawable.vnbvs);
        // Once answered, any release anywhere on the panel ends the call.
        downPanel.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    endCall();
                }
                return true;
            }
        });

        // The background thread only sleeps and posts. Formatting, the view update and the counter
        // increments all run on the main thread through mHandler. The loop notices running going
        // false up to a second later.
        new Thread(new Runnable() {

            @Override
            public void run() {
                while (running) {
                    try {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Zero-pads both fields, so 5 minutes and 7 seconds shows "05:07".
                                // Minutes of 100 or more simply show more digits.
                                String finalTime = "";
                                if (minutes < 10)
                                    finalTime += "0" + minutes + ":";
                                else {
                                    finalTime += minutes + ":";
                                }
                                if (seconds < 10)
                                    finalTime += "0" + seconds;
                                else {
                                    finalTime += seconds;
                                }

                                info.setText(finalTime);

                                // The text is built before the increment, so the first tick shows
                                // 00:00. After 00:59 is shown, seconds reaches 60, resets to 0 and
                                // minutes becomes 1.
                                seconds++;

                                if (seconds == 60) {
                                    seconds = 0;
                                    minutes++;
                                }
                            }
                        });
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                }
            }
        }).start();

        // An optional "audio" URI plays on the voice-call stream. It loops unless "looping" is
        // false, and any failure leaves the call silent.
        String audioPath = prefs.getString("audio", "");
        if (!audioPath.equals("")) {
            callPlayer = new MediaPlayer();
            if (prefs.getBoolean("looping", true))
                callPlayer.setLooping(true);
            callPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            Uri audioUri = Uri.parse(audioPath);
            try {
                callPlayer.setDataSource(context, audioUri);
                callPlayer.prepare();
                callPlayer.start();
            } catch (Exception e) {
            }
        }

        // Only the built-in picture has an answered variant. A chosen photo is left as it is.
        if (defaultCaller)
            caller.setImageResource(R.drawable.vfaesd);
    }

    private void endCall() {

        if (proximity) {
            try {
                mWakeLock.release();
            } catch (Exception e) {
            }
        }

        stopRingtone();
        stopVibration();
        stopCallSpeech();

        downPanel.setImageResource(R.drawable.vnbrawsf);
        up.setImageResource(R.drawable.vnfsr4e);
        info.setText("Call ended");
        // An ended call takes no more taps.
        downPanel.setOnTouchListener(null);

        running = false;

        // "Call ended" stays visible for three seconds before MainActivity opens and this activity
        // finishes.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(context, MainActivity.class));
                finish();
            }
        }, 3000);

        boolean callLog;
        // A loaded record's own call-log setting wins. Otherwise the "log" preference decides,
        // with true as the default.
        if (gotDataFromObject && callObject != null) {
            callLog = callObject.isCallLog();
        } else {
            callLog = prefs.getBoolean("log", true);
        }

        // Leaves the call in the phone's call log: incoming when answered, missed otherwise, with
        // the time the timer counted. A refused write is swallowed.
        if (callLog) {
            try {
                ContentValues values = new ContentValues();
                values.put(CallLog.Calls.NUMBER, number.getText().toString());
                values.put(CallLog.Calls.CACHED_NAME, name.getText().toString());
                values.put(CallLog.Calls.TYPE, answered ? CallLog.Calls.INCOMING_TYPE : CallLog.Calls.MISSED_TYPE);
                values.put(CallLog.Calls.DATE, System.currentTimeMillis());
                // The duration is in seconds: 2 minutes 15 seconds gives 135. An unanswered call
                // logs 0 because the timer never ran.
                values.put(CallLog.Calls.DURATION, minutes * 60 + seconds);
                getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
            } catch (Exception e) {
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // A call that is still going takes the proximity lock back that onPause let go.
        if (answered && running) {
            try {
                mWakeLock.acquire();
            } catch (Exception e) {
            }
        }
    }

    private void stopRingtone() {
        // Setting the field to null makes a second call, such as from endCall after onPause, do
        // nothing.
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.release();
                mMediaPlayer = null;
            } catch (Exception e) {
            }
        }
    }

    private void stopCallSpeech() {
        if (callPlayer != null) {
            try {
                callPlayer.release();
            } catch (Exception e) {
            }
        }
    }

    private void stopVibration() {
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    @Override
    protected void onPause() {
        // Sound stops only if the activity has not resumed within 1.5 s, so a short pause does not
        // silence the call. Vibration and the proximity lock stop at once. After 3 minutes paused,
        // the timer stops.
        resumed = false;

        final Handler r = new Handler();
        r.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!resumed) {
                    stopRingtone();
                    stopVibration();
                    stopCallSpeech();
                }
            }
        }, 1500);

        stopVibration();
        try {
            mWakeLock.release();
        } catch (Exception e) {
        }

        r.postDelayed(new Runnable() {
            @Override
            public void run() {
                running = false;
            }
        }, 180000);

        super.onPause();
    }

    /**
     * Reads the image twice: first only its bounds, to pick a power-of-two sample size, then again
     * to decode at that size.
     */
    private Bitmap decodeUri(Uri uri) throws IOException {
        // Decode image size only
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        InputStream stream = getContentResolver().openInputStream(uri);
        BitmapFactory
                .decodeStream(stream, null,
                        o);
        stream.close();

        // Find the correct scale value. It should be the power of 2.
        int widthTmp = o.outWidth, heightTmp = o.outHeight;
        int scale = 1;
        while (true) {
            // Halves while both halved sides stay at least width. For width 1080 and a 4000x3000
            // image, 2000x1500 passes and gives scale 2, then 1000 is below 1080, so decoding runs
            // at scale 2. When the bounds are unknown, outWidth is -1, -1/2 is 0, and scale stays
            // 1.
            if (widthTmp / 2 < width || heightTmp / 2 < width) {
                break;
            }
            widthTmp /= 2;
            heightTmp /= 2;
            scale *= 2;
        }

        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        stream = getContentResolver().openInputStream(uri);
        // BitmapFactory returns null for data it cannot decode, and the caller then hands that
        // null to setImageBitmap.
        Bitmap bitmap = BitmapFactory.decodeStream(stream, null, o2);
        stream.close();
        return bitmap;
    }
}
