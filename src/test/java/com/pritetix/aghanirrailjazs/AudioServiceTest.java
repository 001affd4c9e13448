/*
 * Tests AudioService and SoundboardService under Robolectric by handing them a playlist, feeding
 * action intents straight into onStartCommand, and checking the broadcasts they send back. setUp
 * registers a 10 s media entry for each of three URLs and installs a receiver that records every
 * app broadcast in arrival order. bind creates a service and reaches the instance its binder
 * points at. send and complete push one command or one completion and then run the main looper, so
 * the broadcasts they cause are recorded before the test asserts. states, last and count read
 * those recorded broadcasts back.
 */
package com.pritetix.aghanirrailjazs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Drives AudioService and SoundboardService through their intents and binder, as the screens do. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by every action, broadcast and extra name the services use.
     */
    private static final String P = "com.pritetix.aghanirrailjazs.";
    /**
     * ShadowMediaPlayer answers these URLs from its own table, which setUp fills, so nothing is
     * fetched.
     */
    private static final String[] URLS = {"http://media.test/0.mp3", "http://media.test/1.mp3", "http://media.test/2.mp3"};

    /**
     * Filled by the receiver in arrival order and read by states, last and count; a test may clear
     * it to look at one step only.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        for (String url : URLS) {
            // MediaInfo(10000, 0) gives each URL a 10000 ms duration and no preparation delay, so
            // prepareAsync completes as soon as the looper runs.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(10000, 0));
        }
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        // An intent filter matches only when every category of the intent is in the filter, so
        // this lets broadcasts that carry CATEGORY_DEFAULT through as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Every track gets the same type, and "Track i" serves as both its title and its description;
     * for example, index 1 is titled "Track 1".
     */
    private static Playlist playlist(String[] files, String type) {
        String[] types = new String[files.length];
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            types[i] = type;
            titles[i] = "Track " + i;
        }
        return new Playlist.PlaylistBuilder("Audio112911/playlist_test", "Test")
                .addTracks(files, titles, titles, types).build();
    }

    /**
     * Builds and creates the service, then asks it for its binder with a START intent and returns
     * the instance the binder refers to; the cast fails at once if the binder refers to another
     * class.
     */
    private <T extends AudioService> T bind(Class<T> type) {
        T created = Robolectric.buildService(type).create().get();
        Intent start = new Intent(P + "audio.action.START", null, app, type);
        return type.cast(((ServiceBinder) created.onBind(start)).serviceRef.get());
    }

    /**
     * An index of -2 sends no TRACK_INDEX extra, which is how the pause, stop, skip and rewind
     * steps are sent; any other value is passed on as the extra.
     */
    private void send(AudioService service, String action, int index) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (index != -2) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        // Calls onStartCommand directly with start id 1, then idles the main looper so posted work
        // and the broadcasts it sends finish before the caller asserts.
        service.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Collects the STATE extra of each STATE_CHANGED broadcast, in the order it was received.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent i : broadcasts) {
            if ((P + "broadcast.STATE_CHANGED").equals(i.getAction())) {
                states.add(i.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Takes the action without the prefix and returns the most recent matching broadcast, or null
     * when none was received.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent i : broadcasts) {
            if ((P + action).equals(i.getAction())) {
                found = i;
            }
        }
        return found;
    }

    /**
     * Calls the completion callback directly, as if the current track had reached its end, then
     * lets the resulting broadcasts arrive.
     */
    private void complete(AudioService service) {
        service.onCompletion(null);
        ShadowLooper.idleMainLooper();
    }

    private int count(String state) {
        int n = 0;
        for (String s : states()) {
            n += s.equals(state) ? 1 : 0;
        }
        return n;
    }

    /**
     * One prepare serves the whole track: playing again after a pause resumes without a second
     * "Preparing", and after stop the position reads -1.
     */
    @Test
    public void playsPausesResumesSeeksAndStopsATrackOfTheHandedOverPlaylist() {
        AudioService service = bind(AudioService.class);
        Playlist list = playlist(URLS, "remote");
        service.setPlaylist(list);
        send(service, service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        // The first broadcast is the "Preparing" state change, and it already carries the item
        // chosen by index 1.
        assertEquals(URLS[1], ((AudioItem) broadcasts.get(0).getParcelableExtra(P + "extra.CURRENT_ITEM")).uri);
        assertEquals("Track 1", last("broadcast.NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals(1, list.getCurrentIndex());
        assertEquals(AudioService.AudioPlaybackState.Playing, list.playerState);
        assertTrue(service.isStreaming());
        assertEquals(10000, service.getDuration());
        // The foreground notification text is the track title followed by the playing label in
        // parentheses.
        assertEquals("Track 1 (" + app.getString(R.string.audio_notification_playing) + ")", shadowOf(service).getLastForegroundNotification()
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        send(service, service.getPauseAction(), -2);
        assertTrue(service.isPaused());
        send(service, service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(1, count("Preparing"));

        service.seekTo(2500);
        ShadowLooper.idleMainLooper();
        assertEquals(2500, last("broadcast.POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", 0));
        assertEquals(2500, service.getCurrentPosition());

        send(service, service.getStopAction(), -2);
        assertEquals("Stopped", last("broadcast.STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        assertFalse(service.isPrepared());
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * The provider gives every data source a 4000 ms length, so the bundled file plays without
     * being registered by its source; an asset track is not reported as streaming.
     */
    @Test
    public void assetTrackPlaysFromThePlaylistFolder() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(4000, 0));
        AudioService service = bind(AudioService.class);
        service.setPlaylist(playlist(new String[] {"track1.ogg"}, "asset"));
        send(service, service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }

    /**
     * Counts "Preparing" per track start: play 0, skip to 1 and rewind to 0 make three, and the
     * ONE_TRACK completion replays track 0 for the fourth.
     */
    @Test
    public void skipRewindAndCompletionFollowTheRepeatAndShuffleModes() {
        AudioService service = bind(AudioService.class);
        Playlist list = playlist(URLS, "remote");
        service.setPlaylist(list);
        send(service, service.getPlayAction(), 0);
        send(service, service.getSkipAction(), -2);
        assertEquals(URLS[1], service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        send(service, service.getRewindAction(), -2);
        assertEquals(URLS[0], service.getCurrentItem().uri);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        complete(service);
        assertEquals(URLS[0], service.getCurrentItem().uri);
        assertEquals(4, count("Preparing"));
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS, completing the last track (index 2) wraps around to index 0.
        send(service, service.getPlayAction(), 2);
        complete(service);
        assertEquals(URLS[0], service.getCurrentItem().uri);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Under OFF, completing the last track stops playback instead of wrapping.
        send(service, service.getPlayAction(), 2);
        complete(service);
        assertTrue(service.isStopped());

        // Shuffled from the last track, every track plays once before playback stops.
        send(service, service.getPlayAction(), 2);
        // The repeat mode is still OFF from the earlier step, so the shuffled order ends after its
        // third track; shuffling from index 2 keeps track 2 first.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        Set<String> played = new HashSet<>();
        played.add(service.getCurrentItem().uri);
        complete(service);
        played.add(service.getCurrentItem().uri);
        complete(service);
        played.add(service.getCurrentItem().uri);
        assertEquals(3, played.size());
        assertTrue(service.isPlaying());
        complete(service);
        assertTrue(service.isStopped());
    }

    /**
     * Covers both ways a track can fail: setDataSource throwing, and the player reporting an error
     * while it is still preparing.
     */
    @Test
    public void aTrackThatFailsToPrepareBroadcastsError() {
        String bad = "http://media.test/bad.mp3";
        // setDataSource on this source throws the IOException, so the first attempt fails before
        // preparing starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("unreachable"));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records the shadow of each player the service creates, so the test can raise an error on
        // the newest one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AudioService service = bind(AudioService.class);
        service.setPlaylist(playlist(new String[] {bad, URLS[0]}, "remote"));

        send(service, service.getPlayAction(), 0);
        assertEquals("Unable to play Track 0", last("broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());

        // The player reports the failure itself while preparing.
        broadcasts.clear();
        // A negative preparation delay keeps prepareAsync from completing on its own, which leaves
        // the player preparing when the error is raised.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URLS[0]), new MediaInfo(10000, -1));
        send(service, service.getPlayAction(), 1);
        players.get(players.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("Unable to play Track 1", last("broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // The list was cleared before this attempt, so exactly one "Preparing" followed by
        // "Stopped" proves the error ended the attempt.
        assertEquals(Arrays.asList("Preparing", "Stopped"), states());
    }

    /**
     * ACTION_PLAY on the track already playing starts it again from position 0 without a second
     * prepare, and no TRACK_CHANGED broadcast is sent at any point.
     */
    @Test
    public void soundboardHandlesItsEightActions() {
        String s = P + "soundboard.action.";
        SoundboardService service = bind(SoundboardService.class);
        service.setPlaylist(playlist(URLS, "remote"));
        send(service, SoundboardService.ACTION_PLAY, 0);
        assertTrue(service.isPlaying());
        service.seekTo(3000);
        send(service, SoundboardService.ACTION_PLAY, 0);
        assertEquals(0, service.getCurrentPosition());
        assertEquals(1, count("Preparing"));

        send(service, SoundboardService.ACTION_PAUSE, -2);
        assertTrue(service.isPaused());
        // PLAY_IF_PAUSED and PAUSE_IF_PLAYING are built from their action names, since the test
        // uses no constants for them.
        send(service, s + "PLAY_IF_PAUSED", -2);
        assertTrue(service.isPlaying());
        send(service, s + "PAUSE_IF_PLAYING", -2);
        assertTrue(service.isPaused());
        send(service, SoundboardService.ACTION_SKIP, -2);
        assertEquals(URLS[1], service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        send(service, SoundboardService.ACTION_REWIND, -2);
        assertEquals(URLS[0], service.getCurrentItem().uri);

        // The URL action carries the address as the intent's data rather than as an extra, so it
        // is built here instead of with send.
        Intent url = new Intent(s + "URL", Uri.parse(URLS[2]), app, SoundboardService.class);
        service.onStartCommand(url, 0, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(URLS[2], service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        send(service, SoundboardService.ACTION_STOP, -2);
        assertTrue(service.isStopped());
        assertNull(last("broadcast.TRACK_CHANGED"));
    }
}
