/*
 * Collects the fake caller's name, number and optional photo and saves them to the package's
 * private SharedPreferences under "name", "number" and "photo", then opens Settings2. Name and
 * number can be typed or filled from a picked contact (request 9), and the photo can come from
 * that contact or from a gallery pick (request 8). On API 23 and later each picker first waits on
 * a runtime permission request, and the permission callback reopens it. imageUri is the state
 * shared between the pick results and the Next button. Ads are shown at start, after picks and on
 * failures, and a back press with a loaded interstitial finishes only once that ad is closed.
 */
package us.zaltevia.fakecall;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.unity3d.services.monetization.UnityMonetization;
import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

import java.io.IOException;
import java.io.InputStream;

public class Settings1 extends Activity {
    private TextView next;
    private EditText name;
    private EditText number;
    private ImageView phonebook;
    private ImageView photo;
    private SharedPreferences prefs;
    private Context c = this;
    /**
     * Stays null until a contact photo or gallery image is picked; Next stores its string form, or
     * an empty string while it is still null.
     */
    private Uri imageUri =null;
    /**
     * Created and loading in onCreate, where a listener reloads it after each close; a back press
     * replaces that listener.
     */
    private com.google.android.gms.ads.InterstitialAd mInterstitialAd;
    // Shows an interstitial, or a Unity video as fallback, once the fixed start time has passed
    private void ads(){
        if (System.currentTimeMillis()>1551196800000l) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else if (UnityMonetization.isReady("video")) {
                final PlacementContent placementContent = UnityMonetization.getPlacementContent("video");
                if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
                    ((ShowAdPlacementContent) placementContent).show(Settings1.this, null);

                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Swapping the listener means closing this interstitial finishes the activity instead of
        // loading another; with no ad loaded, back behaves normally.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.setAdListener(new com.google.android.gms.ads.AdListener(){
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

    /**
     * Opens the contacts picker, whose result comes back to onActivityResult as request 9; if
     * starting it throws, for example when no activity handles the intent, an ad is shown instead.
     */
    private void book(){
        try {
            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(contactPickerIntent, 9);
        }catch(Exception e){
            ads();
        }
    }

    /**
     * Below API 23, or with a null context or array, there are no runtime grants to check, so it
     * returns true; otherwise it returns false at the first permission not granted. An empty array
     * also returns true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * Opens a picker for any image type; the chosen URI returns as request 8.
     */
    private void photos(){

        try {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, 8);
        }catch(Exception e){ads();}
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // Request code 1 is the contacts permission and 2 is storage. The granted state is checked
        // again instead of reading grantResults. A denial, an interrupted request (no permissions)
        // or any other code only shows an ad.
        if((requestCode==1)&& permissions.length > 0 && hasPermissions(c,permissions)){
            book();
        }else
        if((requestCode==2)&& permissions.length > 0 && hasPermissions(c,permissions)){
            photos();
        }else{
            ads();
        }
    }
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appId = "ca-app-pub-0000000000000000~0000000000";
        String adUnitId = "ca-app-pub-0000000000000000/0000000000";
        com.google.android.gms.ads.MobileAds.initialize(this, appId);
        mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        mInterstitialAd.setAdUnitId(adUnitId);
        // The first ad starts loading here, and the listener reloads after every close so later
        // ads() calls can find a loaded ad.
        mInterstitialAd.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new com.google.android.gms.ads.AdListener(){
            public void onAdClosed() {
                mInterstitialAd.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
            }
        });
        // Starts Unity Monetization with test mode off, then Flurry with logging and capture of
        // uncaught exceptions.
        UnityMonetization.initialize(Settings1.this, "YOUR_UNITY_GAME_ID", null, false);
        new com.flurry.android.FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .build(Settings1.this, "YOUR_FLURRY_API_KEY");
        setContentView(R.layout.settings1);
        prefs= getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // Any stored photo is cleared as soon as the screen is created; Next writes the key again
        // from imageUri.
        prefs.edit().putString("photo", "").commit();
        phonebook = findViewById(R.id.hgr);
        photo = findViewById(R.id.nbnhb);
        next = findViewById(R.id.a);
        name = findViewById(R.id.bvr);
        number = findViewById(R.id.njygfth);
        ads();

