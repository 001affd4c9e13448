/*
 * Drives the Audio112913 player screen through the same ScreenTestSupport helpers. It covers
 * launcher entry and Up, playback controls and the pause blink, shuffle and repeat modes kept
 * across a restart, and track info for bundled, remote and stream rows, including a recreate
 * mid-lookup. It also covers setting sounds past permission prompts, sharing, refresh with its
 * service actions and broadcasts, and a stale context-menu pick. Bundled tracks are registered
 * with the shadow player and tag reader before each test.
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
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The Audio112913 screen, started from the launcher and used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Audio112913Test extends ScreenTestSupport<Audio112913, Audio112913_PlaylistManager> {
    /**
     * Package prefix of the playlist manager's action and broadcast names compared below.
     */
    private static final String P = "com.pritetix.aghanirrailjazs.";
    /**
     * Row titles in playlist order; index 1 is "Mid Tone".
     */
    private static final String[] TONES = {"Low Tone", "Mid Tone", "High Tone", "Bass Tone"};

    public Audio112913Test() {
        super(Audio112913.class, Audio112913_PlaylistManager.class, "Audio112913/playlist_565267_550641_112913");
    }

    /** The host's part: the media the shadow player and tag reader know. */
    @Before
    public void setUp() throws Exception {
        // Every bundled track in the folder gets a 2000 ms duration and the same artist, album and
        // year, which the control and info assertions rely on.
        registerBundledTracks("Audio112913", 2000, "Tone Maker", "Placeholder Tones", "2001");
    }

    /** The launcher finds this screen by its title. */
    @Override
    protected int launcherRow(Activity launcher) {
        // Replaces the helper's choice of launcher row with the row whose title matches this
        // screen's.
        return launcherRowTitled(launcher, R.string.Audio112913_activity_title);
    }

    @Test
    public void launcherOpensTheScreenWithItsTracksAndUpGoesBack() {
        Audio112913 a = open();
        assertEquals(a.getString(R.string.Audio112913_activity_title), a.getTitle().toString());
        assertEquals(Arrays.asList(TONES), rows());

        shadowOf(a).clickMenuItem(android.R.id.home);
        assertEquals(ActionBarListDashboardActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsDrivePlayback() {
        Audio112913 a = open();
        row(1).performClick();
        drive();
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        assertEquals("Mid Tone", text(R.id.track_title));
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());
        assertEquals("0:02", text(R.id.time_total));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        View time = a.findViewById(R.id.time_current);
        // Right after pause the current time is hidden, and 500 ms of main-looper time later it
        // shows again, so the blink starts in its hidden phase.
        assertEquals(View.INVISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());

        clickMenu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        // After stop, the track title is cleared to empty.
        assertEquals("", text(R.id.track_title));

        click(R.id.next);
        assertEquals("High Tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Mid Tone", text(R.id.track_title));

        // Calling the listener with fromUser true acts as a drag; 1000 ms then reads "0:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        drive();
        assertEquals(1000, service.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeModeIconAndToastAndHoldAfterARestart() {
        Audio112913 a = open();
        ImageView shuffle = a.findViewById(R.id.indicator_shuffle);
        ImageView repeat = a.findViewById(R.id.indicator_repeat);
        ImageView play = a.findViewById(R.id.play);
        // Before any click, shuffle is unlit: its filter differs from the play button's.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        click(R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), toast());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeating_current_song), toast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        click(R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeating_all_songs), toast());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        assertEquals(play.getColorFilter(), repeat.getColorFilter());

        // Menu items set the modes directly: shuffle off and repeat single.
        shadowOf(a).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(a).clickMenuItem(R.id.repeat_mode_single);
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());

        // After destroy and reopen, the service and the repeat indicator keep single-track repeat,
        // and the indicator is lit like the play button.
        screenController.pause().stop().destroy();
        Audio112913 again = open();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        assertEquals(((ImageView) again.findViewById(R.id.play)).getColorFilter(),
                ((ImageView) again.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    /**
     * The bundled first row shows the tags registered in setUp.
     */
    @Test
    public void trackInfoShowsTagsOfBundledAndRemoteFilesAndAStreamsStatus() throws Exception {
        Audio112913 a = open();
        Dialog info = trackInfo(0);
        assertEquals("Tone Maker", text(info.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("Placeholder Tones", text(info.getWindow().getDecorView(), R.id.album_text));
        assertEquals("2001", text(info.getWindow().getDecorView(), R.id.year_text));

        // The server provides a status page and a 16-byte zero file for the remote row; tags for
        // that URL are registered before the restart.
        try (TestHttpServer server = new TestHttpServer()
                .serve("/7.html", "text/html", "<html><body>12,1,30,100,8,128,Song</body></html>".getBytes())
                .serve("/tone.ogg", "audio/ogg", new byte[16])) {
            tag(server.url("/tone.ogg"), "Far Artist", "Far Album", "1999");
            restartWith(new String[] {server.url("/live"), server.url("/tone.ogg")}, new String[] {"Live", "Far"},
                    new String[] {"Live", "Far"}, new String[] {"stream", "remote"});
            assertEquals(Arrays.asList("Live", "Far"), rows());

            // Only parts of the status text are checked, so its other lines and their order can
            // change without failing here.
            String status = text(trackInfo(0).getWindow().getDecorView(), R.id.shoutcast_text);
            assertTrue(status, status.contains(a.getString(R.string.metadata_status_online)));
            assertTrue(status, status.contains(a.getString(R.string.metadata_current_listeners, 12, 8)));
            assertTrue(status, status.contains(a.getString(R.string.metadata_bitrate, 128)));

            info = trackInfo(1);
            assertEquals("Far Artist", text(info.getWindow().getDecorView(), R.id.artist_text));
            assertEquals("Far Album", text(info.getWindow().getDecorView(), R.id.album_text));
            assertEquals("1999", text(info.getWindow().getDecorView(), R.id.year_text));
        }
    }

    @Test
    public void trackInfoStillOpensWhenTheScreenIsRecreatedWhileItLoads() {
        open();
        // The lookup is held, so it is still loading when the screen is saved.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        pick(menuOf(0), R.string.audio_context_menu_track_info);
        // The state is saved, and a new controller is built from the same intent and set up with
        // that bundle, as Android does on recreate.
        Bundle state = new Bundle();
        screenController.saveInstanceState(state).pause().stop();
        screenController = Robolectric.buildActivity(Audio112913.class, activity().getIntent()).setup(state);
        // Android shows the saved wait dialog again while the playlist still loads; Robolectric
        // leaves that to the test.
        activity().showDialog(3);
        drive();
        Dialog info = ShadowDialog.getLatestDialog();
        // The dialog must be the support AlertDialog, showing, with the first row's title.
        assertTrue(info instanceof android.support.v7.app.AlertDialog && info.isShowing());
        assertEquals("Low Tone", text(info.getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionPrompts() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Settings writes are denied, so the first pick leads through the settings prompt; no
        // storage rationale is set, so the system request follows settings directly.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        Audio112913 a = open();
        pick(menuOf(0), R.string.audio_context_menu_ringtone);
        answerPromptWithOk();
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        // The literal equals Settings.ACTION_MANAGE_WRITE_SETTINGS.
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered by hand with 0, the value of PERMISSION_GRANTED.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        drive();
        // Only checks that a default URI is set, not which track it names.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));

        pick(menuOf(1), R.string.audio_context_menu_notification_sound);
        drive();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));
        pick(menuOf(2), R.string.audio_context_menu_alarm_sound);
        drive();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesFromTheContextMenuAndTheOptionsMenu() {
        Audio112913 a = open();
        pick(menuOf(0), R.string.audio_context_menu_share);
        assertEquals(a.getString(R.string.listening_to, "Low Tone"), sharedText());

        // After row 1 plays, the options-menu share uses its title.
        row(1).performClick();
        drive();
        shadowOf(a).clickMenuItem(R.id.share);
        assertEquals(a.getString(R.string.listening_to, "Mid Tone"), sharedText());
    }

    @Test
    public void refreshExpandsAndSavesAndTheNextStartLoadsTheSavedPlaylist() {
        Audio112913 a = open();
        // Started services and broadcasts are cleared so the lists hold only what the refresh
        // causes.
        startedServices.clear();
        shadowOf(app).clearBroadcastIntents();
        shadowOf(a).clickMenuItem(R.id.refresh);
        drive();
        // The refresh starts only EXPAND; the manager broadcasts expanded and then saved, and
        // leaves the JSON file in the app's files directory.
        assertEquals(Arrays.asList(P + "Audio112913.PlaylistManager.action.EXPAND"), startedActions());
        assertEquals(Arrays.asList(P + "Audio112913.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                P + "Audio112913.PlaylistManager.broadcast.PLAYLIST_SAVED"), managerBroadcasts());
        assertTrue(new File(a.getFilesDir(), "Audio112913_playlist.json").exists());

        screenController.pause().stop().destroy();
        drive();
        startedServices.clear();
        shadowOf(app).clearBroadcastIntents();
        open();
        // On the next start the first action is LOAD, EXPAND is never started, and the first
        // broadcast is LOADED, so the saved playlist is used instead of a fresh expand.
        assertEquals(P + "Audio112913.PlaylistManager.action.LOAD", startedActions().get(0));
        assertTrue(startedActions().toString(), !startedActions().contains(P + "Audio112913.PlaylistManager.action.EXPAND"));
        assertEquals(P + "Audio112913.PlaylistManager.broadcast.PLAYLIST_LOADED", managerBroadcasts().get(0));
        assertEquals(Arrays.asList(TONES), rows());
    }

    /**
     * Keeps only the broadcasts whose action starts with the manager's broadcast prefix.
     */
    private List<String> managerBroadcasts() {
        return broadcastsStartingWith(P + "Audio112913.PlaylistManager.broadcast.");
    }

    @Test
    public void aContextMenuPickForARowThatIsGoneIsReported() {
        Audio112913 a = open();
        // The menu for row 3 is taken while four rows exist; after the restart only one row
        // remains, so the pick reports an error and starts nothing.
        AlertDialog menu = menuOf(3);
        restartWith(new String[] {"track_low.ogg"}, new String[] {"Only"}, new String[] {"Only"}, new String[] {"asset"});
        pick(menu, R.string.audio_context_menu_share);
        assertEquals(a.getString(R.string.error_could_not_get_selected_item), toast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
