/*
 * An IntentService that loads, expands and saves one playlist on its worker thread in response to
 * LOAD, EXPAND, SAVE and CANCEL intent actions, and reports each outcome by broadcast. A static
 * current playlist is shared across requests: LOAD replaces it with the stored one, EXPAND
 * rebuilds it with tracks read from string-array resources, and SAVE writes it to a file. The
 * status field changes only through setStatus, which also writes the name to private
 * SharedPreferences so the static helpers can read it from any context. CANCEL is handled in
 * onStartCommand on the main thread, so it can flag and stop the storage or builder the worker is
 * using.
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

public class Audio112913_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives this service instance; LOAD and EXPAND replace it, and the
	 * static accessors read or set it directly.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * SharedPreferences hold a copy for readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL action, so once true every later LOAD or EXPAND handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in a field so CANCEL and onDestroy, running on the main thread, can cancel the builder
	 * the worker is using.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	private volatile Playlist.PlaylistStorage storage;

	/**
	 * Returns null unless the file loads, is not cancelled and is fresh enough; a maxAge of zero
	 * or less accepts any age. A cancelled or failed load leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// Initialize Playlist from storage
		storage = new Playlist.PlaylistStorage();
		if (storage != null) {
			try {
				// Make sure that the loaded playlist is not too stale
				long now = System.currentTimeMillis();
			    storage.open(this, filename);
				// Only storage.timestamp is checked here, and readPlaylist runs only when the age
				// is accepted, so a stale file returns null with status STALE.
				if (!storage.isCancelled() && !storage.hasFailed()) {
					// The clock is read before loading, so load time counts toward the age. A
					// savedAt in the future gives a negative age and counts as stale. Example:
					// maxAge 86,400,000 with a save 25 hours old gives STALE.
					long age = now - storage.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = storage.readPlaylist(this);
					    setStatus(PlaylistStatus.FRESH);
					} else {
					    setStatus(PlaylistStatus.STALE);
					}
				} else if (storage.hasFailed()) {
				    setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
			    setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			    setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
    
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
	/**
	 * Reads the value written by setStatus and gives UNKNOWN when none was ever stored;
	 * Enum.valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
	 * name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus current = PlaylistStatus.UNKNOWN;

		SharedPreferences store = context.getSharedPreferences("com.pritetix.aghanirrailjazs.Audio112913.PlaylistManager", Context.MODE_PRIVATE);
		if (store != null && store.contains("STATUS")) {
			current = PlaylistStatus.valueOf(store.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return current;
	}
    
	static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
	}
    
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING plus an error
	 * broadcast. On success the early return skips that path and PLAYLIST_SAVED carries the
	 * filename. An IOException falls through to the error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Save the playlist to storage
		    setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistStorage(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
			    setStatus(PlaylistStatus.SAVED);
		
				// Broadcast that a playlist has saved
				Intent broadcast = new Intent();
				broadcast.setAction("com.pritetix.aghanirrailjazs.Audio112913.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	    setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, (String)null);
	}
    
	/**
	 * The field is set before the preferences write, so broadcastError, which reads the field,
	 * always sends the status set just before it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences store = getSharedPreferences("com.pritetix.aghanirrailjazs.Audio112913.PlaylistManager", Context.MODE_PRIVATE);
		if (store != null) {
			SharedPreferences.Editor editor = store.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus elsewhere sees the new value as soon
				// as this returns.
				editor.commit();
			}
		}
	}
    
	/**
	 * Carries the current status name, so callers set the status first; filename and id are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent error = new Intent();
		error.setAction("com.pritetix.aghanirrailjazs.Audio112913.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
	    error.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
	        error.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
	        error.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		sendBroadcast(error);
	}
    
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
    
	/**
	 * These helpers read the stored status rather than the instance field, so any ContextWrapper
	 * can query them without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus current = readStatus(context);
		return current == PlaylistStatus.LOADING ||
			current == PlaylistStatus.EXPANDING;
	}
    
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus current = readStatus(context);
		return current == PlaylistStatus.SAVING ||
			current == PlaylistStatus.EXPANDING;
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio112913_PlaylistManager() {
	    super("Audio112913_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Make sure to cancel storage and playlist expanders if they are running
		if (status != PlaylistStatus.SAVING) {
			if (storage != null) {
				if (storage.isReading() ||
					storage.isWriting()) {
					storage.action = Playlist.PlaylistStorage.StorageAction.CANCEL;
				}
			}
		}
		if (builder != null) {
			if (builder.isPending() ||
				builder.isRunning()) {
				builder.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Actions
		if (intent != null) {
		    final String action = intent.getAction();
		    if ("com.pritetix.aghanirrailjazs.Audio112913.PlaylistManager.action.CANCEL".equals(action)) {
		    	cancelled = true;
		    	if (storage != null) {
		    		storage.action = Playlist.PlaylistStorage.StorageAction.CANCEL;
		    	}
		    	if (builder != null) {
		    		builder.cancel();
		    	}
		    	stopSelf();
		    }
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        if ("com.pritetix.aghanirrailjazs.Audio112913.PlaylistManager.action.LOAD".equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);

	        	// Get the parameters from the intent
	        	String filename = intent.getStringExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.FILENAME");
	        	// With no extra, maxAge is 86,400,000 ms, one day.
	        	long maxAge = intent.getLongExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000 /* Max age = 1 day */);


	        	// Try to load the playlist from storage
	    		if (filename != null
	    				&& !"".equals(filename)) {
	    			Playlist playlist = loadPlaylist(filename, maxAge);

			    	// Loading counts as cancelled if the service flag is set, the storage was
			    	// cancelled, or the builder field holds a cancelled builder.
			    	if (!cancelled
			    			&& (storage == null || !storage.isCancelled())
			    			&& (builder == null || !builder.isCancelled())) {
			    		if (playlist != null) {
			    			if (playlist != null) {
				        		// Broadcast that a new playlist has been loaded
				    			Intent broadcast = new Intent();
				    			broadcast.setAction("com.pritetix.aghanirrailjazs.Audio112913.PlaylistManager.broadcast.PLAYLIST_LOADED");
				    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    			// The shared playlist is replaced before the broadcast is sent, so
				    			// receivers calling getCurrentPlaylist get the loaded one.
				    			currentPlaylist = playlist;
				    			broadcast.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.FILENAME", filename);
				    			sendBroadcast(broadcast);
			    			}
			    		} else {
			    			// Broadcast that an error was encountered during loading
			    			Intent broadcast = new Intent();
			    			broadcast.setAction("com.pritetix.aghanirrailjazs.Audio112913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    			// STATUS is whatever loadPlaylist left: NOT_FOUND, STALE or
			    			// ERROR_LOADING.
			    			broadcast.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.STATUS", status.name());
			    			broadcast.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.FILENAME", filename);
			    			sendBroadcast(broadcast);
			    		}
			    	} else {
		    	        setStatus(PlaylistStatus.CANCELLED_LOADING);
		    	        broadcastError(filename, (String)null);
			    	}
	    		} else {
	        	    // A missing or empty filename gives ERROR_LOADING without any storage access.
	        	    setStatus(PlaylistStatus.ERROR_LOADING);
	        	    broadcastError(filename, (String)null);
	    		}
	        } else if ("com.pritetix.aghanirrailjazs.Audio112913.PlaylistManager.action.EXPAND".equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);

	        	// Playlist
	        	Playlist current = currentPlaylist;
	        	if (current != null) {
		    		// The id is captured before expansion so error broadcasts can name the
		    		// playlist even when nothing was built.
		    		String playlistId = current.id;

		        	// Get the other parameters from the intent
		    		int filesResId = intent.getIntExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		        	String filename = intent.getStringExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.FILENAME");
		        	// A null filename passes this check; savePlaylist then rejects it and sets
		        	// ERROR_SAVING.
		        	boolean saveAfterExpanding = !"".equals(filename) &&
		        			intent.getBooleanExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		        	
		        	// Expand the playlist
		    		Playlist expanded;
			    	// When CANCEL arrived earlier, the cancellation is reported here and no
			    	// builder is created; the check below skips it to avoid a second report.
			    	if (cancelled) {
		    	        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    	        broadcastError((String)null, current.id);
		    	        expanded = null;
			    	} else if (current != null) {
			    		Resources resources = getResources();
			    		if (resources != null) {
			        		// The new playlist keeps the current id, name, description, flags,
			        		// options and state, and takes its tracks from the four parallel
			        		// resource arrays.
			        		builder = new Playlist.PlaylistBuilder(current.id, current.name);
				    		if (builder != null) {
					    		String[] files = resources.getStringArray(filesResId);
					    		String[] titles = resources.getStringArray(titlesResId);
					    		String[] descriptions = resources.getStringArray(descriptionsResId);
					    		String[] trackTypes = resources.getStringArray(trackTypesResId);
					    		builder.description = current.description;
					    		builder.flags = current.flags;
					    		builder.options = current.options;
					    		builder.state = current.state;
					    		expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
				    		} else {
				    			expanded = null;
				    		}
			    		} else {
				    		expanded = null;
			    		}
			    	} else {
			    		expanded = null;
			    	}

			    	// Checked after build because CANCEL may cancel the builder mid-expansion;
			    	// cancellation wins over a built result. A cancel already reported above is
			    	// not reported again.
			    	if (status == PlaylistStatus.CANCELLED_EXPANDING) {
			    	} else if (builder != null
			    			&& builder.isCancelled()) {
		    	        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    	        broadcastError((String)null, playlistId);
					} else if (expanded != null)  {
			    	    setStatus(PlaylistStatus.EXPANDED);
			    	    
			    	    if (expanded != null) {
			        		// Broadcast that the playlist has been expanded
			        		Intent broadcast = new Intent();
			        		broadcast.setAction("com.pritetix.aghanirrailjazs.Audio112913.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        		// Replacing the shared playlist here means a later SAVE writes the
			        		// expanded version.
			        		currentPlaylist = expanded;
			        		broadcast.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
			        		sendBroadcast(broadcast);
			        	}

						// Save the newly expanded playlist to storage
			    		if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
			        } else {
			    	    setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	    broadcastError((String)null, playlistId);
					}
	        	} else {
	        	    // With no current playlist there is nothing to expand, so the error broadcast
	        	    // carries neither filename nor id.
	        	    setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	    broadcastError((String)null, (String)null);
	        	}
	        } else if ("com.pritetix.aghanirrailjazs.Audio112913.PlaylistManager.action.SAVE".equals(action)) {
	        	// Saves the shared playlist as it stands; a null playlist or filename ends in
	        	// ERROR_SAVING inside savePlaylist.
	        	setStatus(PlaylistStatus.SAVING);

	        	// Get the parameters from the intent
	        	String filename = intent.getStringExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.FILENAME");
	        	
				// Save the playlist to storage
	        	savePlaylist(currentPlaylist, filename);
	        } else if ("com.pritetix.aghanirrailjazs.Audio112913.PlaylistManager.action.CANCEL".equals(action)) {
	        	// This was already handled in onStartCommand
	        }
	    }
	}

}
