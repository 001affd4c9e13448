/*
 * Tests AudioCacheService by sending it start intents and reading its state through the instance
 * its binder holds, with downloads served by a local TestHttpServer. Robolectric queues started
 * services rather than running them. start() therefore hands each queued intent to one created
 * instance per service class, kept in the services map, then idles the main looper. waitFor
 * repeats that while polling a condition, so work that other services start also gets delivered.
 * bind() must run first because it registers the instance under test in that map. broadcast()
 * searches every broadcast sent so far to confirm results.
 */
package com.pritetix.aghanirrailjazs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Drives AudioCacheService through its start intents and binder, with its worker services run as
 * the framework would run them, against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix. Actions are P + "AudioCache.action.X", broadcasts P +
     * "AudioCache.broadcast.X" and extras P + "extra.X".
     */
    private static final String P = "com.pritetix.aghanirrailjazs.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Service instances by class name, shared by bind() and runStartedServices, so each class has
     * a single instance that receives all its intents.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * One server per test, closed in stop().
     */
    private final TestHttpServer server = new TestHttpServer();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    public AudioCacheServiceTest() throws Exception {
    }

    @Before
    public void bind() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Registering this instance means intents started for AudioCacheService reach it rather
        // than a newly built one.
        services.put(AudioCacheService.class.getName(), controller.get());
        // The binder from onBind is cast to ServiceBinder, and its serviceRef is read to reach the
        // cache the tests call.
        cache = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent())).serviceRef.get();
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void downloadPutsTheFileInTheCacheAndAgainFindsItThere() throws Exception {
        // The body is served as audio/mpeg. After the download, the cached file must hold exactly
        // these bytes.
        byte[] audio = "ID3 some audio".getBytes("UTF-8");
        String uri = server.serve("/track.mp3", "audio/mpeg", audio).url("/track.mp3");

        start("DOWNLOAD", uri);
        waitFor(() -> cache.getStatus(uri) == CacheItem.CacheItemState.DOWNLOADED);
        assertArrayEquals(audio, Files.readAllBytes(new File(cache.buildFilePath(uri)).toPath()));
        assertTrue(cache.isDownloaded(uri));
        assertTrue(broadcast("DOWNLOADED", uri));

        // A second download of the same URI is expected to be answered with ALREADY_IN_CACHE.
        start("DOWNLOAD", uri);
        assertTrue(broadcast("ALREADY_IN_CACHE", uri));

        // A download with OVERWRITE replaces the cached copy.
        Files.write(new File(cache.buildFilePath(uri)).toPath(), "stale".getBytes("UTF-8"));
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.OVERWRITE", true));
        waitFor(() -> cache.getStatus(uri) == CacheItem.CacheItemState.DOWNLOADED);
        assertArrayEquals(audio, Files.readAllBytes(new File(cache.buildFilePath(uri)).toPath()));
    }

    @Test
    public void htmlAnswerToAnAudioDownloadIsAnError() throws Exception {
        // The content type carries a charset parameter. The download must still end in ERROR and
        // leave no file.
        String uri = server.serve("/page", "text/html; charset=utf-8", "<html/>".getBytes("UTF-8")).url("/page");

        start("DOWNLOAD", uri);
        waitFor(() -> cache.getStatus(uri) == CacheItem.CacheItemState.ERROR);
        assertFalse(new File(cache.buildFilePath(uri)).exists());
        assertFalse(cache.isDownloaded(uri));
    }

    @Test
    public void cancelDuringADownloadCancelsIt() throws Exception {
        // The slow response keeps the item in DOWNLOADING long enough to cancel it. Afterwards the
        // item must be CANCELLED with no file left.
        String uri = server.serveSlowly("/slow.mp3", "audio/mpeg").url("/slow.mp3");

        start("DOWNLOAD", uri);
        waitFor(() -> cache.getStatus(uri) == CacheItem.CacheItemState.DOWNLOADING);
        cache.cancelDownload(uri);
        waitFor(() -> cache.getStatus(uri) == CacheItem.CacheItemState.CANCELLED);
        assertFalse(new File(cache.buildFilePath(uri)).exists());
        assertFalse(cache.isDownloaded(uri));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        // This URI is never fetched. The file and the cache entry are set up by hand so DELETE has
        // something to remove.
        String uri = "http://127.0.0.1:9/cached.mp3";
        File file = new File(cache.buildFilePath(uri));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        cache.setLocalPath(uri, file.getPath());
        cache.setCached(uri, true);

        start("DELETE", uri);
        waitFor(() -> broadcast("DELETED", uri));
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(uri));
    }

    @Test
    public void savedCacheLoadsIntoANewServiceInstance() throws Exception {
        // Entry a gets a path, the cached flag and DOWNLOADED, while b gets only a QUEUED status.
        // The reload checks both a full entry and a status-only one.
        cache.setLocalPath("http://127.0.0.1:9/a.mp3", "/cache/a.mp3");
        cache.setCached("http://127.0.0.1:9/a.mp3", true);
        cache.setStatus("http://127.0.0.1:9/a.mp3", CacheItem.CacheItemState.DOWNLOADED);
        cache.setStatus("http://127.0.0.1:9/b.mp3", CacheItem.CacheItemState.QUEUED);

        start("SAVE_CACHE", null, "test_cache.dat");
        waitFor(() -> broadcast("SAVED", null));
        // destroy and then bind() swap a new instance in under the same map key, so LOAD_CACHE
        // reaches the fresh instance.
        controller.destroy();
        bind();
        start("LOAD_CACHE", null, "test_cache.dat");
        waitFor(() -> broadcast("LOADED", null));

        CacheItem a = cache.getItem("http://127.0.0.1:9/a.mp3");
        assertTrue(a.cached);
        assertEquals("/cache/a.mp3", a.path);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, a.state);
        // The reload also restores the reverse lookup from local path to source URI.
        assertEquals("http://127.0.0.1:9/a.mp3", cache.getSource("/cache/a.mp3"));
        assertEquals(CacheItem.CacheItemState.QUEUED, cache.getStatus("http://127.0.0.1:9/b.mp3"));
    }

    private void start(String action, String uri, String... fileName) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        // FROM_URI is put even when null, as for SAVE_CACHE and LOAD_CACHE; FILENAME is put only
        // when a name is passed.
        intent.putExtra(P + "extra.FROM_URI", uri);
        if (fileName.length > 0) intent.putExtra(P + "extra.FILENAME", fileName[0]);
        app.startService(intent);
        runStartedServices();
    }

    /** Hands each started service its intent, one instance per service class, then runs the main looper. */
    private void runStartedServices() {
        // Keeps pulling until the queue is empty, so services started while an intent is handled
        // run in the same pass. Each call passes flags 0 and start id 1.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            if (!services.containsKey(name)) {
                try {
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            services.get(name).onStartCommand(i, 0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Checks the condition before each round and fails after 10 s. Between checks it delivers
        // queued starts and sleeps 10 ms, because results may arrive after start() returns.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            runStartedServices();
        }
    }

    /** Whether AudioCacheService sent AudioCache.broadcast.RESULT (for uri, when given). */
    private boolean broadcast(String result, String uri) {
        // The broadcast list is never cleared here, so a result sent earlier in the test still
        // counts.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getAction().equals(P + "AudioCache.broadcast." + result)
                    && (uri == null || uri.equals(i.getStringExtra(P + "extra.FROM_URI")))) return true;
        }
        return false;
    }
}
