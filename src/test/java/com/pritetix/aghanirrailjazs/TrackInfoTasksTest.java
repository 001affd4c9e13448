/*
 * Runs the track-info tasks as the screens start them and records every listener call in calls, in
 * arrival order. run starts a task with execute, waits up to 20 s on get, then idles the main
 * looper so callbacks queued there are delivered before any assertion. Stream tests serve a status
 * page at /7.html from TestHttpServer. File tests register tags with ShadowMediaMetadataRetriever,
 * keyed by data source, and also check through onMainThread that results reach the listener on the
 * main looper.
 */
package com.pritetix.aghanirrailjazs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The track-info dialog's lookups, started as the screens start them. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /**
     * onError adds two entries, the html text and then the code, so an error followed by a result
     * leaves three entries.
     */
    private final List<Object> calls = new ArrayList<>();
    /**
     * Starts true; the &= in the file listener makes it false for good once any callback runs off
     * the main looper.
     */
    private boolean onMainThread = true;

    private final StreamTrackInfoTask.DownloadListener streamListener = new StreamTrackInfoTask.DownloadListener() {
        @Override public void onError(String html, int errorCode) {
            calls.add(html);
            calls.add(errorCode);
        }

        @Override public void onTrackResult(TrackEntry result) {
            calls.add(result);
        }
    };

    private final TrackInfoListener fileListener = new TrackInfoListener() {
        @Override public void onTrackInfo(TrackInfo info) {
            onMainThread &= Looper.myLooper() == Looper.getMainLooper();
            calls.add(info);
        }
    };

    private static <P> void run(TrackInfoTask<P, ?> task, P[] params) throws Exception {
        task.execute(params);
        // get throws if the background work threw, and throws a TimeoutException after 20 s.
        task.get(20, TimeUnit.SECONDS);
        // Without this, callbacks queued for the main thread may not have run yet when calls is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Wraps the body in a minimal HTML page, so the comma-separated fields sit inside markup the
     * task has to look past.
     */
    private static byte[] page(String body) {
        return ("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + body
                + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void streamStatusPageGivesEveryField() throws Exception {
        try (TestHttpServer server = new TestHttpServer()
                .serve("/7.html", "text/html", page("12,1,30,500,9,128,Artist - Song, live"))) {
            // The task is given the stream address, but the server answers only /7.html, so the
            // page must be fetched from that path on the same host and port.
            run(new StreamTrackInfoTask(streamListener), new String[] {server.url("/;stream.mp3")});
        }
        // Exactly one entry means no error was reported before the result.
        assertEquals(1, calls.size());
        TrackEntry entry = (TrackEntry) calls.get(0);
        assertEquals(12, entry.currentListeners);
        assertEquals(1, entry.online);
        assertEquals(30, entry.peakListeners);
        assertEquals(500, entry.maxListeners);
        assertEquals(9, entry.uniqueListeners);
        assertEquals(128, entry.bitrate);
        assertEquals("Artist - Song, live", entry.getSongTitle());
    }

    @Test
    public void otherPagesReportTheStreamUriThenAnEmptyResult() throws Exception {
        try (TestHttpServer server = new TestHttpServer()
                .serve("/7.html", "text/html", page("<h1>It works</h1>"))) {
            String uri = server.url("/stream");
            run(new StreamTrackInfoTask(streamListener), new String[] {uri});
            // A page without the fields gives onError with the stream address and -1, then
            // onTrackResult with the shared empty entry.
            assertEquals(3, calls.size());
            assertEquals(uri, calls.get(0));
            assertEquals(-1, calls.get(1));
            // assertSame requires the very instance TrackEntry.empty() returns, not just an equal
            // one.
            assertSame(TrackEntry.empty(), calls.get(2));
        }
        calls.clear();
        try (TestHttpServer server = new TestHttpServer()
                .serve("/7.html", "text/html", page("12,1,30"))) {
            run(new StreamTrackInfoTask(streamListener), new String[] {server.url("/stream")});
            assertEquals(-3, calls.get(1));
            assertSame(TrackEntry.empty(), calls.get(2));
        }
    }

    @Test
    public void bundledFileTagsArriveOnTheMainThread() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AssetFileDescriptor fd = context.getAssets().openFd("Audio112911/track1.ogg");
        // The shadow matches metadata by data source, so the key is built from the same
        // descriptor, offset and length that the task receives.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        run(new AssetTrackInfoTask(fileListener), new AssetFileDescriptor[] {fd});

        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);
        assertTrue(onMainThread);
    }

    @Test
    public void remoteFileTagsArriveOnTheMainThread() throws Exception {
        // The shadow retriever answers from metadata registered for this exact string, so nothing
        // needs to listen on port 1.
        String uri = "http://127.0.0.1:1/track.mp3";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");

        run(new RemoteTrackInfoTask(fileListener), new String[] {uri});

        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Remote Artist", info.artist);
        // Only the artist was registered, so the album comes back null.
        assertNull(info.album);
        assertTrue(onMainThread);
    }

    @Test
    public void fileWithoutTagsGivesNull() throws Exception {
        // No metadata is registered for this address, so the listener gets a single null rather
        // than a TrackInfo with empty fields.
        run(new RemoteTrackInfoTask(fileListener), new String[] {"http://127.0.0.1:1/untagged.mp3"});
        assertEquals(1, calls.size());
        assertNull(calls.get(0));
    }
}
