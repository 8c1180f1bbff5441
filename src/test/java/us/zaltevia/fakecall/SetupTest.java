/*
 * Robolectric tests of the setup screens. Settings1 fills the caller by typing, from a picked
 * contact, or with a gallery photo, then saves name, number and photo URI to the app's preferences
 * before opening Settings2. Settings2 picks no voice, an audio file or a recording from
 * SettingsRecording, saves it with the loop choice and opens Settings3. Provider answers are faked
 * on the shared shadow resolver: pickContact sets query results for the contact, its photo rows
 * and the photo bytes, then delivers the picker's result.
 */
package us.zaltevia.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Setting up the caller and the voice after answering: Settings1, Settings2, SettingsRecording. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    /**
     * Cursors and input streams set on this shadow answer the screens' queries by URI.
     */
    private final ShadowContentResolver resolver = shadowOf(app.getContentResolver());

    @Test
    public void typedCallerIsSavedAndNextOpensSettings2() {
        Settings1 settings = Robolectric.buildActivity(Settings1.class).setup().get();
        ((EditText) settings.findViewById(R.id.bvr)).setText("Anna");
        ((EditText) settings.findViewById(R.id.njygfth)).setText("555 0100");

        // With no photo picked, the photo is saved as an empty string, and Settings1 finishes once
        // Settings2 is started.
        settings.findViewById(R.id.a).performClick();
        assertEquals("Anna", prefs.getString("name", null));
        assertEquals("555 0100", prefs.getString("number", null));
        assertEquals("", prefs.getString("photo", null));
        assertEquals(Settings2.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void contactFillsTheCallerAndOneWithoutNumberKeepsTheTypedNumber() {
        // Granted first so the screen may read contacts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Settings1 settings = Robolectric.buildActivity(Settings1.class).setup().get();
        EditText name = settings.findViewById(R.id.bvr), number = settings.findViewById(R.id.njygfth);
        ImageView photo = settings.findViewById(R.id.nbnhb);
        // Kept to tell whether a picked contact or image has replaced the default photo.
        Drawable noPhoto = photo.getDrawable();
        // A typed number that a contact without a phone number must leave alone.
        number.setText("123");

        // HAS_PHONE_NUMBER is "0" and there are no photo rows, so only the name changes.
        pickContact(settings, 7, "No Number", "0", false);
        assertEquals("No Number", name.getText().toString());
        assertEquals("123", number.getText().toString());
        assertSame(noPhoto, photo.getDrawable());

        // The phone query returns two numbers and the first, 555 0199, is used; the photo row
        // makes the screen load the contact's photo.
        resolver.setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                cursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, new Object[]{"555 0199"}, new Object[]{"555 0200"}));
        pickContact(settings, 42, "Bob", "1", true);
        assertEquals("Bob", name.getText().toString());
        assertEquals("555 0199", number.getText().toString());
        assertNotSame(noPhoto, photo.getDrawable());

        settings.findViewById(R.id.a).performClick();
        assertEquals("Bob", prefs.getString("name", null));
        assertEquals("555 0199", prefs.getString("number", null));
        // The saved photo is the contact's URI with "/photo" appended, here for contact 42.
        assertEquals("content://com.android.contacts/contacts/42/photo", prefs.getString("photo", null));
    }

    @Test
    public void galleryPhotoShowsAndItsUriIsSaved() {
        // Granted first so the screen may pick from the gallery.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Settings1 settings = Robolectric.buildActivity(Settings1.class).setup().get();
        ImageView photo = settings.findViewById(R.id.nbnhb);
        Drawable noPhoto = photo.getDrawable();
        photo.performClick();
        // Tapping the photo asks for any image by MIME type.
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals("image/*", pick.getType());

        Uri image = Uri.parse("content://media/external/images/media/5");
        // The image's bytes are served so the screen can show it, while the URI string itself is
        // what gets saved.
        servePicture(image);
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        assertNotSame(noPhoto, photo.getDrawable());

        settings.findViewById(R.id.a).performClick();
        assertEquals(image.toString(), prefs.getString("photo", null));
    }

    @Test
    public void noAudioOrAPickedFileIsSavedWithTheLoopChoice() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A voice saved earlier, which choosing no audio must clear to an empty string.
        prefs.edit().putString("audio", "content://media/external/audio/media/1").commit();
        Settings2 settings = Robolectric.buildActivity(Settings2.class).setup().get();
        settings.findViewById(R.id.radioButton1).performClick();
        // A click on checkBox1 turns looping off, which reads back as false against a fallback of
        // true.
        settings.findViewById(R.id.checkBox1).performClick();
        settings.findViewById(R.id.a).performClick();
        assertEquals("", prefs.getString("audio", null));
        assertFalse(prefs.getBoolean("looping", true));
        assertEquals(Settings3.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        settings = Robolectric.buildActivity(Settings2.class).setup().get();
        settings.findViewById(R.id.radioButton3).performClick();
        // Choosing a file opens a picker over external audio.
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // No provider answers this URI; delivering it must not throw, and the next pick must still
        // work.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://no.path.provider/audio/3")));
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, "song.mp3");
        values.put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/");
        // A real media store entry, so the screen can show its file name on the button.
        Uri song = app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(song));
        // The media store may make the file's name unique.
        assertTrue(((TextView) settings.findViewById(R.id.radioButton3)).getText().toString().matches("song.*\\.mp3"));

        settings.findViewById(R.id.a).performClick();
        // The saved voice is the picked URI itself.
        assertEquals(song.toString(), prefs.getString("audio", null));
    }

    @Test
    public void recordingIsPlayedAndSavedAsTheVoice() {
        // Granted first so recording may start.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Settings2 settings = Robolectric.buildActivity(Settings2.class).setup().get();
        settings.findViewById(R.id.radioButton2).performClick();
        Intent recorder = shadowOf(settings).getNextStartedActivity();
        // The recorder is opened with the intent that Settings2 started.
        SettingsRecording recording = Robolectric.buildActivity(SettingsRecording.class, recorder).setup().get();
        TextView record = recording.findViewById(R.id.button1), play = recording.findViewById(R.id.button2),
                save = recording.findViewById(R.id.button3);
        // Play and save stay off until a recording has been stopped; the first record click shows
        // "RECORDING...", and the second stops recording and enables both.
        assertFalse(play.isEnabled() || save.isEnabled());

        record.performClick();
        assertEquals("RECORDING...", record.getText().toString());
        assertFalse(play.isEnabled() || save.isEnabled());
        record.performClick();
        assertTrue(play.isEnabled() && save.isEnabled());

        String file = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Fake.3gp";
        // The recording's path is registered with a 1 s length so the shadow player can play it,
        // and the listener collects the player that playback creates.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Record is disabled while playing.
        assertFalse(record.isEnabled());

        // Saving stores the recording's path and finishes the recorder; saving Settings2
        // afterwards keeps that exact external-storage path.
        save.performClick();
        assertTrue(prefs.getString("audio", "").endsWith("/Fake.3gp"));
        assertTrue(recording.isFinishing());
        settings.findViewById(R.id.a).performClick();
        assertEquals(file, prefs.getString("audio", null));
    }

    private void pickContact(Settings1 settings, long id, String name, String hasPhone, boolean hasPhoto) {
        // The pick button asks the contacts provider for a contact.
        settings.findViewById(R.id.hgr).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());

        Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(id));
        // The contact row gives the id, phone flag and name. The data query returns one row when
        // the contact has a photo and none otherwise, and a photo is then served at the contact's
        // URI plus "/photo".
        resolver.setCursor(contact, cursor(new String[]{ContactsContract.Contacts._ID,
                ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.DISPLAY_NAME}, new Object[]{id, hasPhone, name}));
        Object[][] photos = hasPhoto ? new Object[][]{{1}} : new Object[0][];
        resolver.setCursor(ContactsContract.Data.CONTENT_URI, cursor(new String[]{ContactsContract.Data._ID}, photos));
        if (hasPhoto) {
            servePicture(Uri.parse(contact + "/photo"));
        }
        // The result carries the contact's URI, which the screen then queries.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
    }

    /** The provider's answer to a query, as the phone's contacts or media store gives it. */
    private static RoboCursor cursor(String[] columns, Object[]... rows) {
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(columns));
        cursor.setResults(rows);
        return cursor;
    }

    private void servePicture(Uri uri) {
        // Serves the bytes of the bundled photo resource for the URI, so the screen decodes a real
        // image.
        resolver.registerInputStreamSupplier(uri, () -> app.getResources().openRawResource(R.drawable.photo));
    }
}
