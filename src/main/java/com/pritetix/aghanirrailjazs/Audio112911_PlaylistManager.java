/*
 * IntentService that loads, expands and saves one in-memory playlist held in the static
 * currentPlaylist, handling intents one at a time off the main thread. Each step records a
 * PlaylistStatus both in the status field and in a private SharedPreferences file, so readStatus
 * and the is… helpers can check progress from other components. Each outcome is reported with a
 * broadcast that carries the filename or playlist id. LOAD replaces the playlist from a file
 * unless the file is too old. EXPAND rebuilds it from resource arrays and can chain a save. CANCEL
 * is handled in onStartCommand on the main thread, ahead of the queue.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Audio112911_PlaylistManager extends IntentService {

    // Action Constants
    final public static String ACTION_LOAD = "com.pritetix.aghanirrailjazs.Audio112911.PlaylistManager.action.LOAD"; // Load saved Playlist
    final public static String ACTION_EXPAND = "com.pritetix.aghanirrailjazs.Audio112911.PlaylistManager.action.EXPAND"; // Expand Playlist from Resources
    final public static String ACTION_CANCEL = "com.pritetix.aghanirrailjazs.Audio112911.PlaylistManager.action.CANCEL"; // Cancel expanding or loading
    final public static String ACTION_SAVE = "com.pritetix.aghanirrailjazs.Audio112911.PlaylistManager.action.SAVE"; // Save the current Playlist

    // Broadcast Actions
    final public static String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.pritetix.aghanirrailjazs.Audio112911.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    final public static String BROADCAST_ACTION_PLAYLIST_LOADED = "com.pritetix.aghanirrailjazs.Audio112911.PlaylistManager.broadcast.PLAYLIST_LOADED";
    final public static String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.pritetix.aghanirrailjazs.Audio112911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    final public static String BROADCAST_ACTION_PLAYLIST_SAVED = "com.pritetix.aghanirrailjazs.Audio112911.PlaylistManager.broadcast.PLAYLIST_SAVED";
    final public static String BROADCAST_ACTION_ERROR = "com.pritetix.aghanirrailjazs.Audio112911.PlaylistManager.broadcast.ERROR";

    // Extras
    final public static String EXTRA_FILENAME = "com.pritetix.aghanirrailjazs.PlaylistManager.extra.FILENAME"; // String
    final public static String EXTRA_FILES_RESID = "com.pritetix.aghanirrailjazs.PlaylistManager.extra.FILES_RES_ID"; // Int
    final public static String EXTRA_TITLES_RESID = "com.pritetix.aghanirrailjazs.PlaylistManager.extra.TITLES_RES_ID"; // Int
    final public static String EXTRA_DESCRIPTIONS_RESID = "com.pritetix.aghanirrailjazs.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // Int
    final public static String EXTRA_TRACK_TYPES_RESID = "com.pritetix.aghanirrailjazs.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // Int
    final public static String EXTRA_MAX_AGE_MILLISECS = "com.pritetix.aghanirrailjazs.PlaylistManager.extra.MAX_AGE_MILLISECS"; // Long - If playlist is newer than this, load from file
    final public static String EXTRA_PLAYLIST_STATUS = "com.pritetix.aghanirrailjazs.PlaylistManager.extra.STATUS"; // PlaylistStatus name
    final public static String EXTRA_PLAYLIST_ID = "com.pritetix.aghanirrailjazs.PlaylistManager.extra.PLAYLIST_ID"; // String
    final public static String EXTRA_SAVE_AFTER_EXPANDING = "com.pritetix.aghanirrailjazs.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // Boolean

    /**
     * Static, so it outlives each service instance and is shared with callers through the static
     * accessors.
     */
    private static Playlist currentPlaylist = null;
    /**
     * volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistStorage fileStorage = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    /**
     * Set only by a CANCEL in onStartCommand. Once set, every later LOAD or EXPAND handled by this
     * instance reports cancellation.
     */
    volatile private boolean cancelRequested;

    /**
     * Mirrors the last value setStatus wrote. Error and not-loaded broadcasts send its name.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio112911_PlaylistManager() {
        super("Audio112911_PlaylistManager");
    }

    /**
     * Returns null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist and records FRESH on success. It returns null with STALE, NOT_FOUND or
     * ERROR_LOADING otherwise.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        fileStorage = new Playlist.PlaylistStorage();
        try {
            if (fileStorage != null) {
                // now is sampled before open, so the age is measured from when loading started.
                long now = System.currentTimeMillis();
                fileStorage.open(this, filename);
                if (fileStorage.isCancelled() || fileStorage.hasFailed()) {
                    // A cancel is reported by the caller; a failure is reported here.
                    if (fileStorage.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long playlistAge = now - fileStorage.timestamp;
                // maxAge 0 or below turns off the age check. Example: maxAge 86,400,000 and a file
                // written 25 hours ago gives age 90,000,000, so the file is STALE and null is
                // returned. A future timestamp (negative age) also counts as stale.
                if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = fileStorage.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    // --- Static ---

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Uses the same preferences file and key that setStatus writes, so the status stays
        // readable after the service stops. valueOf throws IllegalArgumentException if the stored
        // name matches no constant.
        SharedPreferences preferences = context.getSharedPreferences("com.pritetix.aghanirrailjazs.Audio112911.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Supplies the base playlist that EXPAND rebuilds and SAVE writes.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    // --- Methods ---

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, such as SAVE with no current playlist, or a missing filename is
        // reported as ERROR_SAVING. The broadcast carries whatever filename was passed, possibly
        // null.
        if(playlist == null || filename == null || "".equals(filename)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field so a CANCEL can flag it. onDestroy leaves a save in the SAVING state
        // running.
        fileStorage = new Playlist.PlaylistStorage(playlist);
           try {
                       if (fileStorage != null) {
                    fileStorage.save(this, filename);
                    // SAVED is recorded only after save returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast success
                           Intent broadcast = new Intent();
                           broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                           broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                           broadcast.putExtra(EXTRA_FILENAME, filename);
                           this.sendBroadcast(broadcast);
               } else {
                   return;
               }
           } catch (IOException e) {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
           }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = this.getSharedPreferences("com.pritetix.aghanirrailjazs.Audio112911.PlaylistManager", Context.MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously on the worker thread, so a readStatus after this
                // call sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Every failure and cancellation uses the one ERROR action, and receivers tell them apart by
     * the status-name extra. That extra is read at send time, so setStatus must be called first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if(filename != null){
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null){
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.sendBroadcast(broadcast);
    }

    /**
     * These checks read only the persisted status. If the process dies mid-load, LOADING stays
     * recorded.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // --- Overrides ---

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A read or write still in progress is flagged to cancel unless a save is underway, so
        // saves run to completion. A builder that is still pending or running is cancelled.
        if (status != PlaylistStatus.SAVING && fileStorage != null && (fileStorage.isReading() || fileStorage.isWriting())) {
            fileStorage.action = Playlist.PlaylistStorage.StorageAction.CANCEL;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so even a rejected request
                // passes through it.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loading returns, from the service flag, the storage or a
                    // leftover builder. A cancel overrides any result, so a cancelled load never
                    // replaces currentPlaylist.
                    if (cancelRequested || (fileStorage != null && fileStorage.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Broadcast success
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast is sent, so
                                // receivers can read it through getCurrentPlaylist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                this.sendBroadcast(broadcast);
                            }
                        } else {
                            // Broadcast not loaded
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left, such as STALE or NOT_FOUND.
                            broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            this.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                boolean saveAfterExpanding = false;
                // Expanding rebuilds the current playlist from resource arrays, keeping its id,
                // name, description, flags, options and state. With no current playlist it fails
                // with ERROR_EXPANDING.
                Playlist oldPlaylist = currentPlaylist;
                if(oldPlaylist != null) {
                    String id = oldPlaylist.id;
                    // Each id must name a string array. A missing extra defaults to 0, which
                    // getStringArray cannot resolve.
                    int res_id_playlist_files = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    int res_id_playlist_titles = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                    int res_id_playlist_descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                    int res_id_playlist_trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, so SAVE_AFTER_EXPANDING without a
                    // filename leads savePlaylist to report ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A CANCEL that arrived before this intent was handled stops it before any
                    // resources are read.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else {
                        if (oldPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                String[] playlist_files = null;
                                String[] friendly_titles = null;
                                String[] descriptions = null;
                                String[] trackTypes = null;
                                // Stored in the field before tracks are added, so a CANCEL can
                                // reach it through onStartCommand while addTracks runs.
                                expander = new Playlist.PlaylistBuilder(id, oldPlaylist.name);
                                if (expander != null) {
                                    playlist_files = resources.getStringArray(res_id_playlist_files);
                                    friendly_titles = resources.getStringArray(res_id_playlist_titles);
                                    descriptions = resources.getStringArray(res_id_playlist_descriptions);
                                    trackTypes = resources.getStringArray(res_id_playlist_trackTypes);
                                    Playlist.PlaylistBuilder builder = expander;
                                    builder.description = oldPlaylist.description;
                                    builder.flags = oldPlaylist.flags;
                                    builder.options = oldPlaylist.options;
                                    builder.state = oldPlaylist.state;
                                    playlist = builder.addTracks(playlist_files, friendly_titles, descriptions, trackTypes).build();
                                } else {
                                    playlist = null;
                                }
                            }
                        }
                    }

                    // Checked after the build, so a cancel during expanding wins over a completed
                    // build. A cancel already reported before the build is not reported again.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    }
                    else if (playlist != null) {
                        // EXPANDED is recorded and the new playlist is published before any save.
                        // A failed save therefore leaves the expanded playlist current but the
                        // status at ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            // Broadcast success
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // savePlaylist sets SAVING, then SAVED or ERROR_SAVING, and sends its
                            // own broadcast after the EXPANDED one.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when resources is null or build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if it rejects the playlist or
                // filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a CANCEL takes effect while earlier
        // intents are still being handled instead of waiting its turn.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (fileStorage != null) {
                fileStorage.action = Playlist.PlaylistStorage.StorageAction.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy. IntentService's onDestroy also quits the worker looper,
            // so intents still in the queue are dropped.
            stopSelf();
        }
        // super also queues the CANCEL intent, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
