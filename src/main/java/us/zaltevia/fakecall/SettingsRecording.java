/*
 * Records a voice clip from the microphone to one fixed file on external storage, lets the user
 * play it back, and on save stores that file's path under "audio" in the shared preferences that
 * Settings3 reads. The record button toggles between startRecording and stopRecording, and play
 * and save stay disabled until a recording has been stopped; while playing, record is disabled.
 * isRecording and isPlaying track the toggles, while mRecorder and mPlayer hold the live media
 * objects, which onPause releases.
 */
package us.zaltevia.fakecall;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

public class SettingsRecording extends Activity {
    /**
     * Appended to the storage root, so every recording overwrites the same file.
     */
    public static final String ending = "/Fake.3gp";
    /**
     * Static, but set again in each onCreate.
     */
    private static String mFileName;
    private TextView save, record, play;
    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;
    private boolean isRecording = false, isPlaying = false;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.record);

        mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
        mFileName += ending;

        record = findViewById(R.id.button1);
        play = findViewById(R.id.button2);
        save = findViewById(R.id.button3);

        // Nothing can be played or saved until a recording exists.
        play.setEnabled(false);
        save.setEnabled(false);

        play.setBackgroundResource(R.drawable.ad2);
        save.setBackgroundResource(R.drawable.ad2);

        record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isRecording) {
                    startRecording();
                    // A null recorder means start failed, so the buttons and isRecording stay as
                    // they were.
                    if (mRecorder == null)
                        return;
                    isRecording = true;
                    play.setEnabled(false);
                    save.setEnabled(false);

                    record.setBackgroundResource(R.drawable.ad);
                    record.setText("RECORDING...");
                    play.setBackgroundResource(R.drawable.ad2);
                    save.setBackgroundResource(R.drawable.ad2);
                } else {
                    stopRecording();
                    isRecording = false;

                    play.setEnabled(true);
                    save.setEnabled(true);
                    play.setBackgroundResource(R.drawable.ad);
                    save.setBackgroundResource(R.drawable.ad);
                    record.setBackgroundResource(R.drawable.ad);
                    record.setText("RECORD");
                }
            }
        });

        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play is a toggle; finishPlaying also enables record again.
                if (isPlaying)
                    finishPlaying();
                else {
                    // Record stays disabled during playback, so the file being played isn't
                    // rewritten.
                    record.setEnabled(false);
                    record.setBackgroundResource(R.drawable.ad2);
                    startPlaying();
                    isPlaying = true;
                }
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                // Only the path is stored; a later recording replaces the audio behind that same
                // path.
                prefs.edit().putString("audio", mFileName).commit();
                finish();
            }
        });
    }

    /**
     * Shared by the play button and the completion listener, so both end playback the same way.
     */
    private void finishPlaying() {
        stopPlaying();
        isPlaying = false;
        record.setEnabled(true);
        record.setBackgroundResource(R.drawable.ad);
        record.setText("RECORD");
    }

    private void startPlaying() {
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(mFileName);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException ignored) {
        }

        // Set after start, so when playback ends on its own the state and the record button are
        // reset.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                finishPlaying();
            }

        });
    }

    private void stopPlaying() {
        // The player may already have been released in onPause
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void startRecording() {
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            mRecorder.prepare();
        } catch (IOException ignored) {
        }

        // start also throws when prepare failed. Then nothing is recorded, and the recorder is
        // released so that the screen stays as it was.
        try {
            mRecorder.start();
        } catch (Exception e) {
            mRecorder.release();
            mRecorder = null;
        }
    }

    private void stopRecording() {
        try {
            // stop throws when no valid audio was captured, for example when it comes right after
            // start; the recorder is then still released below.
            mRecorder.stop();
        } catch (Exception ignored) {
        }
        try {
            mRecorder.release();
            mRecorder = null;
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the microphone and player whenever the screen leaves the foreground.
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

}
