/*
 * Chooses the fake call's audio and whether it loops, saving "looping" and "audio" to the same
 * package-private SharedPreferences before opening Settings3. On start, the stored "audio" value
 * picks a radio button: empty means none, a value containing "/Fake.3gp" means a recording, and
 * anything else is read as a gallery content URI whose file name becomes the label. selectedAudio
 * (0 none, 1 recording, 2 gallery) and audioUri carry the choice from the click handlers and the
 * picker result to Next. Recording opens SettingsRecording after microphone permission, and a
 * gallery choice goes through storage permission and a MediaStore picker. Ad display and back
 * handling work as in Settings1.
 */
package us.zaltevia.fakecall;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.unity3d.services.monetization.UnityMonetization;
import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

import java.io.File;

public class Settings2 extends Activity {

    private RadioButton noAudio;
    private RadioButton recordAudio;
    private RadioButton galleryAudio;
    /**
     * Request code that marks the audio picker's result in onActivityResult.
     */
    private static final int SELECT_AUDIO = 99;
    /**
     * One editor, created in onCreate, is reused for every write Next makes.
     */
    SharedPreferences.Editor e;
    SharedPreferences prefs;
    CheckBox infinity;
    Context c = this;
    int selectedAudio = 0;
    Uri audioUri = null;
    private InterstitialAd mInterstitialAd;
    // Shows an interstitial, or a Unity video as fallback, once the fixed start time has passed
    private void ads(){
        // Nothing is shown before the time threshold; after it, the interstitial comes first and
        // the Unity SHOW_AD placement is only a fallback.
        if (System.currentTimeMillis()>1551196800000l) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else if (UnityMonetization.isReady("video")) {
                final PlacementContent placementContent = UnityMonetization.getPlacementContent("video");
                if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
                    ((ShowAdPlacementContent) placementContent).show(Settings2.this, null);

                }
            }
        }
    }
    @Override
    public void onBackPressed() {
        if (mInterstitialAd.isLoaded()) {
            // Closing this interstitial finishes the activity instead of reloading; with no loaded
            // ad, back behaves normally.
            mInterstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                public void onAdClosed() {
                    super.onAdClosed();
                    finish();
                }
            });
            mInterstitialAd.show();
        }else{
            super.onBackPressed();
        }
    }
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new com.google.android.gms.ads.AdListener(){
            public void onAdClosed() {
                mInterstitialAd.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
            }
        });

        UnityMonetization.initialize(Settings2.this, "YOUR_UNITY_GAME_ID", null, false);
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .build(Settings2.this, "YOUR_FLURRY_API_KEY");
        setContentView(R.layout.recording);
        prefs= getSharedPreferences(getPackageName(), MODE_PRIVATE);
        e = prefs.edit();
        noAudio = findViewById(R.id.radioButton1);
        recordAudio = findViewById(R.id.radioButton2);
        galleryAudio = findViewById(R.id.radioButton3);
        infinity  = findViewById(R.id.checkBox1);
        // Looping defaults to on when it has never been saved.
        infinity.setChecked(prefs.getBoolean("looping", true));
        String audio= prefs.getString("audio", "");
        if (audio.equals("")){
            noAudio.setChecked(true);
            selectedAudio = 0;
        } else if (audio.contains("/Fake.3gp")){
            recordAudio.setChecked(true);
            selectedAudio = 1;
        } else{
            selectedAudio = 2;
            // audioUri is restored so Next can write the same gallery choice back unchanged.
            audioUri = Uri.parse(prefs.getString("audio", ""));
            Cursor cursor = null;
            // The label is set and the button checked only if the DATA path lookup succeeds; on
            // failure selectedAudio is still 2 but no button is checked.
            try{
                String[] filePathColumn = { MediaStore.Audio.Media.DATA };
                cursor = getContentResolver().query(audioUri, filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String audioPath = cursor.getString(columnIndex);
                cursor.close();
                File file =new File(audioPath);
                galleryAudio.setText(file.getName());
                galleryAudio.setChecked(true);
            } catch (Exception ex){
                if (cursor != null)
                    cursor.close();
            }
        }
        // Choosing none only updates selectedAudio; nothing is stored until Next.
        noAudio.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                selectedAudio = 0;
                ads();
            }});
        galleryAudio.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    String permissions[] = {Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (hasPermissions(c, permissions) == false) {
                        // Storage uses request code 1 here; the callback opens the picker only if
                        // both permissions end up granted.
                        requestPermissions(permissions, 1);
                    } else {
                        pickAudio();
                    }
                } else {
                    pickAudio();
                }
            }});
        recordAudio.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    String permissions[] = {Manifest.permission.RECORD_AUDIO};
                    if (hasPermissions(c, permissions) == false) {
                        requestPermissions(permissions, 2);
                    } else {
                        // For choice 1, Next leaves the stored "audio" value as it is.
                        selectedAudio = 1;

                        startActivity(new Intent(getApplicationContext(), SettingsRecording.class));
                    }
                } else {
                    selectedAudio = 1;

                    startActivity(new Intent(getApplicationContext(), SettingsRecording.class));
                }
            }});
        TextView next = findViewById(R.id.a);
        next.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // Each write commits at once: choice 0 stores an empty string, choice 2 stores the
                // URI only when one exists, and choice 1 writes no audio value.
                e.putBoolean("looping", infinity.isChecked()).commit();
                if (selectedAudio==0)
                    e.putString("audio", "").commit();
                else if (selectedAudio==2){
                    if (audioUri!=null){
                        e.putString("audio", audioUri.toString()).commit();
                    }
                }
                startActivity(new Intent(getApplicationContext(), Settings3.class));
                finish();
            }});
    }
    /**
     * Opens a picker over external audio media; if launching throws, an ad is shown instead.
     */
    private void pickAudio(){
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent,  SELECT_AUDIO);
        }catch(Exception e){
            ads();
        }
    }
    /**
     * Works like Settings1's check: true below API 23 or with null inputs, and otherwise false at
     * the first permission not granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // Request code 1 is storage for the gallery pick and 2 is the microphone for recording.
        // The result is rechecked through hasPermissions, and a denial or an interrupted request (no
        // permissions) shows an ad.
        if((requestCode==1)&& permissions.length > 0 && hasPermissions(c,permissions)){
            pickAudio();
        }else
        if((requestCode==2)&& permissions.length > 0 && hasPermissions(c,permissions)){
            selectedAudio = 1;
            startActivity(new Intent(getApplicationContext(), SettingsRecording.class));
        }else{
            ads();
        }
    }
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // The DATA column gives a file path, and its last segment becomes the radio label. As at
        // screen start, a provider without that path keeps the default label.
        // selectedAudio switches to 2 only after a pick has actually returned.
        if ((reqCode == SELECT_AUDIO) && (resultCode == Activity.RESULT_OK)
                && (data != null)) {
            // audioUri is replaced before the label lookup, so it is kept even when the file name
            // cannot be read.
            audioUri = data.getData();
            Cursor cursor = null;
            try{
                String[] filePathColumn = { MediaStore.Audio.Media.DATA };
                cursor = getContentResolver().query(audioUri, filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String audioPath = cursor.getString(columnIndex);
                cursor.close();
                File file =new File(audioPath);
                galleryAudio.setText(file.getName());
            } catch (Exception ex){
                if (cursor != null)
                    cursor.close();
            }
            selectedAudio = 2;
        }
    }
}
