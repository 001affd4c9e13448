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
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The Audio112914 screen, started from the launcher and used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Audio112914Test {
    private static final String P = "com.pritetix.aghanirrailjazs.";
    private static final String PM = P + "Audio112914.PlaylistManager.";
    private static final String ID = "Audio112914/playlist_565267_550641_112914";
    private static final List<String> TONES = Arrays.asList("Low Tone", "Middle Tone", "High Tone");

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> started = new ArrayList<>();
    private AudioService service;
    private ActivityController<Audio112914> screen;

    /** The host's part: the bundled tones as the shadow player and tag reader know them, and a bindable AudioService. */
    @Before
    public void setUp() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String f : app.getAssets().list("Audio112914")) {
            if (f.endsWith(".ogg")) {
                AssetFileDescriptor fd = app.getAssets().openFd("Audio112914/" + f);
                DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(2000, 0));
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Artist");
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Tones");
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
                fd.close();
            }
        }
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent(P + "audio.action.START")));
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    /** Runs the services the app started, and what they post and broadcast, until nothing is left. */
    private void drive() {
        ShadowLooper.idleMainLooper();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            String name = i.getComponent().getClassName();
            started.add(i.getAction());
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(i, 0, 1);
            } else if (name.equals(Audio112914_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio112914_PlaylistManager.class, i).create().handleIntent().destroy();
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildIntentService(SetRingtoneService.class, i).create().handleIntent().destroy();
            }
        }
    }

    /** Opens the launcher, taps this screen's entry and starts the screen it asks for. */
    private Audio112914 launch() {
        Activity home = Robolectric.buildActivity(ActionBarListDashboardActivity.class).setup().get();
        int entry = Arrays.asList(home.getResources().getStringArray(R.array.dashboard_classes))
                .indexOf(Audio112914.class.getName());
        shadowOf((ListView) home.findViewById(R.id.list)).performItemClick(entry);
        screen = Robolectric.buildActivity(Audio112914.class, shadowOf(home).getNextStartedActivity()).setup();
        drive();
        return screen.get();
    }

    private static RecyclerView list(Activity a) {
        RecyclerView list = a.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static List<String> rows(Activity a) {
        RecyclerView list = list(a);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.row_title));
        }
        return titles;
    }

    private static View row(Activity a, int position) {
        return list(a).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** A long press on a row gives the context menu the screen builds for it. */
    private static ContextMenu menuOf(Activity a, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        row(a, position).createContextMenu(menu);
        return menu;
    }

    private static void pick(Activity a, ContextMenu menu, int label) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (a.getString(label).contentEquals(item.getTitle())) {
                a.onContextItemSelected(item);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu item " + a.getString(label));
    }

    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
        drive();
    }

    /** The screen goes to the background, AudioService is handed a playlist with this screen's id, and the screen comes back. */
    private void handOver(String[] uris, String[] titles, String[] types) {
        screen.pause().stop();
        service.setPlaylist(new Playlist.PlaylistBuilder(ID, "Handed over").addTracks(uris, titles, titles, types).build());
        screen.restart().resume();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Picks "Track info" for a row, waits for the lookup and gives the dialog it opened. Robolectric
     * prepares a managed dialog only when it creates it, Android on every showDialog: removing the
     * last one first keeps Android's behaviour.
     */
    private static Dialog trackInfo(Audio112914 a, int position) throws Exception {
        a.removeDialog(2);
        pick(a, menuOf(a, position), R.string.audio_context_menu_track_info);
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20); a.infoTask != null && System.nanoTime() < end; ) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void launcherOpensTheScreenWithItsTracksAndUpGoesBack() {
        Audio112914 a = launch();
        assertEquals(a.getString(R.string.Audio112914_activity_title), a.getTitle().toString());
        assertEquals(TONES, rows(a));

        shadowOf(a).clickMenuItem(android.R.id.home);
        assertEquals(ActionBarListDashboardActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsDrivePlayback() {
        Audio112914 a = launch();
        row(a, 1).performClick();
        drive();
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        assertEquals("Middle Tone", text(a, R.id.track_title));
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());
        assertEquals("0:02", text(a, R.id.time_total));

        click(a, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        View time = a.findViewById(R.id.time_current);
        assertEquals(View.INVISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(a, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());

        shadowOf(a).clickMenuItem(R.id.stop);
        drive();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals("", text(a, R.id.track_title));

        click(a, R.id.next);
        assertEquals("High Tone", text(a, R.id.track_title));
        click(a, R.id.prev);
        assertEquals("Middle Tone", text(a, R.id.track_title));

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        drive();
        assertEquals(1000, service.getCurrentPosition());
        assertEquals("0:01", text(a, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeModeIconAndToastAndHoldAfterARestart() {
        Audio112914 a = launch();
        ImageView play = a.findViewById(R.id.play);
        ImageView shuffle = a.findViewById(R.id.indicator_shuffle);
        ImageView repeat = a.findViewById(R.id.indicator_repeat);
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        click(a, R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(a, R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(a, R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(play.getColorFilter(), repeat.getColorFilter());
        click(a, R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertNotEquals(play.getColorFilter(), repeat.getColorFilter());

        shadowOf(a).clickMenuItem(R.id.shuffle_mode_off);
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        shadowOf(a).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        screen.pause().stop().destroy();
        drive();
        Audio112914 again = launch();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        repeat = again.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(((ImageView) again.findViewById(R.id.play)).getColorFilter(), repeat.getColorFilter());
    }

    @Test
    public void trackInfoShowsTagsOfBundledAndRemoteFilesAndAStreamsStatus() throws Exception {
        Audio112914 a = launch();
        View info = trackInfo(a, 0).getWindow().getDecorView();
        assertEquals("Low Tone", text(info, R.id.title_text));
        assertEquals("Placeholder Artist", text(info, R.id.artist_text));
        assertEquals("Placeholder Tones", text(info, R.id.album_text));
        assertEquals("2020", text(info, R.id.year_text));

        try (TestHttpServer server = new TestHttpServer()
                .serve("/7.html", "text/html", "<html><body>12,1,30,100,8,128,Song</body></html>".getBytes())) {
            String far = server.url("/far.ogg");
            ShadowMediaMetadataRetriever.addMetadata(far, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Far Artist");
            ShadowMediaMetadataRetriever.addMetadata(far, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Far Album");
            ShadowMediaMetadataRetriever.addMetadata(far, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
            handOver(new String[] {server.url("/live"), far}, new String[] {"Live", "Far"}, new String[] {"stream", "remote"});
            assertEquals(Arrays.asList("Live", "Far"), rows(a));

            String status = text(trackInfo(a, 0).getWindow().getDecorView(), R.id.shoutcast_text);
            assertTrue(status, status.startsWith(a.getString(R.string.metadata_status_online)));
            assertTrue(status, status.contains(a.getString(R.string.metadata_current_listeners, 12, 8)));
            assertTrue(status, status.contains(a.getString(R.string.metadata_bitrate, 128)));

            info = trackInfo(a, 1).getWindow().getDecorView();
            assertEquals("Far Artist", text(info, R.id.artist_text));
            assertEquals("Far Album", text(info, R.id.album_text));
            assertEquals("1999", text(info, R.id.year_text));
        }
    }

    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionPrompts() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        Audio112914 a = launch();
        pick(a, menuOf(a, 0), R.string.audio_context_menu_ringtone);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        drive();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));

        pick(a, menuOf(a, 1), R.string.audio_context_menu_notification_sound);
        drive();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));
        pick(a, menuOf(a, 2), R.string.audio_context_menu_alarm_sound);
        drive();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesFromTheContextMenuAndTheOptionsMenu() {
        Audio112914 a = launch();
        pick(a, menuOf(a, 0), R.string.audio_context_menu_share);
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(a.getString(R.string.listening_to, "Low Tone"), send.getStringExtra(Intent.EXTRA_TEXT));

        row(a, 2).performClick();
        drive();
        shadowOf(a).clickMenuItem(R.id.share);
        assertEquals(a.getString(R.string.listening_to, "High Tone"),
                shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    private List<String> managerBroadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getAction().startsWith(PM + "broadcast.")) {
                actions.add(i.getAction().substring(PM.length()));
            }
        }
        return actions;
    }

    @Test
    public void refreshExpandsAndSavesAndTheNextStartLoadsTheSavedPlaylist() {
        Audio112914 a = launch();
        started.clear();
        shadowOf(app).clearBroadcastIntents();
        shadowOf(a).clickMenuItem(R.id.refresh);
        drive();
        assertEquals(Arrays.asList(PM + "action.EXPAND"), started);
        assertEquals(Arrays.asList("broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"), managerBroadcasts());
        assertTrue(new File(a.getFilesDir(), "Audio112914_playlist.json").exists());

        screen.pause().stop().destroy();
        drive();
        started.clear();
        shadowOf(app).clearBroadcastIntents();
        Audio112914 again = launch();
        assertEquals(PM + "action.LOAD", started.get(0));
        assertFalse(started.toString(), started.contains(PM + "action.EXPAND"));
        assertEquals("broadcast.PLAYLIST_LOADED", managerBroadcasts().get(0));
        assertEquals(TONES, rows(again));
    }

    @Test
    public void aContextMenuPickForARowThatIsGoneIsReported() {
        Audio112914 a = launch();
        ContextMenu menu = menuOf(a, 2);
        handOver(new String[] {"tone_330.ogg"}, new String[] {"Only"}, new String[] {"asset"});
        pick(a, menu, R.string.audio_context_menu_share);
        assertEquals(a.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
