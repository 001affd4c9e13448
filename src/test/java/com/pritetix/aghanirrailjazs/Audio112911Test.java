package com.pritetix.aghanirrailjazs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Audio112911 screen, opened from the launcher and used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Audio112911Test {
    private static final String ID = "Audio112911/playlist_565267_550641_112911";
    private static final List<String> TITLES = Arrays.asList("Morning Tune", "Evening Tune", "Night Tune");

    private final Application app = RuntimeEnvironment.getApplication();
    /** The playlist manager actions drive() ran, by their last part. */
    private final List<String> ran = new ArrayList<>();
    private AudioService service;
    private ActivityController<Audio112911> screen;
    private Audio112911 a;

    @Before
    public void setUp() {
        // The host's part: every track is a 2 s file, and the playback service answers the bind.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
    }

    /** Opens the launcher, taps this screen's entry, starts the screen it asks for and runs its services. */
    private Audio112911 open() {
        Activity launcher = Robolectric.buildActivity(ActionBarListDashboardActivity.class).setup().get();
        ListView list = launcher.findViewById(R.id.list);
        int row = Arrays.asList(app.getResources().getStringArray(R.array.dashboard_classes))
                .indexOf(Audio112911.class.getName());
        list.performItemClick(null, row, row);
        screen = Robolectric.buildActivity(Audio112911.class, shadowOf(launcher).getNextStartedActivity()).setup();
        a = screen.get();
        drive();
        return a;
    }

    /** Runs the services the app started, one after another as Android would, until none is left. */
    private void drive() {
        idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
            String c = i.getComponent().getClassName();
            if (c.equals(AudioService.class.getName())) {
                service.onStartCommand(i, 0, 1);
            } else if (c.equals(Audio112911_PlaylistManager.class.getName())) {
                ran.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
                Robolectric.buildIntentService(Audio112911_PlaylistManager.class, i).create().handleIntent();
            } else if (c.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildIntentService(SetRingtoneService.class, i).create().handleIntent();
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends View> T view(int id) {
        return a.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private List<String> rows() {
        RecyclerView list = view(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private View row(int position) {
        return ((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and returns its context menu. */
    private AlertDialog menuOf(int position) {
        row(position).performLongClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks an entry of an open context menu by its title. */
    private void pick(AlertDialog menu, int titleRes) {
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(a.getString(titleRes))) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        fail("No menu entry " + a.getString(titleRes));
    }

    private void clickMenu(int id) {
        shadowOf(a).clickMenuItem(id);
        drive();
    }

    private void click(int id) {
        view(id).performClick();
        drive();
    }

    private String sharedText() {
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    @Test
    public void launcherOpensTheScreenWithItsTracksAndUpGoesBack() {
        open();
        assertEquals(a.getString(R.string.Audio112911_activity_title), a.getTitle().toString());
        assertEquals(TITLES, rows());
        assertTrue((a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        shadowOf(a).clickMenuItem(android.R.id.home);
        assertEquals(ActionBarListDashboardActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void tappedRowPlaysAndTheControlsDriveIt() {
        open();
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

        click(R.id.next);
        assertEquals("Night Tune", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Evening Tune", text(R.id.track_title));

        // A drag of the seek bar moves playback.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        idle();
        assertEquals(1500, service.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    private boolean lit(int id) {
        return ((ImageView) view(id)).getColorFilter().equals(((ImageView) view(R.id.play)).getColorFilter());
    }

    private int repeatIcon() {
        return shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shuffleAndRepeatChangeModeIconAndToastAndHoldAfterRestart() {
        open();
        assertTrue(!lit(R.id.indicator_shuffle) && !lit(R.id.indicator_repeat));
        click(R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), toast());
        assertTrue(lit(R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_off), toast());
        assertTrue(!lit(R.id.indicator_shuffle));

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

        clickMenu(R.id.shuffle_mode_on);
        clickMenu(R.id.repeat_mode_single);
        assertTrue(lit(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        clickMenu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        screen.pause().stop().destroy();
        drive();
        open();
        assertTrue(lit(R.id.indicator_shuffle) && lit(R.id.indicator_repeat));
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    /** Waits for the track-info dialog that follows the lookup. */
    private Dialog trackInfo() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof android.support.v7.app.AlertDialog && d.isShowing()) {
                return d;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No track info");
    }

    /**
     * Closes the track-info dialog with OK. Robolectric prepares a managed dialog only when it
     * creates it, where Android prepares it on every show, so the closed one is dropped.
     */
    private void close(Dialog d) {
        ((android.support.v7.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        a.removeDialog(2);
    }

    private static String text(Dialog d, int id) {
        TextView v = d.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    /** Stops the screen, hands the service a playlist with this screen's id, and starts the screen again. */
    private void restartWith(String[] uris, String[] titles, String[] types) {
        screen.pause().stop();
        drive();
        service.setPlaylist(new Playlist.PlaylistBuilder(ID, "Live").addTracks(uris, titles, titles, types).build());
        screen.restart().start().resume();
        idle();
    }

    @Test
    public void trackInfoShowsTagsOrStreamStatus() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = app.getAssets().openFd("Audio112911/track1.ogg");
        DataSource bundled = DataSource.toDataSource("asset@" + fd.getStartOffset());
        fd.close();
        ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Band");
        ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Album");
        ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        byte[] page = "<html><body>12,1,30,500,9,128,Artist - Song</body></html>".getBytes(StandardCharsets.UTF_8);
        try (TestHttpServer server = new TestHttpServer().serve("/7.html", "text/html", page)) {
            String remote = server.url("/remote.ogg");
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Band");

            open();
            pick(menuOf(0), R.string.audio_context_menu_track_info);
            Dialog d = trackInfo();
            assertEquals("Morning Tune", text(d, R.id.title_text));
            assertEquals("Placeholder Band", text(d, R.id.artist_text));
            assertEquals("Placeholder Album", text(d, R.id.album_text));
            assertEquals("2001", text(d, R.id.year_text));
            assertNull(text(d, R.id.shoutcast_text));
            close(d);

            restartWith(new String[] {server.url("/;stream.mp3"), remote}, new String[] {"Radio", "Remote"},
                    new String[] {"stream", "remote"});
            assertEquals(Arrays.asList("Radio", "Remote"), rows());
            pick(menuOf(0), R.string.audio_context_menu_track_info);
            d = trackInfo();
            String n = System.getProperty("line.separator");
            assertEquals("Radio" + n + n + "Artist - Song", text(d, R.id.title_text));
            assertEquals(a.getString(R.string.metadata_status_online) + n
                    + a.getString(R.string.metadata_current_listeners, 12, 9) + n
                    + a.getString(R.string.metadata_peak_listeners, 30) + n
                    + a.getString(R.string.metadata_max_listeners, 500) + n
                    + a.getString(R.string.metadata_bitrate, 128), text(d, R.id.shoutcast_text));
            assertNull(text(d, R.id.artist_text));
            close(d);

            pick(menuOf(1), R.string.audio_context_menu_track_info);
            d = trackInfo();
            assertEquals("Remote", text(d, R.id.title_text));
            assertEquals("Remote Band", text(d, R.id.artist_text));
            assertNull(text(d, R.id.shoutcast_text));
        } finally {
            DataSource.reset();
        }
    }

    /** Checks the prompt's message and answers OK. */
    private void agree(int messageRes) {
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(messageRes), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void allowWriteSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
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
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        open();

        pick(menuOf(0), R.string.audio_context_menu_ringtone);
        agree(R.string.write_settings_permission_request);
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        agree(R.string.file_save_permission_request);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        drive();
        assertEquals("Morning Tune", sound(RingtoneManager.TYPE_RINGTONE));

        pick(menuOf(1), R.string.audio_context_menu_notification_sound);
        drive();
        assertEquals("Evening Tune", sound(RingtoneManager.TYPE_NOTIFICATION));
        pick(menuOf(2), R.string.audio_context_menu_alarm_sound);
        drive();
        assertEquals("Night Tune", sound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesTheTrackFromTheContextMenuAndTheOptionsMenu() {
        open();
        pick(menuOf(0), R.string.audio_context_menu_share);
        assertEquals(a.getString(R.string.listening_to, "Morning Tune"), sharedText());
        clickMenu(R.id.share);
        assertEquals(a.getString(R.string.listening_to, a.getResources().getStringArray(R.array.track_labels)[0]),
                sharedText());
        row(1).performClick();
        drive();
        clickMenu(R.id.share);
        assertEquals(a.getString(R.string.listening_to, "Evening Tune"), sharedText());

        // A web link is shared with its address.
        restartWith(new String[] {"http://127.0.0.1:1/radio"}, new String[] {"Radio"}, new String[] {"stream"});
        pick(menuOf(0), R.string.audio_context_menu_share);
        assertEquals(a.getString(R.string.listening_to, "Radio http://127.0.0.1:1/radio"), sharedText());
    }

    @Test
    public void refreshExpandsAndSavesAndTheNextStartLoadsTheSavedPlaylist() {
        open();
        MenuItem refresh = ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(a).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        ran.clear();
        drive();
        assertEquals(Arrays.asList("EXPAND"), ran);
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio112911_PlaylistManager.readStatus(a));
        assertEquals(TITLES, rows());

        screen.pause().stop().destroy();
        ran.clear();
        open();
        assertEquals(Arrays.asList("SAVE", "LOAD", "SAVE"), ran);
        assertEquals(TITLES, rows());
    }

    @Test
    public void picksForAMissingRowOrOfALiveStreamAsASoundAreRefused() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        AlertDialog menu = menuOf(2);
        restartWith(new String[] {"http://127.0.0.1:1/radio"}, new String[] {"Radio"}, new String[] {"stream"});
        assertEquals(Arrays.asList("Radio"), rows());
        pick(menu, R.string.audio_context_menu_share);
        assertEquals(a.getString(R.string.error_could_not_get_selected_item), toast());
        assertNull(shadowOf(a).getNextStartedActivity());

        pick(menuOf(0), R.string.audio_context_menu_alarm_sound);
        assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.alarm_sound)), toast());
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            assertNotEquals(SetRingtoneService.class.getName(), i.getComponent().getClassName());
        }
    }
}
