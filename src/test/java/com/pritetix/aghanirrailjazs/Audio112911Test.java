/*
 * Drives the Audio112911 player screen the way a user would. It covers launcher entry and Up, the
 * playback controls, shuffle and repeat modes, track info for files and streams, setting sounds
 * through permission prompts, sharing, playlist refresh, and stale context-menu picks. The
 * ScreenTestSupport helpers (open, drive, row, click, restartWith) keep the current screen, its
 * controller and the service across steps. Each test calls open first and calls drive after any
 * action whose result the assertions then read.
 */
package com.pritetix.aghanirrailjazs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The Audio112911 screen, opened from the launcher and used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Audio112911Test extends ScreenTestSupport<Audio112911, Audio112911_PlaylistManager> {
    /**
     * Row titles in playlist order; tests pick rows by index, so row 1 is "Evening Tune".
     */
    private static final List<String> TITLES = Arrays.asList("Morning Tune", "Evening Tune", "Night Tune");

    public Audio112911Test() {
        // Binds the helpers to this screen, its playlist manager and the playlist asset its rows
        // come from.
        super(Audio112911.class, Audio112911_PlaylistManager.class, "Audio112911/playlist_565267_550641_112911");
    }

    /**
     * In Robolectric's MediaInfo, 2000 is the duration in ms and 0 is the preparation delay, which
     * is why the seek bar maximum is 2000 and the total time reads "0:02".
     */
    @Before
    public void setUp() {
        // The host's part: every track is a 2 s file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @Test
    public void launcherOpensTheScreenWithItsTracksAndUpGoesBack() {
        Audio112911 a = open();
        assertEquals(a.getString(R.string.Audio112911_activity_title), a.getTitle().toString());
        assertEquals(TITLES, rows());
        // The action bar must carry the home-as-up flag, which is checked as one bit of the
        // display options.
        assertTrue((a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Up is expected to start the launcher activity and to finish this screen.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertEquals(ActionBarListDashboardActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void tappedRowPlaysAndTheControlsDriveIt() {
        open();
        // Taps row index 1; after drive the assertions expect that track to be playing with the
        // pause button shown.
        row(1).performClick();
        drive();
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals("Evening Tune", text(R.id.track_title));
        SeekBar seekBar = view(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());
        assertEquals("0:02", text(R.id.time_total));

        // Paused, the current time blinks.
        click(R.id.pause);
        assertEquals(AudioService.AudioPlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // The blink is checked as a change from whatever phase the pause landed in, after 500 ms
        // of main-looper time, so the test does not depend on the starting phase.
        int shown = view(R.id.time_current).getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(shown, view(R.id.time_current).getVisibility());

        click(R.id.play);
        assertEquals(AudioService.AudioPlaybackState.Playing, service.getState());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

        clickMenu(R.id.stop);
        assertEquals(AudioService.AudioPlaybackState.Stopped, service.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));

        // Next and prev follow playlist order: from "Evening Tune", next gives "Night Tune" and
        // prev returns.
        click(R.id.next);
        assertEquals("Night Tune", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Evening Tune", text(R.id.track_title));

        // A drag of the seek bar moves playback.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        idle();
        // TimeFormatter rounds down to whole seconds, so 1500 ms reads "0:01".
        assertEquals(1500, service.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    /**
     * An indicator counts as lit when its color filter equals the play button's, so this check
     * depends on the play button keeping the lit tint.
     */
    private boolean lit(int id) {
        return ((ImageView) view(id)).getColorFilter().equals(((ImageView) view(R.id.play)).getColorFilter());
    }

    @Test
    public void shuffleAndRepeatChangeModeIconAndToastAndHoldAfterRestart() {
        Audio112911 a = open();
        assertTrue(!lit(R.id.indicator_shuffle) && !lit(R.id.indicator_repeat));
        click(R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), toast());
        assertTrue(lit(R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_off), toast());
        assertTrue(!lit(R.id.indicator_shuffle));

        // The repeat button cycles off, one track, all tracks, off, and each step has its own
        // toast; checking both the icon and the service mode ties the screen to the service.
        click(R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeating_current_song), toast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        assertTrue(lit(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeating_all_songs), toast());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeat_is_off), toast());
        assertTrue(!lit(R.id.indicator_repeat));

        // The options menu sets the modes directly instead of cycling them.
        clickMenu(R.id.shuffle_mode_on);
        clickMenu(R.id.repeat_mode_single);
        assertTrue(lit(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        clickMenu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // The screen is destroyed and reopened; the lit indicators and the service modes
        // afterwards show that the modes outlast the screen.
        screenController.pause().stop().destroy();
        drive();
        open();
        assertTrue(lit(R.id.indicator_shuffle) && lit(R.id.indicator_repeat));
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTagsOrStreamStatus() throws Exception {
        // Tags for the bundled first track are registered against its asset source, so its info
        // dialog can show them.
        tag(assetSource("Audio112911/track1.ogg"), "Placeholder Band", "Placeholder Album", "2001");
        // The assertions read this status line as 12 and 9 in the listeners line, 30 as peak, 500
        // as max, 128 kbps, and "Artist - Song" as the current song.
        byte[] page = "<html><body>12,1,30,500,9,128,Artist - Song</body></html>".getBytes(StandardCharsets.UTF_8);
        // Only /7.html is served, so the stream row's status shown later is expected to come from
        // that page on the stream's host.
        try (TestHttpServer server = new TestHttpServer().serve("/7.html", "text/html", page)) {
            String remote = server.url("/remote.ogg");
            // The remote file gets its artist from the shadow metadata retriever, keyed by the
            // file's URL.
            ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Band");

            Audio112911 a = open();
            Dialog d = trackInfo(0);
            assertEquals("Morning Tune", shownText(d, R.id.title_text));
            assertEquals("Placeholder Band", shownText(d, R.id.artist_text));
            assertEquals("Placeholder Album", shownText(d, R.id.album_text));
            assertEquals("2001", shownText(d, R.id.year_text));
            // The stream-status field is not shown for a plain file.
            assertNull(shownText(d, R.id.shoutcast_text));
            closeTrackInfo(d);

            // restartWith swaps in a new playlist built from parallel arrays with one entry per
            // row; the last array gives each row's kind.
            restartWith(new String[] {server.url("/;stream.mp3"), remote}, new String[] {"Radio", "Remote"},
                    new String[] {"Radio", "Remote"}, new String[] {"stream", "remote"});
            assertEquals(Arrays.asList("Radio", "Remote"), rows());
            d = trackInfo(0);
            String n = System.getProperty("line.separator");
            // The stream title is the row title, then a blank line, then the song from the status
            // page, joined with the platform line separator.
            assertEquals("Radio" + n + n + "Artist - Song", shownText(d, R.id.title_text));
            assertEquals(a.getString(R.string.metadata_status_online) + n
                    + a.getString(R.string.metadata_current_listeners, 12, 9) + n
                    + a.getString(R.string.metadata_peak_listeners, 30) + n
                    + a.getString(R.string.metadata_max_listeners, 500) + n
                    + a.getString(R.string.metadata_bitrate, 128), shownText(d, R.id.shoutcast_text));
            assertNull(shownText(d, R.id.artist_text));
            closeTrackInfo(d);

            // The remote row shows the retriever's tags and no stream status.
            d = trackInfo(1);
            assertEquals("Remote", shownText(d, R.id.title_text));
            assertEquals("Remote Band", shownText(d, R.id.artist_text));
            assertNull(shownText(d, R.id.shoutcast_text));
        }
    }

    /** The title of the default sound of a type. */
    private String sound(int type) {
        try (Cursor c = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type),
                new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionPrompts() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With MODE_ERRORED the app may not write settings, so the first pick must open the
        // settings prompt; a rationale of true makes the storage prompt appear before the system
        // request.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Audio112911 a = open();

        pick(menuOf(0), R.string.audio_context_menu_ringtone);
        assertEquals(a.getString(R.string.write_settings_permission_request), answerPromptWithOk());
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Allowing access before the result arrives mimics the user granting it in system
        // settings.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        // Only after settings access does the storage prompt appear, followed by a request for
        // WRITE_EXTERNAL_STORAGE alone.
        assertEquals(a.getString(R.string.file_save_permission_request), answerPromptWithOk());
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        // The grant is recorded and the result is handed to the screen by hand, because
        // Robolectric does not answer permission requests itself.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        drive();
        assertEquals("Morning Tune", sound(RingtoneManager.TYPE_RINGTONE));

        // With both permissions held, later picks set the sound without any prompt.
        pick(menuOf(1), R.string.audio_context_menu_notification_sound);
        drive();
        assertEquals("Evening Tune", sound(RingtoneManager.TYPE_NOTIFICATION));
        pick(menuOf(2), R.string.audio_context_menu_alarm_sound);
        drive();
        assertEquals("Night Tune", sound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesTheTrackFromTheContextMenuAndTheOptionsMenu() {
        Audio112911 a = open();
        pick(menuOf(0), R.string.audio_context_menu_share);
        // Sharing from the context menu uses that row's title.
        assertEquals(a.getString(R.string.listening_to, "Morning Tune"), sharedText());
        // Before anything plays, the options-menu share uses label 0 of track_labels, the default
        // index.
        clickMenu(R.id.share);
        assertEquals(a.getString(R.string.listening_to, a.getResources().getStringArray(R.array.track_labels)[0]),
                sharedText());
        row(1).performClick();
        drive();
        clickMenu(R.id.share);
        assertEquals(a.getString(R.string.listening_to, "Evening Tune"), sharedText());

        // A web link is shared with its address.
        restartWith(new String[] {"http://127.0.0.1:1/radio"}, new String[] {"Radio"}, new String[] {"Radio"},
                new String[] {"stream"});
        pick(menuOf(0), R.string.audio_context_menu_share);
        // For a web link, the address follows the title after a space.
        assertEquals(a.getString(R.string.listening_to, "Radio http://127.0.0.1:1/radio"), sharedText());
    }

    @Test
    public void refreshExpandsAndSavesAndTheNextStartLoadsTheSavedPlaylist() {
        Audio112911 a = open();
        MenuItem refresh = ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The refresh click is expected to put a progress action view on the item, which is
        // cleared once the work ends.
        shadowOf(a).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        // Cleared before drive so that only services started by the refresh are counted.
        startedServices.clear();
        drive();
        assertEquals(Arrays.asList("EXPAND"), startedActionNames(true));
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio112911_PlaylistManager.readStatus(a));
        assertEquals(TITLES, rows());

        screenController.pause().stop().destroy();
        startedServices.clear();
        open();
        // A fresh start is expected to start SAVE, LOAD and SAVE in that order, with the rows
        // unchanged.
        assertEquals(Arrays.asList("SAVE", "LOAD", "SAVE"), startedActionNames(true));
        assertEquals(TITLES, rows());
    }

    @Test
    public void picksForAMissingRowOrOfALiveStreamAsASoundAreRefused() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio112911 a = open();
        // The menu for row 2 is taken while three rows exist; the restart then leaves a single
        // row, so a pick from this menu points at nothing.
        AlertDialog menu = menuOf(2);
        restartWith(new String[] {"http://127.0.0.1:1/radio"}, new String[] {"Radio"}, new String[] {"Radio"},
                new String[] {"stream"});
        assertEquals(Arrays.asList("Radio"), rows());
        pick(menu, R.string.audio_context_menu_share);
        // The stale pick shows an error toast and starts no activity.
        assertEquals(a.getString(R.string.error_could_not_get_selected_item), toast());
        assertNull(shadowOf(a).getNextStartedActivity());

        // Picking a live stream as an alarm is refused with a toast that names the sound type;
        // every started service is then checked not to be SetRingtoneService.
        pick(menuOf(0), R.string.audio_context_menu_alarm_sound);
        assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.alarm_sound)), toast());
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            assertNotEquals(SetRingtoneService.class.getName(), i.getComponent().getClassName());
        }
    }
}
