/*
 * Runs the Audio112914 screen end to end under Robolectric. Each test opens it through the
 * launcher, acts on rows, buttons and menus, and checks the views, toasts, started intents and the
 * playlist service's state. The shared ScreenTestSupport base supplies open(), drive(), rows(),
 * the service handle and the restart helpers, parameterised with the screen and its
 * Audio112914_PlaylistManager. setUp registers the three bundled tones before every test, so the
 * durations, times and tag texts checked below follow from its values. Tests that reopen the
 * screen check state that survives destroying it.
 */
package com.pritetix.aghanirrailjazs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The Audio112914 screen, started from the launcher and used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Audio112914Test extends ScreenTestSupport<Audio112914, Audio112914_PlaylistManager> {
    /**
     * Prefix for the playlist manager's actions and broadcasts. The refresh test appends
     * "action.EXPAND", "broadcast.PLAYLIST_SAVED" and so on to it and compares whole action
     * strings.
     */
    private static final String PM = "com.pritetix.aghanirrailjazs.Audio112914.PlaylistManager.";
    /**
     * Row titles of the bundled playlist in list order. The launch and refresh tests expect rows()
     * to equal exactly this list.
     */
    private static final List<String> TONES = Arrays.asList("Low Tone", "Middle Tone", "High Tone");

    public Audio112914Test() {
        // Passes the screen class, its playlist manager class and the bundled playlist's path to
        // the base class.
        super(Audio112914.class, Audio112914_PlaylistManager.class, "Audio112914/playlist_565267_550641_112914");
    }

    /** The host's part: the bundled tones as the shadow player and tag reader know them. */
    @Before
    public void setUp() throws Exception {
        // Every bundled track gets a 2000 ms duration and the same artist, album and year. That is
        // why the seek bar max is 2000, the total time reads "0:02", and track info shows these
        // tags.
        registerBundledTracks("Audio112914", 2000, "Placeholder Artist", "Placeholder Tones", "2020");
    }

    @Test
    public void launcherOpensTheScreenWithItsTracksAndUpGoesBack() {
        Audio112914 a = open();
        assertEquals(a.getString(R.string.Audio112914_activity_title), a.getTitle().toString());
        assertEquals(TONES, rows());

        // Up is expected both to start the list dashboard and to finish this screen.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertEquals(ActionBarListDashboardActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsDrivePlayback() {
        Audio112914 a = open();
        // Row 1 is "Middle Tone". The checks come after drive(), so they see the screen once
        // playback has started.
        row(1).performClick();
        drive();
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        assertEquals("Middle Tone", text(R.id.track_title));
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());
        assertEquals("0:02", text(R.id.time_total));

        // While paused, the current time is hidden. It flips back to visible once 500 ms of main
        // looper time pass, and the checks below observe that flip.
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        View time = a.findViewById(R.id.time_current);
        assertEquals(View.INVISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());

        // Stop clears the title but keeps the playlist position. Next from the stopped "Middle
        // Tone" goes to "High Tone", and prev comes back to "Middle Tone".
        clickMenu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals("", text(R.id.track_title));

        click(R.id.next);
        assertEquals("High Tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Middle Tone", text(R.id.track_title));

        // Calls the listener as a user drag would, with fromUser true. Seeking to 1000 ms of the
        // 2000 ms track must reach the service and read "0:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        drive();
        assertEquals(1000, service.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeModeIconAndToastAndHoldAfterARestart() {
        Audio112914 a = open();
        ImageView play = a.findViewById(R.id.play);
        ImageView shuffle = a.findViewById(R.id.indicator_shuffle);
        ImageView repeat = a.findViewById(R.id.indicator_repeat);
        // An indicator counts as on when its color filter equals the play button's. Shuffle starts
        // off, so the filters differ.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        click(R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), toast());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Each tap on repeat moves to one track, then all tracks, then off, with a toast each
        // time. The all-tracks and off states share an icon and differ only in the color filter.
        click(R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeating_current_song), toast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        click(R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeating_all_songs), toast());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        assertEquals(play.getColorFilter(), repeat.getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeat_is_off), toast());
        assertNotEquals(play.getColorFilter(), repeat.getColorFilter());

        // The options menu sets the modes directly, turning shuffle off and repeat to one track,
        // so the restart below has known values to check.
        shadowOf(a).clickMenuItem(R.id.shuffle_mode_off);
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        shadowOf(a).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());

        // Destroying and reopening the screen must bring back SEQUENTIAL shuffle and ONE_TRACK
        // repeat, with the repeat indicator still tinted as on.
        screenController.pause().stop().destroy();
        drive();
        Audio112914 again = open();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        assertEquals(((ImageView) again.findViewById(R.id.play)).getColorFilter(),
                ((ImageView) again.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    public void trackInfoShowsTagsOfBundledAndRemoteFilesAndAStreamsStatus() throws Exception {
        Audio112914 a = open();
        // Track info for a bundled row shows the tags registered in setUp.
        View info = trackInfo(0).getWindow().getDecorView();
        assertEquals("Low Tone", text(info, R.id.title_text));
        assertEquals("Placeholder Artist", text(info, R.id.artist_text));
        assertEquals("Placeholder Tones", text(info, R.id.album_text));
        assertEquals("2020", text(info, R.id.year_text));

        // The served status page is a comma list. The assertions read its first field (12) and
        // fifth field (8) as the current-listener pair, and its sixth field (128) as the bitrate.
        try (TestHttpServer server = new TestHttpServer()
                .serve("/7.html", "text/html", "<html><body>12,1,30,100,8,128,Song</body></html>".getBytes())) {
            String far = server.url("/far.ogg");
            // The remote URL is tagged before the restart, so its info dialog can show these
            // values.
            tag(far, "Far Artist", "Far Album", "1999");
            // Replaces the playlist with a stream row and a remote-file row. The arrays give
            // sources, titles, a third text that matches the titles here, and kinds.
            restartWith(new String[] {server.url("/live"), far}, new String[] {"Live", "Far"}, new String[] {"Live", "Far"},
                    new String[] {"stream", "remote"});
            assertEquals(Arrays.asList("Live", "Far"), rows());

            String status = text(trackInfo(0).getWindow().getDecorView(), R.id.shoutcast_text);
            // The status text doubles as the assertion message, so a failure shows the whole text.
            assertTrue(status, status.startsWith(a.getString(R.string.metadata_status_online)));
            assertTrue(status, status.contains(a.getString(R.string.metadata_current_listeners, 12, 8)));
            assertTrue(status, status.contains(a.getString(R.string.metadata_bitrate, 128)));

            info = trackInfo(1).getWindow().getDecorView();
            assertEquals("Far Artist", text(info, R.id.artist_text));
            assertEquals("Far Album", text(info, R.id.album_text));
            assertEquals("1999", text(info, R.id.year_text));
        }
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionPrompts() {
        // Storage is mounted and the write-settings op refused before the first pick, so that pick
        // has to go through both prompts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        Audio112914 a = open();
        pick(menuOf(0), R.string.audio_context_menu_ringtone);
        // Accepting the prompt opens the system write-settings screen for a result. The op is
        // allowed before that result comes back, and then the storage permission is requested.
        answerPromptWithOk();
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        // The grant is made in the shadow app and also reported to the callback, so the permission
        // check and the callback agree.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        drive();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));

        // Both permissions are now held, so the notification and alarm picks set their defaults
        // without any prompt.
        pick(menuOf(1), R.string.audio_context_menu_notification_sound);
        drive();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));
        pick(menuOf(2), R.string.audio_context_menu_alarm_sound);
        drive();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesFromTheContextMenuAndTheOptionsMenu() {
        Audio112914 a = open();
        // Context-menu share quotes the picked row's title. Options-menu share quotes the playing
        // track, so row 2 is played first and "High Tone" is expected.
        pick(menuOf(0), R.string.audio_context_menu_share);
        assertEquals(a.getString(R.string.listening_to, "Low Tone"), sharedText());

        row(2).performClick();
        drive();
        shadowOf(a).clickMenuItem(R.id.share);
        assertEquals(a.getString(R.string.listening_to, "High Tone"), sharedText());
    }

    @Test
    public void refreshExpandsAndSavesAndTheNextStartLoadsTheSavedPlaylist() {
        Audio112914 a = open();
        // Clearing the started services and broadcasts first leaves only what the refresh itself
        // sends.
        startedServices.clear();
        shadowOf(app).clearBroadcastIntents();
        shadowOf(a).clickMenuItem(R.id.refresh);
        drive();
        assertEquals(Arrays.asList(PM + "action.EXPAND"), startedActions());
        // The expand broadcast must come before the save broadcast, and the saved playlist appears
        // as Audio112914_playlist.json in the files dir.
        assertEquals(Arrays.asList(PM + "broadcast.PLAYLIST_EXPANDED", PM + "broadcast.PLAYLIST_SAVED"),
                broadcastsStartingWith(PM + "broadcast."));
        assertTrue(new File(a.getFilesDir(), "Audio112914_playlist.json").exists());

        screenController.pause().stop().destroy();
        drive();
        startedServices.clear();
        shadowOf(app).clearBroadcastIntents();
        open();
        // With a saved file present, the next open starts with LOAD and starts no EXPAND, yet
        // still shows the three tones.
        assertEquals(PM + "action.LOAD", startedActions().get(0));
        assertFalse(startedActions().toString(), startedActions().contains(PM + "action.EXPAND"));
        assertEquals(PM + "broadcast.PLAYLIST_LOADED", broadcastsStartingWith(PM + "broadcast.").get(0));
        assertEquals(TONES, rows());
    }

    @Test
    public void aContextMenuPickForARowThatIsGoneIsReported() {
        Audio112914 a = open();
        // The menu is opened for row 2 while three rows exist. The restart leaves one row, so the
        // later pick refers to a row that is gone. It must only toast and start no activity.
        AlertDialog menu = menuOf(2);
        restartWith(new String[] {"tone_330.ogg"}, new String[] {"Only"}, new String[] {"Only"}, new String[] {"asset"});
        pick(menu, R.string.audio_context_menu_share);
        assertEquals(a.getString(R.string.error_could_not_get_selected_item), toast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
