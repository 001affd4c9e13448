/*
 * Exercises the playlist-manager services by starting each one with an action intent that names a
 * test file, then checking the broadcasts it sends back. The Manager subclasses replace
 * getResources so that EXPAND reads the static arrays instead of the screens' resources. await
 * polls the main looper until the expected number of broadcasts has arrived, checks their actions
 * in order and clears the list, so each call sees only what happened since the previous one. Each
 * manager's static current playlist is set before SAVE or EXPAND and read back after LOAD. The
 * EXPAND tests serve m3u files from a local HTTP server.
 */
package com.pritetix.aghanirrailjazs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The playlist managers' LOAD, EXPAND, SAVE and CANCEL, started as the screens start them and
 * answered by broadcast. The 112911 manager is tested in depth; the others once each.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every action, broadcast and extra name used below.
     */
    private static final String P = "com.pritetix.aghanirrailjazs.";
    /**
     * File name sent as FILENAME with every action, so SAVE and the LOAD after it work on the same
     * file.
     */
    private static final String FILE = "test_playlist.json";
    /** The EXPAND arrays, answered for resource ids 1 to 4 (files, titles, descriptions, types). */
    static String[][] arrays;

    /**
     * Robolectric's application, used to register the receiver and read the managers' status.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in listen and drained by await.
     */
    private final List<Intent> received = new ArrayList<>();

    // The managers with the EXPAND arrays in place of the screens' resources.
    public static class Manager11 extends Audio112911_PlaylistManager {
        @Override public Resources getResources() { return testArrays(super.getResources()); }
    }
    public static class Manager13 extends Audio112913_PlaylistManager {
        @Override public Resources getResources() { return testArrays(super.getResources()); }
    }
    public static class Manager14 extends Audio112914_PlaylistManager {
        @Override public Resources getResources() { return testArrays(super.getResources()); }
    }
    public static class Manager16 extends Audio112916_PlaylistManager {
        @Override public Resources getResources() { return testArrays(super.getResources()); }
    }

    /**
     * Wraps the real assets, metrics and configuration and changes only getStringArray: resource
     * id n answers arrays[n - 1], so ids 1 to 4 read the four EXPAND arrays, and any other id
     * fails with an index error.
     */
    @SuppressWarnings("deprecation")
    static Resources testArrays(Resources base) {
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override public String[] getStringArray(int id) { return arrays[id - 1]; }
        };
    }

    /**
     * Registers one receiver for five broadcasts from each of the four managers, twenty actions in
     * all.
     */
    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String nn : new String[] {"11", "13", "14", "16"}) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(P + "Audio1129" + nn + ".PlaylistManager.broadcast." + b);
            }
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { received.add(i); }
        }, filter);
    }

    /**
     * Builds a manager's action, for example "...Audio112911.PlaylistManager.action.LOAD", and
     * always adds the shared FILENAME extra.
     */
    private static Intent intent(String nn, String action) {
        return new Intent(P + "Audio1129" + nn + ".PlaylistManager.action." + action)
                .putExtra(P + "PlaylistManager.extra.FILENAME", FILE);
    }

    /**
     * The resource ids 1 to 4 select arrays[0] to arrays[3] through testArrays;
     * SAVE_AFTER_EXPANDING is why PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
     */
    private static Intent expandIntent(String nn) {
        return intent(nn, "EXPAND")
                .putExtra(P + "PlaylistManager.extra.FILES_RES_ID", 1)
                .putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", 2)
                .putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", 3)
                .putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", 4)
                .putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Creates the service and delivers the intent with start id 1; the controller is returned so a
     * later command can reach the same instance.
     */
    private static <T extends Service> ServiceController<T> start(Class<T> manager, Intent i) {
        return Robolectric.buildService(manager, i).create().startCommand(0, 1);
    }

    /** Waits for the next broadcasts and checks their last action parts, in order. */
    private List<Intent> await(String... broadcasts) throws InterruptedException {
        // Gives the managers up to 10 s to answer; each pass runs the main looper so their
        // broadcasts get delivered, then sleeps for 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (received.size() < broadcasts.length && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        List<Intent> got = new ArrayList<>(received);
        received.clear();
        // The count must match exactly, so an extra or a missing broadcast fails the test; each
        // action is also the message of its own check.
        assertEquals(broadcasts.length, got.size());
        for (int i = 0; i < broadcasts.length; i++) {
            assertTrue(got.get(i).getAction(), got.get(i).getAction().endsWith(".broadcast." + broadcasts[i]));
        }
        return got;
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(P + "PlaylistManager.extra.STATUS");
    }

    /**
     * Tracks starting with "http" become "stream" and all others "asset"; the four builder fields
     * get fixed values that later checks expect to survive.
     */
    private static Playlist playlist(String... uris) {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("Audio112911/playlist_1", "Radio");
        String[] titles = new String[uris.length], types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Track " + i;
            types[i] = uris[i].startsWith("http") ? "stream" : "asset";
        }
        b.description = "desc";
        b.flags = "flags";
        b.options = "options";
        b.state = "state";
        return b.addTracks(uris, titles, titles, types).build();
    }

    /**
     * Sets the current playlist to null before LOAD so the result must come from the file; it has
     * to be a new object equal to the saved one, and the STREAM type of the current item shows
     * that index 2 survived the round trip.
     */
    @Test
    public void saveWritesAFileThatLoadReadsBack() throws Exception {
        Playlist saved = playlist("a.mp3", "b.mp3", "http://radio.invalid/live");
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.setCurrentIndex(2);
        saved.shuffle();
        Audio112911_PlaylistManager.setCurrentPlaylist(saved);
        start(Audio112911_PlaylistManager.class, intent("11", "SAVE"));
        await("PLAYLIST_SAVED");

        Audio112911_PlaylistManager.setCurrentPlaylist(null);
        start(Audio112911_PlaylistManager.class, intent("11", "LOAD"));
        await("PLAYLIST_LOADED");
        Playlist loaded = Audio112911_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded != saved && loaded.matches(saved));
        // The folder is the part of the id "Audio112911/playlist_1" before the slash.
        assertEquals("Audio112911", loaded.folder);
        assertEquals("Radio", loaded.name);
        assertEquals(AudioItem.TrackType.STREAM, loaded.getCurrentItem().type);
        assertEquals(PlaylistStatus.FRESH, Audio112911_PlaylistManager.readStatus(app));
    }

    /**
     * LOAD before any SAVE finds no file; after a SAVE and a 20 ms pause, a 10 ms MAX_AGE makes
     * the same file too old.
     */
    @Test
    public void missingOrStaleFileIsNotLoaded() throws Exception {
        start(Audio112911_PlaylistManager.class, intent("11", "LOAD"));
        assertEquals("NOT_FOUND", status(await("PLAYLIST_NOT_LOADED").get(0)));

        Audio112911_PlaylistManager.setCurrentPlaylist(playlist("a.mp3"));
        start(Audio112911_PlaylistManager.class, intent("11", "SAVE"));
        await("PLAYLIST_SAVED");
        SystemClock.sleep(20);
        start(Audio112911_PlaylistManager.class, intent("11", "LOAD")
                .putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", status(await("PLAYLIST_NOT_LOADED").get(0)));
    }

    /**
     * Row 0 stays an asset; row 1 is a "playlist" row whose m3u becomes three tracks, all taking
     * "From the list" as their description. "song1.mp3" is resolved against the list's URL to
     * "/list/song1.mp3" and typed REMOTE; the "#EXTINF:-1" entry and the entry without EXTINF both
     * become STREAM. The blank line adds no track, which gives 4 tracks; the entry without a title
     * takes the row's title, "Radio".
     */
    @Test
    public void expandTurnsAPlaylistFileIntoTracksAndSaves() throws Exception {
        String m3u = "#EXTM3U\n#EXTINF:215,Song One\nsong1.mp3\n#EXTINF:-1,Live\nhttp://radio.invalid/live\n\n"
                + "http://radio.invalid/other\n";
        try (TestHttpServer server = new TestHttpServer().serve("/list/radio.m3u", "audio/x-mpegurl", m3u.getBytes("UTF-8"))) {
            arrays = new String[][] {{"intro.mp3", server.url("/list/radio.m3u")}, {"Intro", "Radio"},
                    {"First", "From the list"}, {"asset", "playlist"}};
            // An empty playlist whose name and flags the expanded playlist is expected to keep.
            Audio112911_PlaylistManager.setCurrentPlaylist(playlist());
            start(Manager11.class, expandIntent("11"));
            List<Intent> got = await("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
            assertEquals("Audio112911/playlist_1", got.get(0).getStringExtra(P + "PlaylistManager.extra.PLAYLIST_ID"));

            Playlist p = Audio112911_PlaylistManager.getCurrentPlaylist();
            assertEquals(4, p.size());
            String[][] expected = {{"Intro", "intro.mp3", "First", "ASSET"},
                    {"Song One", server.url("/list/song1.mp3"), "From the list", "REMOTE"},
                    {"Live", "http://radio.invalid/live", "From the list", "STREAM"},
                    {"Radio", "http://radio.invalid/other", "From the list", "STREAM"}};
            for (int i = 0; i < 4; i++) {
                AudioItem item = p.getItem(i);
                assertEquals(expected[i][0], item.title);
                assertEquals(expected[i][1], item.uri);
                assertEquals(expected[i][2], item.description);
                assertEquals(expected[i][3], item.type.name());
            }
            assertEquals("Radio", p.name);
            assertEquals("flags", p.flags);
            assertEquals(PlaylistStatus.SAVED, Audio112911_PlaylistManager.readStatus(app));
        }
    }

    /**
     * The server sends the first line of a chunked body, signals the test, then holds the response
     * open until released; CANCEL reaches the same manager instance while its read is blocked, so
     * it must answer CANCELLED_EXPANDING and keep the old playlist object.
     */
    @Test
    public void cancelDuringExpandKeepsTheOldPlaylist() throws Exception {
        CountDownLatch requested = new CountDownLatch(1), proceed = new CountDownLatch(1);
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/slow.m3u", exchange -> {
            // A length of 0 makes HttpServer send a chunked response, so the flushed first line
            // reaches the client before the body ends.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("a.mp3\n".getBytes("UTF-8"));
                out.flush();
                requested.countDown();
                proceed.await(10, TimeUnit.SECONDS);
                out.write("b.mp3\n".getBytes("UTF-8"));
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        try {
            arrays = new String[][] {{"http://127.0.0.1:" + server.getAddress().getPort() + "/slow.m3u"},
                    {"Slow"}, {""}, {"playlist"}};
            Playlist old = playlist("x.mp3");
            Audio112911_PlaylistManager.setCurrentPlaylist(old);
            ServiceController<Manager11> manager = start(Manager11.class, expandIntent("11"));
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            // Start id 2 sends a second command to the running instance instead of building a new
            // one.
            manager.withIntent(intent("11", "CANCEL")).startCommand(0, 2);
            // Releases the server only after CANCEL is in, so the expansion cannot finish first.
            proceed.countDown();
            assertEquals("CANCELLED_EXPANDING", status(await("ERROR").get(0)));
            assertSame(old, Audio112911_PlaylistManager.getCurrentPlaylist());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Runs one EXPAND, save and LOAD round trip against each of the other three managers.
     */
    @Test
    public void otherManagersExpandSaveAndLoad() throws Exception {
        expandSaveLoad(Manager13.class, "13", Audio112913_PlaylistManager::getCurrentPlaylist,
                Audio112913_PlaylistManager::setCurrentPlaylist);
        expandSaveLoad(Manager14.class, "14", Audio112914_PlaylistManager::getCurrentPlaylist,
                Audio112914_PlaylistManager::setCurrentPlaylist);
        expandSaveLoad(Manager16.class, "16", Audio112916_PlaylistManager::getCurrentPlaylist,
                Audio112916_PlaylistManager::setCurrentPlaylist);
    }

    /**
     * Expands two rows (an asset and a stream), lets the manager save, clears the current playlist
     * and loads it again; the loaded list must match the expanded one and keep the name and the
     * four builder fields set in playlist().
     */
    private void expandSaveLoad(Class<? extends Service> manager, String nn, Supplier<Playlist> current,
            Consumer<Playlist> set) throws Exception {
        arrays = new String[][] {{"a.mp3", "http://radio.invalid/live"}, {"A", "Live"}, {"", ""}, {"asset", "stream"}};
        set.accept(playlist());
        start(manager, expandIntent(nn));
        await("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        Playlist expanded = current.get();
        set.accept(null);
        start(manager, intent(nn, "LOAD"));
        await("PLAYLIST_LOADED");
        Playlist loaded = current.get();
        assertTrue(loaded.matches(expanded));
        assertEquals(2, loaded.size());
        assertEquals("Radio", loaded.name);
        assertEquals("desc flags options state",
                loaded.description + " " + loaded.flags + " " + loaded.options + " " + loaded.state);
    }
}
