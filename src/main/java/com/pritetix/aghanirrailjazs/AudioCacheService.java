/*
 * Runs as both a started and a bound Android service around an audio cache map: queries and
 * updates through CacheRequest go to the current map, and the real work is handed to other
 * services. FileDownloader fetches files, AudioCacheSaver writes the map to a named file, and
 * AudioCacheLoader reads one back. Three receivers take those services' broadcasts, update item
 * status in the map and re-send them as AudioCache broadcasts limited to this app's package.
 * currentFile, pendingFile, savingFile and loadingFile coordinate switching cache files:
 * requestFile saves the current file first, and the saver receiver then loads the pending one. The
 * loader receiver swaps in the loaded map and gives it a listener again.
 */
package com.pritetix.aghanirrailjazs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheRequest method checks for a null cache, which onDestroy sets. Getters then return
 * CacheItem.empty(), "", false or NONE, and setters do nothing.
 */
public class AudioCacheService extends Service implements CacheRequest {

    /**
     * Name of the cache file the current map was loaded from, set only when a LOADED broadcast
     * arrives. While it is empty, requestFile loads directly instead of saving first, and
     * onDestroy saves nothing.
     */
    private String currentFile = "";

    /**
     * File to load once the save of currentFile ends. The saver receiver loads it on SAVED,
     * CANCELLED or ERROR alike and then clears it.
     */
    private String pendingFile = "";

    /**
     * Replaced as a whole by each loaded map. saveCache casts it to AudioCacheMap to put it in an
     * intent extra, so it must keep that type.
     */
    private CacheRequest cache = new AudioCacheMap();

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Outside listener told about each item status change, after the status broadcast has been
     * sent.
     */
    private CacheListener listener;

    private final Handler handler = new Handler();

    private AudioCacheSaverReceiver saverReceiver;

    private boolean saving;

    /**
     * Doubles as guard and matcher. saveCache drops a second request for this same file, and the
     * saver receiver ignores results whose FILENAME differs. Reset to "" when a result is handled.
     */
    private String savingFile;

    private AudioCacheLoaderReceiver loaderReceiver;

    private boolean loading;

    /**
     * Plays the same role for loads as savingFile does for saves: it blocks a repeat request and
     * filters the loader's broadcasts.
     */
    private String loadingFile;

