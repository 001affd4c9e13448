package com.pritetix.aghanirrailjazs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling expand, save and load
 * actions on music playlists.
 */
public class Audio112916_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance. Only a successful load or expand replaces
     * it, and expand and save both read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Shared-preferences file holding the persisted status, stored under PREFS_STATUS_KEY as the
     * enum constant's name.
     */
    private static final String PREFS_NAME =
            "com.pritetix.aghanirrailjazs.Audio112916.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile. Each
     * new service instance starts with false.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for every load or save and kept in the field so that onStartCommand and onDestroy
     * can cancel the operation in progress.
     */
    private volatile Playlist.PlaylistStorage fileStore;
    private volatile Playlist.PlaylistBuilder expander;

    public Audio112916_PlaylistManager() {
        super("Audio112916_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the file opens and its age is within maxage; otherwise it
     * returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxage) {
        Playlist result = null;
        long fileage, now;
        fileStore = new Playlist.PlaylistStorage();
        if (fileStore != null) {
            try {
                now = System.currentTimeMillis();
                fileStore.open(this, filename);
                // A cancelled open writes no status here, so LOADING stays until the caller
                // writes another one. A failed open writes ERROR_LOADING.
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    // now was read before open, so the time spent opening does not count toward
                    // the age.
                    fileage = now - fileStore.timestamp;
                    // && binds tighter than ||, so maxage <= 0 accepts any age. Example: a
                    // timestamp one hour old gives fileage 3600000, which is within the default
                    // 86400000, so FRESH. A timestamp in the future gives a negative fileage, so
                    // STALE.
                    if (maxage <= 0L || fileage >= 0L && fileage <= maxage) {
                        result = fileStore.readPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                    } else {
                        writeStatus(PlaylistStatus.STALE);
                    }
                } else if (fileStore.hasFailed()) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns UNKNOWN when the key was never written. valueOf throws if the stored string is not a
     * constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist and a null or empty filename before any storage is created,
     * reporting ERROR_SAVING. A successful save broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if  (playlist == null || filename == null || "".equals(filename)) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        writeStatus(PlaylistStatus.SAVING);
        fileStore = new Playlist.PlaylistStorage(playlist);
        if (fileStore == null) {
            return;
        }
        try {
            fileStore.save(this, filename);
            writeStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.pritetix.aghanirrailjazs.Audio112916.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.FILENAME",
                    filename);
            sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void writeStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers write the failing status first.
     * Null filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pritetix.aghanirrailjazs.Audio112916.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * These helpers read the persisted value, not live work, so they report whatever status was
     * written last, even by an earlier service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only reads and writes during other statuses get
        // cancelled.
        if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isReading() || fileStore.isWriting())) {
            fileStore.action = Playlist.PlaylistStorage.StorageAction.CANCEL;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.pritetix.aghanirrailjazs.Audio112916.PlaylistManager.action.LOAD".equals(action)) {
                writeStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.FILENAME");
                // Default maximum age is 86400000 ms, which is 24 hours; a value of 0 or less
                // disables the age check.
                long maxage = intent.getLongExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxage);
                    // Cancellation wins over any result. The expander test covers a builder left
                    // from an earlier expand on this instance.
                    if (cancelled || fileStore != null && fileStore.isCancelled() ||
                            expander != null && expander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.pritetix.aghanirrailjazs.Audio112916.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces the shared playlist; a stale,
                            // missing or failed file leaves the previous one in place.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The STATUS extra says why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.pritetix.aghanirrailjazs.Audio112916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.pritetix.aghanirrailjazs.Audio112916.PlaylistManager.action.EXPAND".equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);
                // Taken once as a local, so the rest of this expand works on one playlist even if
                // the static field changes meanwhile.
                Playlist currentp = currentPlaylist;
                Playlist expanded = null;
                String id;
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                String filename;
                boolean save;
                if (currentp == null) {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    id = currentp.id;
                    // Missing resource extras default to 0, which is not a valid resource id, so
                    // getStringArray would throw for it.
                    filesResId = intent.getIntExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.FILENAME");
                    // A null filename still gives save = true when the flag is set. savePlaylist
                    // then reports ERROR_SAVING.
                    save = !"".equals(filename) && intent.getBooleanExtra(
                            "com.pritetix.aghanirrailjazs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false
                    );
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (currentp != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes only id and name; the fields copied just below
                            // carry description, flags, options and state over to the expanded
                            // playlist.
                            expander = new Playlist.PlaylistBuilder(currentp.id, currentp.name);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesResId),
                                        titles = resources.getStringArray(titlesResId),
                                        descriptions = resources.getStringArray(descriptionsResId),
                                        trackTypeStrings = resources.getStringArray(trackTypesResId);
                                expander.description = currentp.description;
                                expander.flags = currentp.flags;
                                expander.options = currentp.options;
                                expander.state = currentp.state;
                                expanded = expander.addTracks(filenames, titles, descriptions, trackTypeStrings).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancelled build is never published even if
                    // it returned a playlist. A cancel already reported above is not reported
                    // again.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                    } else if (expander != null && expander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expanded != null) {
                        writeStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.pritetix.aghanirrailjazs.Audio112916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist see the expanded one.
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Runs after EXPANDED is broadcast; savePlaylist then overwrites the
                        // status with SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        // Reached when the builder returned null, or when the resources or builder
                        // were unavailable.
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
            } else if ("com.pritetix.aghanirrailjazs.Audio112916.PlaylistManager.action.SAVE".equals(action)) {
                // With no current playlist, savePlaylist replaces this SAVING with ERROR_SAVING
                // and broadcasts an error.
                writeStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.pritetix.aghanirrailjazs.Audio112916.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Handled here so the cancel takes effect at once instead of waiting behind the
            // running intent. The intent still goes to super, and onHandleIntent ignores it.
            if ("com.pritetix.aghanirrailjazs.Audio112916.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.action = Playlist.PlaylistStorage.StorageAction.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also runs onDestroy, which repeats the cancel checks on the
                // storage and builder.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
