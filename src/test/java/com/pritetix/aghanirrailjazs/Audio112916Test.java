/*
 * Exercises the Audio112916 screen as a user would, through the shared ScreenTestSupport base with
 * Audio112916_PlaylistManager. It covers launching, playback controls, shuffle and repeat, track
 * info, ringtone settings, sharing, refresh, and context-menu picks that outlive their row. setUp
 * gives every media source a 125000 ms duration, so all time checks derive from it. The
 * launcherRow override tells the base class which launcher row opens this screen. trackInfoTexts
 * gathers the track info dialog's six sections into one list, so a whole dialog is compared in a
 * single assertion. After restartWith replaces the playlist, rows and track info reflect the new
 * sources.
 */
package com.pritetix.aghanirrailjazs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The Audio112916 screen, opened from the launcher and used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Audio112916Test extends ScreenTestSupport<Audio112916, Audio112916_PlaylistManager> {
    /**
     * The four bundled row titles in order: 0 is "Low C", 1 "Middle G", 2 "High C" and 3 "High E".
     * The row and menu indexes below rely on this order.
     */
    private static final List<String> BUNDLED = Arrays.asList("Low C", "Middle G", "High C", "High E");

    public Audio112916Test() {
        // Passes the screen class, its playlist manager class and the bundled playlist's path to
        // the base class.
        super(Audio112916.class, Audio112916_PlaylistManager.class, "Audio112916/playlist_565267_550641_112916");
    }

    @Before
    public void setUp() {
        // The host's part: every track plays for 2:05.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
    }

    /** The launcher finds this screen by its title. */
    @Override
    protected int launcherRow(Activity launcher) {
        // Matches the launcher row by this screen's title string.
        return launcherRowTitled(launcher, R.string.Audio112916_activity_title);
    }

    /** Picks Track info for the row, waits for the lookup and gives the dialog's text of each section. */
    private List<String> trackInfoTexts(int row) throws Exception {
        // Sections are read in a fixed order: title, artist, album, year, status, description. The
        // dialog is closed afterwards so the next call opens a fresh one.
        Dialog dialog = trackInfo(row);
        List<String> texts = new ArrayList<>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            texts.add(shownText(dialog, id));
        }
        closeTrackInfo(dialog);
        return texts;
    }

    @Test
    public void launcherOpensTheListOfBundledTracksAndUpGoesBack() {
        Audio112916 screen = open();
        assertEquals(app.getString(R.string.Audio112916_activity_title), screen.getTitle().toString());
        assertEquals(BUNDLED, rows());

        // Up must start the dashboard and also finish the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(ActionBarListDashboardActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tappedRowPlaysAndTheControlsDriveIt() {
        open();
        // Playing row 0 shows pause, removes play entirely (GONE), and starts the clock at "0:00".
        row(0).performClick();
        drive();
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals("Low C", text(R.id.track_title));
        SeekBar bar = view(R.id.seekbar);
        assertEquals(125000, bar.getMax());
        assertEquals("2:05", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));

        // Pausing hides the current time, and it is visible again after 500 ms of main looper
        // time.
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

        // After stop, next and prev still move from the stopped track, "Low C" to "Middle G" and
        // back. Prev leaves the service playing.
        clickMenu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());

        click(R.id.next);
        assertEquals("Middle G", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Low C", text(R.id.track_title));
        assertTrue(service.isPlaying());

        // 60000 ms is 1:00. Idling the main looper once is enough for the seek to reach both the
        // service and the label.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(60000, service.getCurrentPosition());
        assertEquals("1:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeModeIconAndToastAndHoldAfterARestart() {
        Audio112916 screen = open();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView play = screen.findViewById(R.id.play);
        // On means the indicator's color filter equals the play button's, and shuffle begins off.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), toast());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        // The options menu turns shuffle off and on again, independent of the indicator tap.
        clickMenu(R.id.shuffle_mode_off);
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        clickMenu(R.id.shuffle_mode_on);
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());

        // The three arrays are parallel: the i-th tap on repeat gives toasts[i], modes[i] and
        // icons[i]. The order runs one track, all tracks, off, and the last two share an icon.
        String[] toasts = {app.getString(R.string.repeating_current_song), app.getString(R.string.repeating_all_songs),
                app.getString(R.string.repeat_is_off)};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], toast());
            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(icons[i], repeatIcon());
        }
        // The menu sets one-track repeat directly. With shuffle on, these are the values expected
        // back after the restart.
        clickMenu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // Reopening must restore shuffle on (tinted like play) and one-track repeat. The options
        // menu is invalidated and the looper idled so the toolbar menu is rebuilt before its
        // checked items are read.
        screenController.pause().stop().destroy();
        screen = open();
        assertEquals(((ImageView) screen.findViewById(R.id.play)).getColorFilter(),
                ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        screen.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        android.view.Menu options = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void trackInfoOfABundledTrackALiveStreamAndARemoteFile() throws Exception {
        // The checks read the status fields this way: 12 and 9 are the current-listener pair, 30
        // the peak, 500 the maximum and 128 the bitrate. "Night Song" is the song shown under the
        // stream's title, and the second field is not checked.
        String status = "<html><body>12,1,30,500,9,128,Night Song</body></html>";
        try (TestHttpServer server = new TestHttpServer().serve("/7.html", "text/html", status.getBytes("UTF-8"))) {
            open();
            // The bundled asset is tagged after opening. Its expected list has null for the status
            // section and the asset's own description last.
            tag(assetSource("Audio112916/low_c.ogg"), "Tone Band", "Test Tones", "2024");
            assertEquals(Arrays.asList("Low C", "Tone Band", "Test Tones", "2024", null,
                    "A two-second placeholder tone at 262 Hz."), trackInfoTexts(0));

            // Another part hands the service this screen's playlist with a stream and a remote
            // file; the screen adopts it when it binds again.
            String stream = server.url("/;stream"), remote = server.url("/music/late.mp3");
            tag(remote, "Far Band", "Far Away", "1999");
            // The third array supplies each row's description, which track info shows in its last
            // section.
            restartWith(new String[] {stream, remote}, new String[] {"Live", "Late"},
                    new String[] {"On air", "From afar"}, new String[] {"stream", "remote"});
            assertEquals(Arrays.asList("Live", "Late"), rows());

            String nl = System.getProperty("line.separator");
            // For the stream, the title section joins the row title and the song with a blank line
            // between, and the tag sections are null. The status lists online, current listeners
            // with 12 and 9, peak 30, max 500 and bitrate 128, one per line.
            assertEquals(Arrays.asList("Live" + nl + nl + "Night Song", null, null, null,
                    app.getString(R.string.metadata_status_online) + nl
                            + app.getString(R.string.metadata_current_listeners, 12, 9) + nl
                            + app.getString(R.string.metadata_peak_listeners, 30) + nl
                            + app.getString(R.string.metadata_max_listeners, 500) + nl
                            + app.getString(R.string.metadata_bitrate, 128), "On air"), trackInfoTexts(0));
            // The remote file shows its tags and description, with null for the status section.
            assertEquals(Arrays.asList("Late", "Far Band", "Far Away", "1999", null, "From afar"), trackInfoTexts(1));
        }
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionPrompts() {
        // The write-settings op starts ignored, so the first ringtone pick must go through the
        // settings prompt. Storage is mounted before that pick.
        allowWriteSettings(AppOpsManager.MODE_IGNORED);
        Audio112916 screen = open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pick(menuOf(0), R.string.audio_context_menu_ringtone);
        answerPromptWithOk();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // The op is allowed before the settings result is delivered, and the storage permission is
        // requested after it.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(storage[0], shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // The grant goes to the shadow app and the result to the callback, so both the permission
        // check and the callback see it.
        shadowOf(app).grantPermissions(storage);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, storage,
                new int[] {PackageManager.PERMISSION_GRANTED});
        drive();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // With both permissions held, the later picks set the notification and alarm defaults
        // without prompts.
        pick(menuOf(1), R.string.audio_context_menu_notification_sound);
        drive();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        pick(menuOf(2), R.string.audio_context_menu_alarm_sound);
        drive();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesFromTheContextMenuAndTheOptionsMenu() {
        open();
        // Context-menu share quotes the picked row (row 1, "Middle G"). Options share quotes the
        // playing row, so row 2 is played first.
        pick(menuOf(1), R.string.audio_context_menu_share);
        assertEquals(app.getString(R.string.listening_to, "Middle G"), sharedText());

        row(2).performClick();
        drive();
        clickMenu(R.id.share);
        assertEquals(app.getString(R.string.listening_to, "High C"), sharedText());
    }

    @Test
    public void refreshExpandsAndSavesAndTheNextStartLoadsTheSavedList() {
        Audio112916 screen = open();
        // Only actions started after the clear are compared, so the list holds just the refresh's
        // EXPAND.
        startedServices.clear();
        clickMenu(R.id.refresh);
        assertEquals(Arrays.asList("EXPAND"), startedActionNames(false));
        // Refresh leaves the manager's stored status at SAVED and writes
        // Audio112916_playlist.json.
        assertEquals(PlaylistStatus.SAVED, Audio112916_PlaylistManager.readStatus(screen));
        assertTrue(screen.getFileStreamPath("Audio112916_playlist.json").exists());

        screenController.pause().stop().destroy();
        drive();
        startedServices.clear();
        open();
        // With a saved file present, the next open starts with LOAD and starts no EXPAND, yet
        // shows the same four rows.
        assertEquals("LOAD", startedActionNames(false).get(0));
        assertTrue(!startedActionNames(false).contains("EXPAND"));
        assertEquals(BUNDLED, rows());
    }

    @Test
    public void pickForARowThatIsGoneSaysSo() {
        open();
        // The menu belongs to row 3 of four. After the restart only one row is left, so the pick
        // must report that the selected item could not be got.
        AlertDialog menu = menuOf(3);
        restartWith(new String[] {"low_c.ogg"}, new String[] {"Low C"}, new String[] {""}, new String[] {"asset"});
        pick(menu, R.string.audio_context_menu_share);
        assertEquals(app.getString(R.string.error_could_not_get_selected_item), toast());
    }
}
