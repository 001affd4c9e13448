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
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Progress
 * is stored in SharedPreferences under "STATUS", so other components can query it through the
 * static helpers.
 */
public class Audio112914_PlaylistManager extends IntentService {
	/**
	 * An intent action for loading a playlist, which uses EXTRA_FILENAME and
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final String ACTION_LOAD = "com.pritetix.aghanirrailjazs.Audio112914.PlaylistManager.action.LOAD";
	/**
	 * An intent action for expanding the current playlist with the track data of the resource
	 * arrays given by EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID and
	 * EXTRA_TRACK_TYPES_RES_ID.
	 */
	private static final String ACTION_EXPAND = "com.pritetix.aghanirrailjazs.Audio112914.PlaylistManager.action.EXPAND";
	/**
	 * An intent action for saving the current playlist. The EXTRA_FILENAME intent extra is
	 * required for this action.
	 */
	private static final String ACTION_SAVE = "com.pritetix.aghanirrailjazs.Audio112914.PlaylistManager.action.SAVE";
	/**
	 * An intent action to cancel any currently-running playlist task, including loading/expanding/
	 * saving the current playlist.
	 */
	private static final String ACTION_CANCEL = "com.pritetix.aghanirrailjazs.Audio112914.PlaylistManager.action.CANCEL";

	/**
	 * A broadcast action when the ACTION_LOAD request succeeds, which specifies EXTRA_FILENAME.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.pritetix.aghanirrailjazs.Audio112914.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * A broadcast action when the ACTION_LOAD request does not yield a playlist, which specifies
	 * EXTRA_STATUS and EXTRA_FILENAME.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pritetix.aghanirrailjazs.Audio112914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * A broadcast action when the requested action has expanded the playlist, which specifies the
	 * updated playlist ID.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.pritetix.aghanirrailjazs.Audio112914.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * A broadcast action when a playlist is successfully saved, which specifies EXTRA_FILENAME.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.pritetix.aghanirrailjazs.Audio112914.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * A broadcast action when an error occurs with the current playlist. The associated status can be
	 * retrieved from the EXTRA_STATUS intent extra, which specifies the string name of the
	 * PlaylistStatus enum value. The EXTRA_FILENAME or EXTRA_PLAYLIST_ID intent extras may also be set.
	 */
	private static final String BROADCAST_ERROR = "com.pritetix.aghanirrailjazs.Audio112914.PlaylistManager.broadcast.ERROR";

	/**
	 * An intent extra that maps to the current file name.
	 */
	private static final String EXTRA_FILENAME = "com.pritetix.aghanirrailjazs.PlaylistManager.extra.FILENAME";
	/**
	 * An intent extra that maps to a long value containing the maximum age, in milliseconds, for
	 * a playlist that is loaded from storage.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.pritetix.aghanirrailjazs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * An intent extra that maps to an int, whose value is the resource ID for the audio file-name
	 * array used for completing a playlist.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.pritetix.aghanirrailjazs.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * An intent extra that maps to a String value, whose value is the identifier of a playlist.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.pritetix.aghanirrailjazs.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * An intent extra that maps to an int, whose value is the resource ID for the description array
	 * used for completing a playlist.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pritetix.aghanirrailjazs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * An intent extra that maps to an int, whose value is the resource ID for the track title array
	 * used for completing a playlist.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.pritetix.aghanirrailjazs.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * An intent extra that maps to an int, whose value is the resource ID for the track types array
	 * used for completing a playlist.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pritetix.aghanirrailjazs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * An intent extra that maps to a boolean, which tells whether to save the playlist after
	 * expanding it. The default is false.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pritetix.aghanirrailjazs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * An intent extra that maps to a String value, whose value is the name of a PlaylistStatus value.
	 */
	private static final String EXTRA_STATUS = "com.pritetix.aghanirrailjazs.PlaylistManager.extra.STATUS";

