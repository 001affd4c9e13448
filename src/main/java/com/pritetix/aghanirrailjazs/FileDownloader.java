/*
 * Started service that downloads files one after another. Each start intent with a new FROM_URI
 * queues a Download on a single worker thread, keyed by uri in downloads, so repeats are ignored
 * and CANCEL can find it. The worker writes into a .part file, renames it to TO_PATH on success
 * and broadcasts each outcome to this package. When a download ends, a main-thread post removes it
 * from the map and stops the service once none are left.
 */
package com.pritetix.aghanirrailjazs;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time on a worker thread, and broadcasts DOWNLOADING,
 * then DOWNLOADED, CANCELLED or ERROR. The CANCEL action with FROM_URI stops that download.
 */
public class FileDownloader extends Service {

    /**
     * Prefix of every extra name read or sent, so senders must build their keys the same way.
     */
    private static final String EXTRA = "com.pritetix.aghanirrailjazs.extra.";

    /**
     * A single thread, so queued downloads run strictly in start order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Holds queued and running downloads by uri; entries leave only through the main-thread post
     * at the end of run.
     */
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();

    /**
     * Created on the main thread along with the service, so its posts run there, serialized with
     * onStartCommand.
     */
    private final Handler handler = new Handler();

    /**
     * stopSelf(int) stops the service only if the id is the latest start, so passing the newest id
     * lets the last download to finish stop it.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        lastStartId = startId;
        final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        // A uri already in the map is running or waiting, so a repeat start is ignored, and CANCEL
        // needs this entry to reach the worker.
        final Download running = uri != null ? downloads.get(uri) : null;
        if ("com.pritetix.aghanirrailjazs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            if (running != null) running.cancel();
        } else if (uri != null && running == null) {
            final Download download = new Download(intent);
            downloads.put(uri, download);
            worker.execute(download);
        }
        // Handles a CANCEL or a start without FROM_URI when nothing is queued; a cancelled
        // download stays in the map until its run ends.
        if (downloads.isEmpty()) stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops downloads that have not started yet, so those send no broadcast.
        worker.shutdownNow();
    }

    private final class Download implements Runnable {
        private final String uri;
        private final String path;
        private final String accept;
        private final boolean autoplay;
        private final boolean overwrite;
        private final ArrayList<String> unacceptable;
        /**
         * Written by the main thread in cancel and read by the worker, hence volatile.
         */
        private volatile boolean cancelled;

        Download(final Intent intent) {
            uri = intent.getStringExtra(EXTRA + "FROM_URI");
            path = intent.getStringExtra(EXTRA + "TO_PATH");
            accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
            overwrite = intent.getBooleanExtra(EXTRA + "OVERWRITE", false);
            final ArrayList<String> types = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            unacceptable = types != null ? types : new ArrayList<String>();
        }

        /** The worker stops at its next read of the body. */
        void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            sendBroadcast(broadcast("DOWNLOADING").putExtra(EXTRA + "TO_PATH", path));
            final File target = new File(path);
            final File part = new File(path + ".part");
            String error = null;
            HttpURLConnection connection = null;
            try {
                // Without OVERWRITE an existing file is kept as the download. Files only appear
                // under their final name once complete.
                if (overwrite || !target.exists()) {
                    connection = (HttpURLConnection) new URL(uri).openConnection();
                    if (accept != null) connection.setRequestProperty("Accept", accept);
                    final int code = connection.getResponseCode();
                    final String type = connection.getContentType();
                    // Keeps only the lower-cased media type, e.g. "Audio/MPEG; charset=x" becomes
                    // "audio/mpeg", so entries in the unacceptable list must be lower case to
                    // match.
                    final String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
                    if (code != HttpURLConnection.HTTP_OK) {
                        error = "HTTP " + code + " for " + uri;
                    } else if (unacceptable.contains(mimeType)) {
                        error = "Unacceptable content type " + mimeType + " for " + uri;
                    } else {
                        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                            final byte[] buffer = new byte[8192];
                            // Checks cancelled before every read, so a cancel takes effect after
                            // at most one more buffer.
                            for (int n; !cancelled && (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                        }
                        // A cancelled download is never renamed, so a partial body never reaches
                        // TO_PATH.
                        if (!cancelled && !part.renameTo(target)) {
                            error = "Unable to write " + path;
                        }
                    }
                }
            } catch (IOException e) {
                error = e.toString();
            } finally {
                if (connection != null) connection.disconnect();
                // Removes any leftover partial file; after a successful rename there is none left
                // and this does nothing.
                part.delete();
            }
            // Cancellation wins over an error, so a cancel that also broke the stream reports only
            // CANCELLED.
            if (cancelled) {
                sendBroadcast(broadcast("CANCELLED"));
            } else if (error != null) {
                sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", error));
            } else {
                sendBroadcast(broadcast("DOWNLOADED").putExtra(EXTRA + "TO_PATH", path).putExtra(EXTRA + "AUTOPLAY", autoplay));
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    downloads.remove(uri);
                    if (downloads.isEmpty()) stopSelf(lastStartId);
                }
            });
        }

        private Intent broadcast(final String result) {
            return new Intent("com.pritetix.aghanirrailjazs.FileDownloader.broadcast." + result)
                    .setPackage(getPackageName())
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(EXTRA + "FROM_URI", uri);
        }
    }
}
