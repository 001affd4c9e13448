/*
 * Tests drive SetRingtoneService through Robolectric with the same extras the screens send, then
 * check the broadcast it answers with and the default sound it leaves behind. setAs builds the
 * intent, runs the service to completion on the test thread and returns the last broadcast.
 * audioOf reads a default sound's bytes back through the content resolver so they can be compared
 * with the source audio. The three tests cover a bundled asset, a track downloaded from a local
 * TestHttpServer, and a missing asset that must answer ERROR without touching the current default.
 */
package com.pritetix.aghanirrailjazs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

/** "Set as ringtone / notification / alarm", as the screens start it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Extra names and expected actions are this prefix plus a suffix, for example P + "ERROR"; the
     * tests pass only if these strings match what the service reads and sends.
     */
    private static final String P = "com.pritetix.aghanirrailjazs.SetRingtoneService.";
    /**
     * Body served in the remote test; the bytes read back from the new alarm default must equal it
     * exactly.
     */
    private static final byte[] AUDIO = {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0};

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the screens' intent and gives the broadcast it answers with. */
    private Intent setAs(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work on the test thread, so it has finished and
        // broadcast its answer before the next line reads the list.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Broadcasts from earlier calls stay in the list, so the answer is always taken as the
        // last one sent; this is why the loop in the first test sees each new answer.
        Intent answer = sent.get(sent.size() - 1);
        // Every answer, in every test, must carry CATEGORY_DEFAULT.
        assertTrue(answer.hasCategory(Intent.CATEGORY_DEFAULT));
        return answer;
    }

    /** The audio behind a default sound, read back through MediaStore. */
    private byte[] audioOf(Uri uri) throws Exception {
        return read(app.getContentResolver().openInputStream(uri));
    }

    private static byte[] read(InputStream stream) throws Exception {
        // The try-with-resources closes the stream passed in, so a caller hands it over and must
        // not use it afterwards.
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies one byte at a time until read returns -1 at end of stream; an empty stream
            // gives an empty array.
            for (int b; (b = in.read()) != -1; ) {
                out.write(b);
            }
            return out.toByteArray();
        }
    }

    @Test
    public void assetTrackBecomesTheDefaultOfEachType() throws Exception {
        // The item holds only the file name and the folder is passed separately, so the expected
        // bytes are read from the asset at folder plus name.
        AudioItem item = new AudioItem("Tune", "track1.ogg", "", AudioItem.TrackType.ASSET);
        byte[] audio = read(app.getAssets().open("Audio112911/track1.ogg"));
        // types and flags are parallel: setting types[i] must leave only flags[i] set on the row
        // behind the new default.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            // The same item is set three times in a row, and each pass must answer RINGTONE_SET.
            assertEquals(P + "RINGTONE_SET", setAs(item, "Audio112911", types[i]).getAction());
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertArrayEquals(audio, audioOf(sound));
            try (Cursor row = app.getContentResolver().query(sound, flags, null, null, null)) {
                assertTrue(row.moveToFirst());
                for (int j = 0; j < flags.length; j++) {
                    // For i = 1 (notification) the row must read 0, 1, 0, so a row from an earlier
                    // pass must not appear here with its old flag still set.
                    assertEquals(i == j ? 1 : 0, row.getInt(j));
                }
            }
        }
    }

    @Test
    public void remoteTrackIsDownloaded() throws Exception {
        // The server is closed when this block ends, before the bytes are checked, so the download
        // must be complete in local storage by the time handleIntent returns.
        try (TestHttpServer server = new TestHttpServer().serve("/tones/chime.mp3", "audio/mpeg", AUDIO)) {
            AudioItem item = new AudioItem("Chime", server.url("/tones/chime.mp3"), "", AudioItem.TrackType.REMOTE);
            assertEquals(P + "RINGTONE_SET", setAs(item, "tones", RingtoneManager.TYPE_ALARM).getAction());
        }
        assertArrayEquals(AUDIO, audioOf(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM)));
    }

    @Test
    public void missingFileGivesErrorAndKeepsTheDefault() {
        // This Uri is only compared afterwards and never opened, so it need not point at a real
        // row.
        Uri before = Uri.parse("content://media/internal/audio/media/7");
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, before);
        AudioItem item = new AudioItem("Gone", "gone.mp3", "", AudioItem.TrackType.ASSET);

        // "gone.mp3" is not in the assets, so the service must answer ERROR.
        assertEquals(P + "ERROR", setAs(item, "tones", RingtoneManager.TYPE_RINGTONE).getAction());
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