	/**
	 * Static so the playlist outlives each service instance, because IntentService stops itself
	 * once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStorage fileStore;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelRequested;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the load is cancelled or interrupted, or when the file is stale, missing
	 * or unreadable. Only a returned playlist sets FRESH. On cancel, the status stays as the
	 * caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;

		this.fileStore = new Playlist.PlaylistStorage();
		if (this.fileStore != null) {
			try {
				long now = System.currentTimeMillis();

				this.fileStore.open(this, filename);
				if (this.fileStore.isCancelled() || this.fileStore.hasFailed()) {
					if (this.fileStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return pl;
				}
				long fileAge = now - this.fileStore.timestamp;
				// A maxAgeMillis of zero or less turns the age check off. With the 86,400,000 ms
				// default, a file written 25 hours ago has an age of 90,000,000 and is STALE. A
				// file time ahead of the clock gives a negative age and is also STALE.
				if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return pl;
				}
				pl = this.fileStore.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return pl;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return pl;
			}
		}
		return pl;
	}

	/**
	 * Returns UNKNOWN if setStatus never stored a value. A stored name that matches no
	 * PlaylistStatus constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				"com.pritetix.aghanirrailjazs.Audio112914.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
			status = PlaylistStatus.valueOf(settings.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING.equals(readStatus(context));
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	/**
	 * A null playlist, or a null or empty filename, skips the save and reports ERROR_SAVING with
	 * an error broadcast. A successful save ends in SAVED and a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.fileStore = new Playlist.PlaylistStorage(pl);
			if (this.fileStore == null) {
				return;
			}
			try {
				if (false) throw new IOException();
				this.fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Null playlist or filename, or the save failed.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = this.getSharedPreferences(
				"com.pritetix.aghanirrailjazs.Audio112914.PlaylistManager", Context.MODE_PRIVATE);
		if (settings == null) return;
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null) return;
		editor.putString("STATUS", status.name());
		editor.commit();
	}
	/**
	 * Sends the current status name, so setStatus must be called first. A null filename or
	 * playlist ID is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}

	public Audio112914_PlaylistManager() {
		super("Audio112914_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is never cancelled here. Only a reading or writing storage task is
		// told to cancel.
		if (this.status != PlaylistStatus.SAVING && this.fileStore != null) {
			if (this.fileStore.isReading() || this.fileStore.isWriting()) this.fileStore.action = Playlist.PlaylistStorage.StorageAction.CANCEL;
		}
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
		protected void onHandleIntent(Intent intent) {
			if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a stored playlist older than 24 hours (86,400,000 ms) is
				// rejected as stale.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist pl = this.loadPlaylist(filename, maxAgeMillis);
					// Cancellation is tested before the result, so a cancelled load reports
					// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if (cancelRequested || (this.fileStore != null && this.fileStore.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (pl != null) {
						if (pl != null) {
							Intent output = new Intent();
							output.setAction(BROADCAST_PLAYLIST_LOADED);
							output.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist see
							// the loaded playlist.
							setCurrentPlaylist(pl);
							output.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(output);
						}
					} else {
						// EXTRA_STATUS carries the reason left by loadPlaylist: STALE, NOT_FOUND
						// or ERROR_LOADING.
						Intent output = new Intent();
						output.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						output.addCategory(Intent.CATEGORY_DEFAULT);
						output.putExtra(EXTRA_STATUS, this.status.name());
						output.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(output);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = getCurrentPlaylist();
				Playlist newPl = null;
				if (pl != null) {
					String plId = pl.id;
					// An absent extra leaves the ID at 0, for which getStringArray throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty filename. A null filename passes
					// this test, and savePlaylist then rejects it with ERROR_SAVING.
					final boolean save = !("".equals(filename))
							&&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelRequested) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
					}
					else if (pl != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(pl.id, pl.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The new playlist keeps the description, flags, options and state
								// of the current one.
								expander.description = pl.description;
								expander.flags = pl.flags;
								expander.options = pl.options;
								expander.state = pl.state;
								newPl = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Tested after building, so a cancel during addTracks reports
					// CANCELLED_EXPANDING even if a playlist was built, and the current playlist
					// is kept. A cancel already reported before building is not reported again.
					if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
					}
					else if (expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
					}
					else if (newPl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPl != null) {
							Intent output = new Intent();
							output.setAction(BROADCAST_PLAYLIST_EXPANDED);
							output.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newPl);
							output.putExtra(EXTRA_PLAYLIST_ID, newPl.id);
							sendBroadcast(output);
						}
						if (save) savePlaylist(newPl, filename);
					}
					else {// null playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plId);
					}
				}
				else {// null playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist pl = getCurrentPlaylist();
				savePlaylist(pl, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is done in onStartCommand, before the intent is queued.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here on the main thread, before queuing, so a cancel reaches the task already
		// running in onHandleIntent instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (fileStore != null) fileStore.action = Playlist.PlaylistStorage.StorageAction.CANCEL;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