        phonebook.setOnClickListener(new View.OnClickListener()  {
            public void onClick(View v) {
                // Runtime permission requests exist only from API 23.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String permissions[] = {Manifest.permission.READ_CONTACTS};
                    if (hasPermissions(c, permissions) == false) {
                        requestPermissions(permissions, 1);
                    } else {
                        book();

                    }
                } else {
                    book();

                }
            }});

        photo.setOnClickListener(new View.OnClickListener()  {
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Both storage permissions are requested together, and the callback needs both
                    // granted before it opens the picker.
                    String permissions[] = {Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (hasPermissions(c, permissions) == false) {
                        requestPermissions(permissions, 2);
                    } else {
                        photos();

                    }
                } else {
                    photos();
                }
            }});

        next.setOnClickListener(new View.OnClickListener()  {
            public void onClick(View v) {
                SharedPreferences.Editor e = prefs.edit();
                e.putString("name", name.getText().toString());
                e.putString("number", number.getText().toString());
                // A missing photo is stored as an empty string rather than left out, so the key
                // always holds the current choice.
                if (imageUri!=null){
                    e.putString("photo",imageUri.toString()).commit();
                } else{
                    e.putString("photo","").commit();
                }
                e.commit();
                startActivity(new Intent(getApplicationContext(), Settings2.class));
                // Finishing removes this screen, so going back from Settings2 does not return
                // here.
                finish();
            }});
    }
    /**
     * Handles both pick results in one try block; any exception thrown while reading a result is
     * caught by the outer catch and shows an ad.
     */
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        try {
            if ((reqCode == 9) && (resultCode == Activity.RESULT_OK)) {
                Uri contactData = data.getData();
                String no = "";
                String na = "";

                // Only the first row of the picked contact is read, and its _ID links the phone
                // and photo lookups.
                Cursor c = managedQuery(contactData, null, null, null, null);
                if (c.moveToFirst()) {

                    String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                    String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                    // HAS_PHONE_NUMBER is read as a string and compared to "1"; only then is the
                    // phone table queried by contact ID, and only the first number found is used.
                    if (hasPhone.equalsIgnoreCase("1")) {
                        Cursor phones = getContentResolver().query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                        phones.moveToFirst();
                            no = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        phones.close();

                    }
                    // A failing photo lookup or decode is swallowed here, so the name and number
                    // are still filled in.
                    try {
                        Uri ur = getPhotoUri(id);
                        if (ur != null) {
                            imageUri = ur;
                            photo.setImageBitmap(decodeUri(imageUri));
                        }

                    } catch (Exception e) {}
                    na = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                }

                // Fields are overwritten only with non-empty values, so a contact without a phone
                // keeps whatever number was already typed.
                if (!no.equals(""))
                    number.setText(no);
                if (!na.equals(""))
                    name.setText(na);
                ads();

            }

            if ((reqCode == 8) && (resultCode == Activity.RESULT_OK) && (data != null)) {
                // imageUri is set before decoding, so it stays set even if decoding throws and the
                // outer catch shows an ad.
                imageUri = data.getData();
                photo.setImageBitmap(decodeUri(imageUri));
                ads();
            }
        }
        catch (Exception e) {
            ads();}
    }
    /**
     * Looks for a Data row of the photo MIME type for this contact; the ID goes in as a selection
     * argument. It returns null for a null or empty cursor, or after a query exception, which also
     * shows an ad. Otherwise it appends the ID and the photo directory: contact ID 42 gives
     * Contacts.CONTENT_URI/42/photo. A non-numeric ID makes Long.parseLong throw to the caller.
     */
    public Uri getPhotoUri(String contactId) {
        try {
            Cursor cursor = getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Photo.CONTACT_ID + "=? AND "
                            + ContactsContract.Data.MIMETYPE + "='" +
                            ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
                            + "'", new String[]{contactId}, null);
            if (cursor == null) {
                return null;
            } else if (!cursor.moveToFirst()) {
                cursor.close();
                return null;  // no photo

            }
            cursor.close();
        } catch (Exception e) {
            ads();

            return null;
        }
        Uri person = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
        return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

    }
    /**
     * Decodes in two passes: first only the bounds, then the pixels with a power-of-two sample
     * size. For 2400x1800, halving once gives 1200x900 (scale 2); the next halves are 600 and 450,
     * and 450 is under 500, so it stops and decodes about 1200x900. A side under 1000 keeps scale
     * 1.
     */
    private Bitmap decodeUri(Uri selectedImage) throws IOException {

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        InputStream stream = getContentResolver().openInputStream(selectedImage);
        BitmapFactory.decodeStream(stream, null, o);
        stream.close();

        final int REQUIRED_SIZE = 500;
        int widthTmp = o.outWidth, heightTmp = o.outHeight;
        int scale = 1;
        // Double the sample size while both halved sides stay at least REQUIRED_SIZE
        while (true) {
            if (widthTmp / 2 < REQUIRED_SIZE
                    || heightTmp / 2 < REQUIRED_SIZE) {
                break;
            }
            widthTmp /= 2;
            heightTmp /= 2;
            scale *= 2;
        }

        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        // The stream is opened again because the bounds pass has already consumed the first one.
        stream = getContentResolver().openInputStream(selectedImage);
        Bitmap bitmap = BitmapFactory.decodeStream(stream, null, o2);
        stream.close();
        return bitmap;
    }
}