    @Override
    public IBinder onBind(final Intent intent) {
        // Every bind gets a new ServiceBinder holding this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The field initializer usually already holds a map. AudioCacheMap.EMPTY is compared by
        // identity and replaced with a fresh map.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }
        // Bridges map status changes to a broadcast first and then to the outside listener. It
        // stays attached to this map object only, so the loader receiver sets the same bridge on
        // each map it swaps in.
        this.cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(final String uri, final CacheItem.CacheItemState status) {
                broadcastStatus(uri, status);
                if (listener != null) listener.onStatusChanged(uri, status);
            }
        });

        // Listens for the four FileDownloader results. Every category an intent carries must
        // appear in the filter, so broadcasts sent with CATEGORY_DEFAULT still match.
        if (this.downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.pritetix.aghanirrailjazs.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.pritetix.aghanirrailjazs.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.pritetix.aghanirrailjazs.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.pritetix.aghanirrailjazs.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.registerLocalReceiver(this.downloaderReceiver, intentFilter);
            }
        }

        // Listens for save results. The flags are reset here so no save looks in progress when the
        // service starts.
        if (this.saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.pritetix.aghanirrailjazs.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.pritetix.aghanirrailjazs.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.pritetix.aghanirrailjazs.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.registerLocalReceiver(this.saverReceiver, intentFilter);
                this.saving = false;
                this.savingFile = "";
            }
        }

        // Listens for load results, with the loading flags reset the same way as for saving.
        if (this.loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.pritetix.aghanirrailjazs.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.pritetix.aghanirrailjazs.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.pritetix.aghanirrailjazs.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.registerLocalReceiver(this.loaderReceiver, intentFilter);
                this.loading = false;
                this.loadingFile = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // Each receiver is unregistered and its flags cleared before the final save.
        if (this.downloaderReceiver != null) {
            this.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFile = "";
        }

        // savingFile was just reset to "", so this save is always requested when currentFile is
        // set, even if one was in progress. Its result broadcast is no longer received. With no
        // file loaded it does nothing.
        this.saveCache(this.currentFile);

        // The bridge listener is removed before the map is dropped. From here on every
        // CacheRequest method returns its empty value.
        if (this.cache != null) this.cache.setListener(null);
        this.cache = null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // START and SET_ITEM only make sure the service runs. A missing or empty FILENAME falls
        // back to the default cache file name, so SAVE_CACHE with no extra saves to
        // "com.pritetix.aghanirrailjazs_cache.dat". START_NOT_STICKY means the system does not
        // restart the service on its own after killing it.
        final String action = intent.getAction();
        if (action.equals("com.pritetix.aghanirrailjazs.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.pritetix.aghanirrailjazs.AudioCache.action.SAVE_CACHE")) {
            final String fileName = intent.getStringExtra("com.pritetix.aghanirrailjazs.extra.FILENAME");
            this.saveCache((fileName == null || fileName.length() == 0) ? "com.pritetix.aghanirrailjazs_cache.dat" : fileName);
        } else if (action.equals("com.pritetix.aghanirrailjazs.AudioCache.action.LOAD_CACHE")) {
            final String fileName = intent.getStringExtra("com.pritetix.aghanirrailjazs.extra.FILENAME");
            this.loadCache((fileName == null || fileName.length() == 0) ? "com.pritetix.aghanirrailjazs_cache.dat" : fileName);
        } else if (action.equals("com.pritetix.aghanirrailjazs.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.pritetix.aghanirrailjazs.AudioCache.action.DOWNLOAD")) {
            final String uri = intent.getStringExtra("com.pritetix.aghanirrailjazs.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.pritetix.aghanirrailjazs.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.pritetix.aghanirrailjazs.extra.AUTOPLAY", false);
            this.download(uri, overwrite, autoplay);
        } else if (action.equals("com.pritetix.aghanirrailjazs.AudioCache.action.DELETE")) {
            final String uri = intent.getStringExtra("com.pritetix.aghanirrailjazs.extra.FROM_URI");
            this.deleteCachedFile(uri);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }

    private void registerLocalReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        // From API 33 the receivers are registered as not exported, so broadcasts from other apps
        // cannot reach them. Older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    private void saveCache(final String fileName) {
        // The whole map goes to AudioCacheSaver as a parcelable extra, together with the target
        // name. savingFile is set before the service starts so the SAVED, CANCELLED or ERROR
        // broadcast can be matched to it. A request for the file already being saved is dropped.
        if (fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.savingFile)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.pritetix.aghanirrailjazs.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
            intent.putExtra("com.pritetix.aghanirrailjazs.extra.FILENAME", fileName);

            this.saving = true;
            this.savingFile = fileName;

            this.startService(intent);
        }
    }

    final void loadCache(final String fileName) {
        // Only asks AudioCacheLoader to read the file; the current map stays in use until LOADED
        // arrives. A request for the file already loading is dropped, and a null map also blocks
        // loading.
        if (fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.loadingFile)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.pritetix.aghanirrailjazs.extra.FILENAME", fileName);

            this.loading = true;
            this.loadingFile = fileName;

            this.startService(intent);

            // Clears pendingFile when that file is the one now loading, so the saver receiver will
            // not start a second load of it.
            if (fileName.equals(pendingFile)) this.pendingFile = "";
        }
    }

    /**
     * This and the CacheRequest methods below forward to whatever map is current at the call, so
     * results change after a load swaps the map.
     */
    @Override
    public final CacheItem getItem(final String uri) {
        return cache != null ? this.cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getDirectory() {
        return cache != null ? this.cache.getDirectory() : "";
    }

    @Override
    public final void setListener(final CacheListener listener) {
        // Stores only the outside listener. The map keeps its own bridge listener, which calls
        // this one.
        this.listener = listener;
    }

    @Override
    public final boolean contains(final String uri) {
        return cache != null && this.cache.contains(uri);
    }

    @Override
    public final boolean isDownloaded(final String uri) {
        return cache != null && this.cache.isDownloaded(uri);
    }

    @Override
    public final CacheItem.CacheItemState getStatus(final String uri) {
        return cache != null ? this.cache.getStatus(uri) : CacheItem.CacheItemState.NONE;
    }

    @Override
    public final String getFilePath(final String uri) {
        return cache != null ? this.cache.getFilePath(uri) : "";
    }

    @Override
    public final String getSource(final String filePath) {
        return cache != null ? this.cache.getSource(filePath) : "";
    }

    @Override
    public final String buildFilePath(final String uri) {
        return cache != null ? this.cache.buildFilePath(uri) : "";
    }

    @Override
    public final void setProgress(final String uri, final int progress) {
        if (this.cache != null) this.cache.setProgress(uri, progress);
    }

    @Override
    public final void setItemProgress(final String uri, final int progress, final CacheItem.CacheItemState state) {
        if (this.cache != null) this.cache.setItemProgress(uri, progress, state);
    }

    @Override
    public final void setStatus(final String uri, final CacheItem.CacheItemState status) {
        if (this.cache != null) this.cache.setStatus(uri, status);
    }

    @Override
    public final void setLocalPath(final String uri, final String path) {
        if(this.cache != null) this.cache.setLocalPath(uri, path);
    }

    @Override
    public final void setCached(final String uri, final boolean cached) {
        if (this.cache != null) this.cache.setCached(uri, cached);
    }

    /**
     * Used by both the saver and loader receivers when a save or load is cancelled. Like every
     * broadcast here it is limited to this app's package.
     */
    final void broadcastCancelled(final String fileName) {
        final Intent intent = (new Intent())
                .setAction("com.pritetix.aghanirrailjazs.AudioCache.broadcast.CANCELLED")
                .setPackage(getPackageName())
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.pritetix.aghanirrailjazs.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no message, so receivers learn only that a save, load or
     * download failed.
     */
    final void broadcastError() {
        final Intent intent = (new Intent())
                .setAction("com.pritetix.aghanirrailjazs.AudioCache.broadcast.ERROR")
                .setPackage(getPackageName())
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.pritetix.aghanirrailjazs.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name, so READY travels as the string "READY" next to the
     * item's URI in FILE.
     */
    final void broadcastStatus(final String uri, final CacheItem.CacheItemState status) {
        final Intent intent = (new Intent())
                .setAction("com.pritetix.aghanirrailjazs.AudioCache.broadcast.STATUS_CHANGE")
                .setPackage(getPackageName())
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.pritetix.aghanirrailjazs.extra.STATUS", status.name())
                .putExtra("com.pritetix.aghanirrailjazs.extra.FILE", uri);
        sendBroadcast(intent);
    }

    /** Loads the given cache file, saving the current one first when it differs. */
    public final void requestFile(final String fileName) {
        // Cases: with no current file, the file loads at once. A different file becomes pending
        // while currentFile saves, and loads when the save result arrives. For example, with
        // current "a.dat", asking for "b.dat" saves a.dat, then loads b.dat, and LOADED makes
        // b.dat current. Asking for the current file again drops any queued switch. An empty name
        // is ignored.
        if (fileName.length() > 0) {
            if (this.currentFile == null || this.currentFile.length() == 0) {
                this.loadCache(fileName);
            } else if (!fileName.equals(this.currentFile)) {
                this.pendingFile = fileName;
                saveCache(this.currentFile);
            } else {
                this.pendingFile = "";
            }
        }
    }

    /**
     * Returns true when the file is already cached or a download was started. It returns false
     * with no map, an empty URI or no network connection.
     */
    public final boolean download(final String uri, final boolean overwrite, final boolean autoplay) {
        boolean result = false;
        if (this.cache != null && uri != null && uri.length() > 0) {
            // Without overwrite, an item marked downloaded whose file still exists is set READY
            // and announced as ALREADY_IN_CACHE with its path and the autoplay flag. If the file
            // is gone, control falls through to download it again.
            if (!overwrite && this.cache.isDownloaded(uri)) {
                final String path = this.cache.getFilePath(uri);
                if (new File(path).exists()) {
                    this.cache.setStatus(uri, CacheItem.CacheItemState.READY);
                    final Intent intent = (new Intent())
                            .setAction("com.pritetix.aghanirrailjazs.AudioCache.broadcast.ALREADY_IN_CACHE")
                            .setPackage(getPackageName())
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.pritetix.aghanirrailjazs.extra.FROM_URI", uri)
                            .putExtra("com.pritetix.aghanirrailjazs.extra.TO_PATH", path)
                            .putExtra("com.pritetix.aghanirrailjazs.extra.AUTOPLAY", autoplay);
                    this.sendBroadcast(intent);

                    return true;
                }
            }

            // Status becomes QUEUED before the downloader starts, so the bridge listener announces
            // it first. The result of mkdirs is not checked.
            if (NetworkChecker.isConnected()) {
                this.cache.setStatus(uri, CacheItem.CacheItemState.QUEUED);

                new File(this.cache.getDirectory()).mkdirs();

                // The built path is stored on the item before the intent is made, so TO_PATH reads
                // it back through getFilePath.
                final String path = this.cache.buildFilePath(uri);
                this.cache.setLocalPath(uri, path);

                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.pritetix.aghanirrailjazs.extra.FROM_URI", uri);
                intent.putExtra("com.pritetix.aghanirrailjazs.extra.TO_PATH", this.cache.getFilePath(uri));
                // The extras ask FileDownloader for audio content and list text/html as a MIME
                // type it must not accept.
                intent.putExtra("com.pritetix.aghanirrailjazs.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.pritetix.aghanirrailjazs.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.pritetix.aghanirrailjazs.extra.OVERWRITE", overwrite);
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.pritetix.aghanirrailjazs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                this.startService(intent);

                return true;
            }
        }
        return result;
    }

    /**
     * Only an item in DOWNLOADING gets a CANCEL intent; QUEUED and every other state are left
     * alone. The status changes to CANCELLED only when the downloader's CANCELLED broadcast
     * arrives.
     */
    public final void cancelDownload(final String uri) {
        if (this.cache != null && uri != null && uri.length() > 0) {
            final CacheItem.CacheItemState status = this.cache.getStatus(uri);
            if (status != CacheItem.CacheItemState.QUEUED) {
                if (status == CacheItem.CacheItemState.DOWNLOADING) {
                    final Intent intent = new Intent("com.pritetix.aghanirrailjazs.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.pritetix.aghanirrailjazs.extra.FROM_URI", uri);
                    this.startService(intent);
                }
            }
        }
    }

    /**
     * Needs a network connection and an item marked downloaded. It returns true once those hold,
     * before deletion is known to succeed, and FileDeleter's onDeleted callback later reports the
     * outcome.
     */
    public final boolean deleteCachedFile(final String uri) {
        boolean result = false;

        if (this.cache != null && uri != null && uri.length() > 0 && NetworkChecker.isConnected()) {
            if (this.cache.isDownloaded(uri)) {
                result = true;
                final String path = this.cache.getFilePath(uri);
                if (path != null && path.length() > 0) {
                    // If the file still exists, FileDeleter removes it. On success the item is
                    // marked not cached and READY and DELETED is broadcast; on failure an ERROR
                    // broadcast carries a message built from the string resource and the path.
                    if ((new File(path)).exists()) {
                        (new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleted(final boolean success) {
                                if (success) {
                                    cache.setCached(uri, false);
                                    cache.setStatus(uri, CacheItem.CacheItemState.READY);
                                    final Intent intent = (new Intent())
                                            .setAction("com.pritetix.aghanirrailjazs.AudioCache.broadcast.DELETED")
                                            .setPackage(getPackageName())
                                            .addCategory(Intent.CATEGORY_DEFAULT)
                                            .putExtra("com.pritetix.aghanirrailjazs.extra.FROM_URI", uri)
                                            .putExtra("com.pritetix.aghanirrailjazs.extra.TO_PATH", path);
                                    AudioCacheService.this.sendBroadcast(intent);
                                } else {
                                    final String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                                    final Intent intent = (new Intent())
                                            .setAction("com.pritetix.aghanirrailjazs.AudioCache.broadcast.ERROR")
                                            .setPackage(getPackageName())
                                            .addCategory(Intent.CATEGORY_DEFAULT)
                                            .putExtra("com.pritetix.aghanirrailjazs.extra.ERROR_MESSAGE", message)
                                            .putExtra("com.pritetix.aghanirrailjazs.extra.FILE", uri);
                                    AudioCacheService.this.sendBroadcast(intent);
                                }
                            }
                        })).execute(path);
                    } else {
                        // A file already missing on disk is handled at once, with the same cached
                        // and status changes as a successful delete but no DELETED broadcast.
                        cache.setCached(uri, false);
                        cache.setStatus(uri, CacheItem.CacheItemState.READY);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Turns FileDownloader results into item status changes and AudioCache broadcasts. A URI not
     * in the current map is ignored, for example one queued before a different cache file was
     * loaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /*
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // DOWNLOADING is tested by its own if, so its check runs first, and the DOWNLOADED,
            // CANCELLED and ERROR chain follows it.
            if ("com.pritetix.aghanirrailjazs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.pritetix.aghanirrailjazs.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.contains(uri)) {
                    final String path = intent.getStringExtra("com.pritetix.aghanirrailjazs.extra.TO_PATH");

                    cache.setStatus(uri, CacheItem.CacheItemState.DOWNLOADING);

                    final Intent broadcast = (new Intent())
                            .setAction("com.pritetix.aghanirrailjazs.AudioCache.broadcast.DOWNLOADING")
                            .setPackage(getPackageName())
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.pritetix.aghanirrailjazs.extra.FROM_URI", uri)
                            .putExtra("com.pritetix.aghanirrailjazs.extra.TO_PATH", path);
                    AudioCacheService.this.sendBroadcast(broadcast);
                }
            }

            if ("com.pritetix.aghanirrailjazs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.pritetix.aghanirrailjazs.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.contains(uri)) {
                    final String path = intent.getStringExtra("com.pritetix.aghanirrailjazs.extra.TO_PATH");
                    // Marks the item cached, then DOWNLOADED. The autoplay flag comes back from
                    // the downloader's broadcast and is passed on unchanged.
                    cache.setCached(uri, true);
                    cache.setStatus(uri, CacheItem.CacheItemState.DOWNLOADED);

                    final boolean autoplay = intent.getBooleanExtra("com.pritetix.aghanirrailjazs.extra.AUTOPLAY", false);

                    final Intent broadcast = (new Intent())
                            .setAction("com.pritetix.aghanirrailjazs.AudioCache.broadcast.DOWNLOADED")
                            .setPackage(getPackageName())
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.pritetix.aghanirrailjazs.extra.FROM_URI", uri)
                            .putExtra("com.pritetix.aghanirrailjazs.extra.TO_PATH", path)
                            .putExtra("com.pritetix.aghanirrailjazs.extra.AUTOPLAY", autoplay);
                    AudioCacheService.this.sendBroadcast(broadcast);
                }
            } else if ("com.pritetix.aghanirrailjazs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.pritetix.aghanirrailjazs.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.contains(uri)) {
                    // Only the status changes here, so the bridge listener's STATUS_CHANGE
                    // broadcast is the sole notice of the cancel.
                    cache.setStatus(uri, CacheItem.CacheItemState.CANCELLED);
                }
            } else if ("com.pritetix.aghanirrailjazs.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.pritetix.aghanirrailjazs.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.contains(uri)) {
                    // A message from the downloader is re-sent in the FILE extra of the ERROR
                    // broadcast. Without one, broadcastError sends an empty FILE.
                    cache.setStatus(uri, CacheItem.CacheItemState.ERROR);

                    final String message = intent.getStringExtra("com.pritetix.aghanirrailjazs.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        final Intent broadcast = (new Intent())
                                .setAction("com.pritetix.aghanirrailjazs.AudioCache.broadcast.ERROR")
                                .setPackage(getPackageName())
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.pritetix.aghanirrailjazs.extra.FILE", message);
                        AudioCacheService.this.sendBroadcast(broadcast);
                    }
                    else broadcastError();
                }
            }
        }
    }

    /**
     * Acts only on results for savingFile. Each outcome (saved, cancelled or failed) clears the
     * saving state and then loads pendingFile, so a requested switch goes ahead even when the save
     * failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /*
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            String fileName;

            if ("com.pritetix.aghanirrailjazs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.pritetix.aghanirrailjazs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    final Intent broadcast = (new Intent())
                            .setAction("com.pritetix.aghanirrailjazs.AudioCache.broadcast.SAVED")
                            .setPackage(getPackageName())
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.pritetix.aghanirrailjazs.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(broadcast);
                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.pritetix.aghanirrailjazs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.pritetix.aghanirrailjazs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.pritetix.aghanirrailjazs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.pritetix.aghanirrailjazs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for loadingFile. A cancel or error leaves the old map and currentFile
     * in place and only clears the loading state.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /*
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fileName;

            if ("com.pritetix.aghanirrailjazs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.pritetix.aghanirrailjazs.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    currentFile = fileName;
                    // The LOADED extra must hold an AudioCacheMap; it replaces the current map,
                    // and later CacheRequest calls and saves use it.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.pritetix.aghanirrailjazs.extra.AUDIO_CACHE");

                    if (fileName.equals(pendingFile)) pendingFile = "";

                    // The new map gets the same bridge listener as in onCreate, so its status
                    // changes are broadcast and passed on to the outside listener.
                    cache.setListener(new CacheListener() {
                        @Override
                        public void onStatusChanged(String uri, CacheItem.CacheItemState status) {
                            broadcastStatus(uri, status);
                            if (listener != null) listener.onStatusChanged(uri, status);
                        }
                    });

                    final Intent broadcast = (new Intent())
                            .setAction("com.pritetix.aghanirrailjazs.AudioCache.broadcast.LOADED")
                            .setPackage(getPackageName())
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.pritetix.aghanirrailjazs.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(broadcast);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.pritetix.aghanirrailjazs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.pritetix.aghanirrailjazs.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.pritetix.aghanirrailjazs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.pritetix.aghanirrailjazs.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

}
