package com.pritetix.aghanirrailjazs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The Audio112916 screen, opened from the launcher and used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Audio112916Test {
    private static final String ID = "Audio112916/playlist_565267_550641_112916";
    private static final List<String> BUNDLED = Arrays.asList("Low C", "Middle G", "High C", "High E");

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> actions = new ArrayList<>();
    private AudioService service;
    private ActivityController<Audio112916> controller;
    private Audio112916 screen;

    @Before
    public void setUp() {
        // The host's part: every track plays for 2:05, and a bundled file's tags are found by its
        // place in the package.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
    }

    /** Opens the screen from the launcher and lets the services it started answer. */
    private void open() {
        Activity launcher = Robolectric.buildActivity(ActionBarListDashboardActivity.class).setup().get();
        List<String> titles = Arrays.asList(app.getResources().getStringArray(R.array.dashboard_titles));
        shadowOf((ListView) launcher.findViewById(R.id.list))
                .performItemClick(titles.indexOf(app.getString(R.string.Audio112916_activity_title)));
        controller = Robolectric.buildActivity(Audio112916.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        drive();
    }

    /** Runs the services the screen started, as Android would, until none is left. */
    private void drive() {
        ShadowLooper.idleMainLooper();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            actions.add(String.valueOf(i.getAction()).replaceAll(".*\\.", ""));
            String name = i.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(i, 0, 1);
            } else if (name.equals(Audio112916_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio112916_PlaylistManager.class, i).create().handleIntent();
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildIntentService(SetRingtoneService.class, i).create().handleIntent();
            }
        }
    }

    private RecyclerView list() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        drive();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        drive();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    /** The row's long-press menu entry with this title. */
    private MenuItem contextItem(int row, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no " + screen.getString(title) + " for row " + row);
    }

    private void pick(int row, int title) {
        screen.onContextItemSelected(contextItem(row, title));
        drive();
    }

    /** Picks Track info for the row, waits for the lookup and gives the dialog's text of each section. */
    private List<String> trackInfo(int row) throws Exception {
        screen.onContextItemSelected(contextItem(row, R.string.audio_context_menu_track_info));
        ShadowLooper.idleMainLooper();
        if (screen.trackInfoTask != null) {
            screen.trackInfoTask.get(20, TimeUnit.SECONDS);
        }
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();

        assertTrue(dialog.isShowing());
        List<String> texts = new ArrayList<>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            texts.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
        }
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a managed dialog only when it creates it, Android on every show.
        screen.removeDialog(2);
        return texts;
    }

    @Test
    public void launcherOpensTheListOfBundledTracksAndUpGoesBack() {
        open();
        assertEquals(app.getString(R.string.Audio112916_activity_title), screen.getTitle().toString());
        assertEquals(BUNDLED, titles());

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(ActionBarListDashboardActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tappedRowPlaysAndTheControlsDriveIt() {
        open();
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        drive();
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals("Low C", text(R.id.track_title));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertEquals(125000, bar.getMax());
        assertEquals("2:05", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));

        tap(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        tap(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));

        tap(R.id.next);
        assertEquals("Middle G", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Low C", text(R.id.track_title));
        assertTrue(service.isPlaying());

        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(60000, service.getCurrentPosition());
        assertEquals("1:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeModeIconAndToastAndHoldAfterARestart() {
        open();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView play = screen.findViewById(R.id.play);
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        tap(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        menu(R.id.shuffle_mode_off);
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        menu(R.id.shuffle_mode_on);
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());

        String[] toasts = {app.getString(R.string.repeating_current_song), app.getString(R.string.repeating_all_songs),
                app.getString(R.string.repeat_is_off)};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            tap(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(icons[i], shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        }
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        controller.pause().stop().destroy();
        open();
        assertEquals(((ImageView) screen.findViewById(R.id.play)).getColorFilter(),
                ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        screen.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        android.view.Menu options = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void trackInfoOfABundledTrackALiveStreamAndARemoteFile() throws Exception {
        String status = "<html><body>12,1,30,500,9,128,Night Song</body></html>";
        try (TestHttpServer server = new TestHttpServer().serve("/7.html", "text/html", status.getBytes("UTF-8"))) {
            open();
            String asset = "asset@" + app.getAssets().openFd("Audio112916/low_c.ogg").getStartOffset();
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
            assertEquals(Arrays.asList("Low C", "Tone Band", "Test Tones", "2024", null,
                    "A two-second placeholder tone at 262 Hz."), trackInfo(0));

            // Another part hands the service this screen's playlist with a stream and a remote
            // file; the screen adopts it when it binds again.
            String stream = server.url("/;stream"), remote = server.url("/music/late.mp3");
            ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Far Band");
            ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Far Away");
            ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
            service.setPlaylist(new Playlist.PlaylistBuilder(ID, "Handed over").addTracks(new String[] {stream, remote},
                    new String[] {"Live", "Late"}, new String[] {"On air", "From afar"}, new String[] {"stream", "remote"}).build());
            controller.pause().stop().restart().resume();
            ShadowLooper.idleMainLooper();
            assertEquals(Arrays.asList("Live", "Late"), titles());

            String nl = System.getProperty("line.separator");
            assertEquals(Arrays.asList("Live" + nl + nl + "Night Song", null, null, null,
                    app.getString(R.string.metadata_status_online) + nl
                            + app.getString(R.string.metadata_current_listeners, 12, 9) + nl
                            + app.getString(R.string.metadata_peak_listeners, 30) + nl
                            + app.getString(R.string.metadata_max_listeners, 500) + nl
                            + app.getString(R.string.metadata_bitrate, 128), "On air"), trackInfo(0));
            assertEquals(Arrays.asList("Late", "Far Band", "Far Away", "1999", null, "From afar"), trackInfo(1));
        }
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionPrompts() {
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.onContextItemSelected(contextItem(0, R.string.audio_context_menu_ringtone));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(storage[0], shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(storage);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, storage,
                new int[] {PackageManager.PERMISSION_GRANTED});
        drive();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        pick(1, R.string.audio_context_menu_notification_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        pick(2, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesFromTheContextMenuAndTheOptionsMenu() {
        open();
        pick(1, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.listening_to, "Middle G"), send.getStringExtra(Intent.EXTRA_TEXT));

        list().findViewHolderForAdapterPosition(2).itemView.performClick();
        drive();
        menu(R.id.share);
        assertEquals(app.getString(R.string.listening_to, "High C"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAndSavesAndTheNextStartLoadsTheSavedList() {
        open();
        actions.clear();
        menu(R.id.refresh);
        assertEquals(Arrays.asList("EXPAND"), actions);
        assertEquals(PlaylistStatus.SAVED, Audio112916_PlaylistManager.readStatus(screen));
        assertTrue(screen.getFileStreamPath("Audio112916_playlist.json").exists());

        controller.pause().stop().destroy();
        drive();
        actions.clear();
        open();
        assertEquals("LOAD", actions.get(0));
        assertTrue(!actions.contains("EXPAND"));
        assertEquals(BUNDLED, titles());
    }

    @Test
    public void pickForARowThatIsGoneSaysSo() {
        open();
        MenuItem share = contextItem(3, R.string.audio_context_menu_share);
        service.setPlaylist(new Playlist.PlaylistBuilder(ID, "Shorter").addTracks(new String[] {"low_c.ogg"},
                new String[] {"Low C"}, new String[] {""}, new String[] {"asset"}).build());
        controller.pause().stop().restart().resume();
        ShadowLooper.idleMainLooper();
        screen.onContextItemSelected(share);
        assertEquals(app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }
}
