/*
 * Shows a track list and drives playback through a bound AudioService, with transport controls, a
 * seek bar, shuffle and repeat, sharing, a track-info dialog and per-row context actions. The
 * playlist is built from four parallel resource arrays in onCreate or, when expandable, comes from
 * Audio112911_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into a new playlist
 * synced into the service. onStart binds the service and registers receivers; onStop saves,
 * unbinds and unregisters them. Shuffle and repeat modes persist in one preferences file. Sound
 * assignment runs a write-settings check, a storage-permission check, then setAsSound, with
 * pendingRequestCode and pendingItemIndex carrying the request across callbacks.
 */
package com.pritetix.aghanirrailjazs;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and is passed three times to
 * PlaylistAdapter in refreshPlaylistView, as row click listener, context-menu listener and
 * context.
 */
public class Audio112911 extends AndromoActivity
	implements
	    View.OnClickListener,
	    PlaylistAdapter.ItemClickListener,
	    PlaylistAdapter.ItemContextMenuListener {

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it and then
	 * resumes the pending sound request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * These three codes serve twice: as runtime-permission request codes and as the
	 * pendingRequestCode value that checkStoragePermission and onRequestPermissionsResult map to a
	 * RingtoneManager sound type.
	 */
	private static final int SET_AS_RINGTONE_REQUEST_CODE = 1;
	private static final int SET_AS_NOTIFICATION_SOUND_REQUEST_CODE = 2;
	private static final int SET_AS_ALARM_SOUND_REQUEST_CODE = 3;

	/**
	 * Dialog ids for showDialog; onCreateDialog builds each dialog and onPrepareDialog fills or
	 * starts work for it on every show.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Group ids of context-menu entries. The entry's item id holds the playlist row, so
	 * onContextItemSelected reads the action from the group and the row from the item id.
	 * onCreateItemContextMenu adds only the track-info, ringtone, notification, alarm and share
	 * groups; onContextItemSelected also handles the cache and playback groups.
	 */
	private static final int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_ID_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ID_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_ID_CACHE_DOWNLOAD_NOW = 11;
	private static final int CONTEXT_MENU_GROUP_ID_CACHE_DOWNLOAD_LATER = 12;
	private static final int CONTEXT_MENU_GROUP_ID_CACHE_DOWNLOAD_CANCEL = 13;
	private static final int CONTEXT_MENU_GROUP_ID_SEEK_TO_START = 14;
	private static final int CONTEXT_MENU_GROUP_ID_PLAY = 15;
	private static final int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_ID_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_ID_STOP_AND_REWIND = 18;
	private static final int CONTEXT_MENU_GROUP_ID_CACHE_DELETE = 19;

	/**
	 * Extra keys put on the play and start intents sent to AudioService: the playlist row to play
	 * and the player type.
	 */
	private static final String TRACK_INDEX = "com.pritetix.aghanirrailjazs.extra.TRACK_INDEX";
	private static final String PLAYER_TYPE = "com.pritetix.aghanirrailjazs.extra.PLAYER_TYPE";

	/**
	 * Cache file requested from AudioCacheService when cacheConnection connects.
	 */
	private static final String PLAYLIST_CACHE_FILENAME = "Audio112911_cache.dat";
	/**
	 * File name passed to the playlist manager for every load, save and expand request.
	 */
	private static final String PLAYLIST_FILE = "Audio112911_playlist.json";
	/**
	 * Keys inside the shared-preferences file used by setShuffleMode, setRepeatMode and their
	 * getters; values are enum names, read back with valueOf.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String BAD_STATUS_URI_KEY = "LastBad7Html";
	private static final String PENDING_TRACK_ITEM_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String STATUS_TEXT_KEY = "StatusText";
	/**
	 * Stores progressVisible, which means a refresh spinner was requested before the menu item
	 * existed.
	 */
	private static final String PROGRESS_VISIBLE_KEY = "StartProgressWhenActionReady";
	private static final String REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

	private static boolean firstLaunch = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

	/**
	 * -1 means no theme label chosen yet; onCreate replaces it with TrackLabels' default, and it
	 * picks the fallback label for share text.
	 */
	int themeIndex = -1;
	private int toolbarColor;
	/**
	 * Carry a sound request and its row through permission dialogs, the settings screen and the
	 * permission callback; -1 means nothing pending, and every outcome path resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Mirrors the text last put in the track title, even when the view was not found, so it can be
	 * saved and compared with the no_track placeholder.
	 */
	private String statusText;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Set in audioConnection.onServiceConnected and cleared in onDestroy, so it is null before
	 * binding; nearly every use is guarded by a null check.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheRequest pendingCacheRequest;

	/**
	 * The activity's copy of the playlist; after connection it may be replaced by the service's
	 * own instance when both describe the same playlist.
	 */
	private Playlist playlist;
	/**
	 * One Toast reused by showToast so a new message replaces the text of the previous one.
	 */
	private Toast toast = null;
	/**
	 * Starting tints; applyThemeColors, called at the end of onCreate, replaces both from the
	 * toolbar theme or the swatch accent.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int iconTint = 0xDFFFFFFF;

	/**
	 * Content view of the track-info dialog, inflated once in onCreateDialog and searched by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;

	/**
	 * True when the track list has to go through the playlist manager; saved across recreation and
	 * gating the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshPlaylistView or service connection starts row 0; onCreate sets it
	 * false and both consumers clear it after acting.
	 */
	private boolean pendingRestore;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * serviceBound turns true in onServiceConnected; serviceStarted turns true as soon as
	 * bindService is requested. onStart binds only when both are false and onStop unbinds when
	 * either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;

	/**
	 * Feature switches, all true here; each gates both adding a context-menu entry and acting on
	 * it.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * The current-time label; the blinker toggles its visibility while playback is paused.
	 */
	private TextView blinkingText;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Looked up again on each updateSeekBar call and cleared in onStop, which stops
	 * progressUpdater from writing to it.
	 */
	private SeekBar seekBar;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Created with the activity on the main thread, so posted runnables run there; track-info
	 * results use it to reach the dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;

	private boolean blinkOn = false;
	/**
	 * Each tick flips blinkOn after applying it: with blinkOn false the label hides, next tick it
	 * shows, giving an on-off blink while Blinker runs it.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (blinkingText != null) {
				if (blinkOn) {
					blinkingText.setVisibility(View.VISIBLE);
				} else {
					blinkingText.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * The running track-info task; cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	private TrackInfoTask trackInfoTask;

	private MenuItem refreshMenuItem;

	/**
	 * progressVisible records a refresh spinner that could not be shown yet; needRefreshAction
	 * decides whether onCreateOptionsMenu keeps the refresh item at all.
	 */
	private boolean progressVisible;
	private boolean needRefreshAction;

	/**
	 * Saved and restored with the instance state and compared against in isNewStatusUri.
	 */
	volatile String lastBadStatusUri;

	/**
	 * Content of the track-info dialog: filled by showTrackInfo, read by onPrepareDialog and
	 * carried across recreation in the instance state.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * Track whose info is being fetched: set from the context menu, consumed by onPrepareDialog,
	 * and cleared by showTrackInfo, refreshNowPlayingInfo, cancellation or destruction.
	 */
	AudioItem pendingTrackItem;

	/**
	 * Publishes the current playlist to the manager before starting it with ACTION_SAVE and the
	 * playlist file name, so the manager is handed this playlist along with the request.
	 */
	private void savePlaylistFile() {
		Intent playlistIntent = new Intent(
		    Audio112911_PlaylistManager.ACTION_SAVE,
		    null,
		    this,
		    Audio112911_PlaylistManager.class);
		playlistIntent.putExtra(Audio112911_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		Audio112911_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	/**
	 * Builds share text for one item. Title "Song" with album "A" and year "1999" gives "Song (A,
	 * 1999)"; a web link appends a space and its uri. With no title the uri alone is used, without
	 * details. The result, even empty, is then wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			int titleLength = (title != null ? title.length() : 0);
			if (titleLength > 0) {
				result = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses appear only when at least one detail exists; the first present
				// detail opens them and later ones follow after a comma.
				if (hasAlbum || hasArtist || hasYear) {
					result = result + " (";
					if (hasAlbum) {
						result = result + album;
						if (hasArtist) {
							result = result + ", " + artist;
						}
						if (hasYear) {
							result = result + ", " + year;
						}
					} else if (hasArtist) {
						result = result + artist;
						if (hasYear) {
							result = result + ", " + year;
						}
					} else if (hasYear) {
						result = result + year;
					}
					result = result + ")";
				}
				if (item.isWebLink()) {
					if (result.length() > 0) {
						result = result + " ";
					}
					result = result + item.uri;
				}
			} else {
				// Untitled items fall back to the raw uri; a null or empty uri leaves the text
				// empty.
				title = item.uri;
				titleLength = (title != null ? title.length() : 0);
				if (titleLength > 0) {
					result = item.uri;
				}
			}
		}
		result = getString(R.string.listening_to, result);
		return result;
	}

	/**
	 * Stores the request and row first, because the rationale dialog and
	 * onRequestPermissionsResult run later and read them back. Three paths follow: explain then
	 * request, request directly, or act at once when storage write is already granted.
	 */
	private void checkStoragePermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission(
		    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
		    != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(
			    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; after the user
				// sees the explanation, try again to request the permission.
				showPermissionDialog(getString(R.string.file_save_permission_request),
				    new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK asks for the permission using the stored code, so
								// onRequestPermissionsResult can map the answer to a sound type;
								// Cancel or any other button drops the pending request.
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE: {
									ActivityCompat.requestPermissions(Audio112911.this,
									    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									    pendingRequestCode);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								default: {
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
								}
								}
							}
						},
				    new DialogInterface.OnCancelListener() {
							// Dismissing the dialog without a button also drops the pending
							// request.
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
				    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				    requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
			// Permission already held: setAsSound runs at once with the row just stored, then the
			// pending values are cleared.
			case SET_AS_RINGTONE_REQUEST_CODE: {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case SET_AS_NOTIFICATION_SOUND_REQUEST_CODE: {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case SET_AS_ALARM_SOUND_REQUEST_CODE: {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the playlist file, passing how old a saved file may be in
	 * milliseconds; callers pass 86400000 (one day) or 0.
	 */
	private void startPlaylistLoad(long expiration) {
		Intent playlistIntent = new Intent(
		    Audio112911_PlaylistManager.ACTION_LOAD,
		    null,
		    this,
		    Audio112911_PlaylistManager.class);
		playlistIntent.putExtra(Audio112911_PlaylistManager.EXTRA_FILENAME,
		    PLAYLIST_FILE);
		playlistIntent.putExtra(Audio112911_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
		    expiration);
		startService(playlistIntent);
	}

	/**
	 * Called when a track-info lookup finishes. The task and pending item are cleared at once; the
	 * dialog work is posted to the handler so dialog calls run on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackEntry currentTrackInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;
		final Handler trackInfoHandler = handler;
		if (trackInfoHandler != null) {
			trackInfoHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					// Only a null result or the TrackEntry.empty() instance itself, compared by
					// reference, counts as no stream data.
					if (currentTrackInfo != null
					    && currentTrackInfo
					    != TrackEntry.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						// With a song title from the stream, the dialog title becomes the item
						// title, a blank line, then the song title.
						if (currentTrackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator
							    + currentTrackInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Builds five lines joined by the line separator: online or offline,
						// current and unique listeners, peak listeners, maximum listeners, and
						// bitrate.
						trackInfoShoutcast = (currentTrackInfo.online != 0 ? getString(
						    R.string.metadata_status_online) : getString(
						    R.string.metadata_status_offline))

						+ lineSeparator
						    +
						    getString(R.string.metadata_current_listeners,
						        currentTrackInfo.currentListeners,
						        currentTrackInfo.uniqueListeners)

						+ lineSeparator
						    +
						    getString(R.string.metadata_peak_listeners,
						        currentTrackInfo.peakListeners)

						+ lineSeparator
						    +
						    getString(R.string.metadata_max_listeners,
						        currentTrackInfo.maxListeners)

						+ lineSeparator
						    +
						    getString(R.string.metadata_bitrate,
						        currentTrackInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always cleared here, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewStatusUri(item.uri);
				}
			});
		}
	}

	/**
	 * Drops the link to any running lookup and resets the dialog scroll.
	 */
	void refreshNowPlayingInfo() {
		trackInfoTask = null;
		pendingTrackItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * SHUFFLE keeps the current drawable and switches to the accent tint; every other mode resets
	 * the drawable and uses iconTint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
			case SEQUENTIAL: {
				shuffleButton.setImageDrawable(
						getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				break;
			}
			case SHUFFLE: {
				shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default: {
				shuffleButton.setImageDrawable(
						getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(iconTint,
						PorterDuff.Mode.SRC_IN);
				break;
			}
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist, then to the service's playlist, updates the
	 * icon, persists the mode name and shows the message when given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service playlist is shuffled only when its order differs from the activity's already
		// shuffled one, or the activity has none, so two copies of the same playlist keep one
		// order.
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist()
		    : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist != null
				    ? !servicePlaylist.hasSameOrder(playlist)
				    : true)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(newMode);
		// commit writes synchronously, so the new mode is stored before getShuffleMode next reads
		// it.
		SharedPreferences settings = getSharedPreferences(
		    "com.pritetix.aghanirrailjazs.AudioActivity"
		    , Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PLAYLIST_MODE, newMode.name());
				prefsEditor.commit();
			}
		}
		// Menu paths pass null, so only the toggle button shows a toast.
		if (message != null
		    && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF uses the repeat drawable with iconTint; ONE_TRACK uses the repeat-one drawable with the
	 * accent; ALL_TRACKS uses the repeat drawable and ends with the accent filter.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView loopButton = findViewById(R.id.indicator_repeat);
		if (loopButton != null) {
			switch (mode) {
			case OFF: {
				loopButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				loopButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ONE_TRACK: {
				loopButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				loopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ALL_TRACKS: {
				loopButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				loopButton.setColorFilter(ThemeUtils.resolveColor(this,
				    R.attr.colorPrimary));
				loopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default: {
				loopButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				loopButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				break;
			}
			}
		}
	}

	/**
	 * Updates the service first, then the activity's playlist, icon and stored mode name.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIcon(newMode);
		SharedPreferences settings = getSharedPreferences(
		    "com.pritetix.aghanirrailjazs.AudioActivity"
		    , Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(REPEAT_MODE, newMode.name());
				prefsEditor.commit();
			}
		}
		if (message != null
		    && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The same listener receives both buttons and tells them apart by the which value; a dismissal
	 * without a button goes to cancelListener.
	 */
	private void showPermissionDialog(String message,
	                                  final DialogInterface.OnClickListener dialogClickListener,
	                                  final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
		    .setMessage(message)
		    .setPositiveButton(android.R.string.ok, dialogClickListener)
		    .setNegativeButton(android.R.string.cancel, dialogClickListener)
		    .setOnCancelListener(cancelListener)
		    .create().show();
	}

	/**
	 * The pause button shows only while playing and while the service holds this playlist;
	 * otherwise the play button shows. Buttons are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = (playing
		    && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only for a non-null uri that differs from lastBadStatusUri; null gives false.
	 */
	private boolean isNewStatusUri(String uri) {
		return (uri != null
		    && !uri.equals(lastBadStatusUri));
	}

	/**
	 * Records the request, then offers the system write-settings screen for this package;
	 * onActivityResult continues with the stored values once the user returns.
	 */
	private void checkWriteSettingsPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
		    new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
					                    int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(
							    android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(
							    Uri.parse("package:com.pritetix.aghanirrailjazs"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
						}
					}
				},
		    new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Empty or null text shows nothing; otherwise the single Toast is created on first use and
	 * reused.
	 */
	private void showToast(String text) {
		if (text != null
		    && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * -1 means no accent supplied: the accent is then taken from the toolbar theme's text color if
	 * that theme attribute exists, otherwise left unchanged.
	 */
	private void applyThemeColors(int newAccentColor) {
		if (newAccentColor == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this,
			    R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColors(this,
				    toolbarTheme));
			}
		} else {
			accentColor = newAccentColor;
		}
		// iconTint equals the accent unless the toolbar theme supplies an icon tint derived from
		// it.
		iconTint = accentColor;
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this,
		    R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			iconTint = ThemeUtils.getIconTint(ThemeUtils.getThemeColors(this,
			    toolbarTheme),
			    accentColor);
		}
		// The accent goes to play, pause, prev, next, the title and both time labels; iconTint
		// goes to the shuffle and repeat indicators.
		ImageView playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView timeCurrent = findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}
		ImageView prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, row valid and item found, not a
	 * live stream, and a phone radio when setting a ringtone. Each failure shows a long toast;
	 * success hands item, folder and type to SetRingtoneService, whose outcome arrives by
	 * broadcast.
	 */
	private void setAsSound(int position, int ringtoneType) {
		boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (externalStorageMounted) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					// getSoundTypeName is called only for the three RingtoneManager types, so it
					// does not throw here.
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
						    getString(R.string.unable_to_set_live_stream,
						        getSoundTypeName(ringtoneType)),
						    Toast.LENGTH_LONG).show();
					} else if (!hasPhoneRadio()
					    && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
						    R.string.unable_to_set_ringtone_on_wifi,
						    Toast.LENGTH_LONG).show();
					} else {
						Intent soundIntent = new Intent(this, SetRingtoneService.class);
						soundIntent.putExtra("com.pritetix.aghanirrailjazs.SetRingtoneService.AUDIO_ITEM", audioItem);
						soundIntent.putExtra("com.pritetix.aghanirrailjazs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						soundIntent.putExtra("com.pritetix.aghanirrailjazs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(soundIntent);
					}
				} else {
					Toast.makeText(this,
					    R.string.error_could_not_get_selected_item,
					    Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
				    R.string.error_no_playlist,
				    Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
			    getString(R.string.unable_to_set_no_external_storage,
			        getSoundTypeName(ringtoneType)),
			    Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Caches the label in blinkingText, the same view the blinker toggles.
	 */
	private void setCurrentTimeText(String text){
		if (blinkingText == null) {
			blinkingText = findViewById(R.id.time_current);
		}
		if (blinkingText != null) {
			blinkingText.setText(text);
		}
	}
	/**
	 * Caches the total-time label on first successful lookup.
	 */
	private void setTotalTimeText(String text){
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Makes the row current, checks through the adapter that an item exists, then hands the
	 * playlist to the service and starts it with a play intent carrying the row.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// recyclerView is set in onCreate, so the adapter lookup depends on onCreate having run.
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (playlistAdapter != null
		    ? playlistAdapter.getItem(position)
		    : null);
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				// Each row click starts from the beginning with autoplay off.
				audioService.startOffset = 0;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(),
				    null,
				    this,
				    audioService.getClass());
				playIntent.putExtra(TRACK_INDEX, position);
				startService(playIntent);
				// Clearing the cached title view makes updateSeekBar reload the now-playing text.
				trackTitleView = null;
				// If the service is not bound yet, binding is requested and updateSeekBar runs
				// later from onServiceConnected; otherwise the seek bar is refreshed now.
				if (!serviceBound) {
					serviceStarted = true;
					bindService(playIntent,
					    audioConnection,
					    Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String soundType;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE: {
			soundType = getString(R.string.ringtone);
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			soundType = getString(R.string.notification_sound);
			break;
		}
		case RingtoneManager.TYPE_ALARM: {
			soundType = getString(R.string.alarm_sound);
			break;
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		}
		return soundType;
	}

	/**
	 * Seeds the manager with an empty playlist carrying path, load mode, current modes and owner
	 * class, then passes the ids of four parallel resource arrays and asks it to save after
	 * expanding.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
		    Audio112911_PlaylistManager.ACTION_EXPAND,
		    null,
		    getApplicationContext(),
		    Audio112911_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio112911/playlist_565267_550641_112911";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio112911_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra(
		    Audio112911_PlaylistManager.EXTRA_FILES_RESID,
		    R.array.Audio112911_track_files);
		expandIntent.putExtra(
		    Audio112911_PlaylistManager.EXTRA_TITLES_RESID,
		    R.array.Audio112911_track_titles);
		expandIntent.putExtra(
		    Audio112911_PlaylistManager.EXTRA_DESCRIPTIONS_RESID,
		    R.array.Audio112911_track_descriptions);
		expandIntent.putExtra(
		    Audio112911_PlaylistManager.EXTRA_TRACK_TYPES_RESID,
		    R.array.Audio112911_track_types);
		expandIntent.putExtra(
		    Audio112911_PlaylistManager.EXTRA_FILENAME,
		    PLAYLIST_FILE);
		expandIntent.putExtra(Audio112911_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
		    true);
		startService(expandIntent);
		// The spinner stays until an EXPANDED broadcast or an ERROR_EXPANDING status hides it.
		showRefreshProgress();
	}

	private void setTrackTitle(String text){
		// statusText is updated even if the title view is missing, so the text survives into the
		// instance state.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Creates the adapter once, with this activity as listeners, and later only swaps its
	 * playlist; then scrolls to the row saved by savePlaylistState.
	 */
	void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
				    new PlaylistAdapter(
				        this,
				        this,
				        this,
				        playlist,
				        R.layout.audio_list_row_audio112911));
			} else {
				PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (audioAdapter != null) {
					audioAdapter.setPlaylist(playlist);
				}
			}
			// getPreferences is per-activity storage, separate from the mode file used for shuffle
			// and repeat.
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				int listIndex = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// A pending restore starts row 0 when the service is stopped, or paused on a different
			// playlist; && binds tighter than ||, so a paused service on this playlist is left
			// alone.
			if (pendingRestore
			    && playlist != null
			    && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
				    audioService.isPaused() && !isCurrentPlaylist) {
					playTrackAt(0);
				}
				pendingRestore = false;
			}
		}
	}

	/**
	 * Reads the stored name with OFF as default; valueOf throws on an unknown name. The fallback
	 * chain below is reached only if the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getSharedPreferences(
		    "com.pritetix.aghanirrailjazs.AudioActivity"
		    , Context.MODE_PRIVATE);
		if (settings != null) {
			mode = Playlist.RepeatMode.valueOf(
			    settings.getString(REPEAT_MODE,
			        Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getSharedPreferences(
		    "com.pritetix.aghanirrailjazs.AudioActivity"
		    , Context.MODE_PRIVATE);
		if (settings != null) {
			mode = Playlist.ShuffleMode.valueOf(
			    settings.getString(PLAYLIST_MODE,
			        Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Saves list scroll position, player state and current track to the activity preferences; does
	 * nothing without a layout manager.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example an empty list; it is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor prefsEditor = settings.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", index);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds the same playlist, whether or not audio is playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null
		    && playlist != null
		    && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * From Android M the app must hold write-settings access explicitly; on older versions it is
	 * treated as granted.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		} else {
			canWriteSettings = true; // Assume permission granted
		}
		return canWriteSettings;
	}

	/**
	 * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE, such as on a device
	 * without a phone radio.
	 */
	private boolean hasPhoneRadio() {
		boolean hasPhoneRadio = true;
		TelephonyManager telephonyManager = (TelephonyManager)
		    getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			hasPhoneRadio = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return (telephonyManager == null || hasPhoneRadio);
	}

	/**
	 * With the menu item present the spinner replaces it now; otherwise progressVisible records
	 * the request so onCreateOptionsMenu shows it.
	 */
	private void showRefreshProgress(){
		if (refreshMenuItem != null){
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressVisible = false;
		} else {
			progressVisible = true;
		}
	}

	/**
	 * Restores the refresh item and clears any pending spinner request.
	 */
	void hideRefreshProgress(){
		if (refreshMenuItem != null){
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressVisible = false;
	}

	/**
	 * Enables seeking only while the service holds this playlist. Once the service is prepared the
	 * bar's maximum is the duration and its progress the position, and the time labels follow; -1
	 * for either shows "0:00".
	 */
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null
					&& isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// While playing, the first progressUpdater tick is scheduled one second out;
					// that runnable reschedules itself while playback continues.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek the service, and only when it plays this playlist; the time
				// label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress,
									boolean fromUser) {
								if (fromUser
										&& audioService != null) {
									if (isPlayingThisPlaylist()) {
										audioService.seekTo(progress);
									}
									setCurrentTimeText(
											TimeFormatter.format(progress));
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}
						});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// The bar stays disabled until the service plays this playlist.
				seekBar.setEnabled(false);
			}
		}
	}

	// Hands the given playlist to the service, keeping the service's current track where it matches.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				// When the service playlist does not match the activity's playlist, the current
				// track is carried over; a playlist that is not the same one returns early,
				// leaving the service playlist in place.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept if it still points at the service's current
					// item; otherwise that item is looked up in the new playlist by identity, then
					// by uri. Example: the current track at row 2 of the old list and row 0 of the
					// new gives 0.
					if (currentTrackIndex == -1
					    || !AudioItem.areSame(
					            servicePlaylist.getItem(currentTrackIndex),
					            audioService.getCurrentItem())) {
						AudioItem currentTrackItem = audioService.getCurrentItem();
						if (currentTrackItem != null) {
							currentTrackIndex = newPlaylist.indexOf(currentTrackItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(currentTrackItem.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					// A -1 or out-of-range index leaves the new playlist's current row unchanged.
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The new playlist takes the service's playback state before being installed.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startOffset = 0;
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (position >= 0) {
			playTrackAt(position);
		}
	}

	/**
	 * Each entry's item id is the row, which onContextItemSelected reads back. Track info is
	 * offered only when the item exists; the ringtone entry also needs a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null
				&& playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(CONTEXT_MENU_GROUP_ID_TRACK_INFO,
						position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled
					&& hasPhoneRadio()) {
				menu.add(CONTEXT_MENU_GROUP_ID_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ID_NOTIFICATION, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ID_ALARM, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
		R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The settings screen returns no useful result code, so canWriteSettings is checked again;
	 * with access granted and a pending request, the storage check continues it, otherwise it is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS: {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1
						&& pendingItemIndex != -1) {
					checkStoragePermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
			break;
		}
		default: {
			break;
		}
		}
		// Every request code also reaches the parent implementation.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the current playlist and its current row to the service; pause and stop send
	 * service actions. Prev and next go to the service when it plays this playlist, otherwise they
	 * only move the local cursor and redraw.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startOffset = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					// Without a playlist, row 0 is requested.
					int trackIndex = (playlist != null
							? playlist.getCurrentIndex()
							: 0);
					playIntent.putExtra(TRACK_INDEX,
							trackIndex);
					playIntent.putExtra(
							PLAYER_TYPE,
							0);
					startService(playIntent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getRewindAction(),
							null,
							this,
							audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getSkipAction(),
							null,
							this,
							audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
							Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF: {
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
				default: {
					break;
				}
				}
			}
		}
	}

	/**
	 * Item id -1 marks entries that do not belong to a row, and those go straight to the parent.
	 * Unknown groups also return the parent's answer; every handled group reports true even when
	 * nothing was done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		final int listIndex = item.getItemId();
		if (listIndex != -1) {
			final int menuGroupId = item.getGroupId();
			switch (menuGroupId) {
				case CONTEXT_MENU_GROUP_ID_TRACK_INFO: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// Sets the track, then shows the progress dialog; onPrepareDialog sees
							// pendingTrackItem and starts the lookup.
							pendingTrackItem = audioItem;
							showDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
					handled = true;
					break;
				}
				case CONTEXT_MENU_GROUP_ID_RINGTONE: {
					if (ringtoneEnabled) {
						// Without write-settings access the user is sent to the settings screen
						// first; the storage check follows on return.
						if (canWriteSettings()) {
							checkStoragePermission(SET_AS_RINGTONE_REQUEST_CODE, listIndex);
						} else {
							checkWriteSettingsPermission(SET_AS_RINGTONE_REQUEST_CODE, listIndex);
						}
					}
					handled = true;
					break;
				}
				case CONTEXT_MENU_GROUP_ID_NOTIFICATION: {
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(SET_AS_NOTIFICATION_SOUND_REQUEST_CODE, listIndex);
						} else {
							checkWriteSettingsPermission(SET_AS_NOTIFICATION_SOUND_REQUEST_CODE, listIndex);
						}
					}
					handled = true;
					break;
				}
				case CONTEXT_MENU_GROUP_ID_ALARM: {
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(SET_AS_ALARM_SOUND_REQUEST_CODE, listIndex);
						} else {
							checkWriteSettingsPermission(SET_AS_ALARM_SOUND_REQUEST_CODE, listIndex);
						}
					}
					handled = true;
					break;
				}
				case CONTEXT_MENU_GROUP_ID_SHARE: {
					if (shareEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(listIndex);
							if (audioItem != null) {
								// Shares plain text through the system chooser; an empty
								// description falls back to the label for themeIndex.
								String trackName = describeTrack(audioItem);
								if (trackName.length() == 0) {
									trackName = getString(R.string.listening_to,
											TrackLabels.getLabel(this, themeIndex));
								}
								sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					handled = true;
					break;
				}
				// Only downloadable, non-live items are queued. With the cache service bound it is
				// called directly, otherwise a DOWNLOAD intent carries the uri and an autoplay
				// flag, true here and false for download later.
				case CONTEXT_MENU_GROUP_ID_CACHE_DOWNLOAD_NOW: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null
								&& audioItem.isDownloadable()
								&& !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true);
							} else {
								Intent downloadIntent = new Intent("com.pritetix.aghanirrailjazs.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								downloadIntent.putExtra("com.pritetix.aghanirrailjazs.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.pritetix.aghanirrailjazs.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
						}
					}
					handled = true;
					break;
				}
				case CONTEXT_MENU_GROUP_ID_CACHE_DOWNLOAD_LATER: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null
								&& audioItem.isDownloadable()
								&& !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, false);
							} else {
								Intent downloadIntent = new Intent("com.pritetix.aghanirrailjazs.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								downloadIntent.putExtra("com.pritetix.aghanirrailjazs.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.pritetix.aghanirrailjazs.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					handled = true;
					break;
				}
				// Cancelling needs a bound cache service; no intent fallback exists for it.
				case CONTEXT_MENU_GROUP_ID_CACHE_DOWNLOAD_CANCEL: {
					if (playlist != null
							&& audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					handled = true;
					break;
				}
				// Deletes the cached file directly when bound, otherwise through a DELETE intent.
				case CONTEXT_MENU_GROUP_ID_CACHE_DELETE: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.pritetix.aghanirrailjazs.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								deleteIntent.putExtra("com.pritetix.aghanirrailjazs.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					handled = true;
					break;
				}
				// Seek-to-start and play both restart the row through playTrackAt, which starts at
				// offset 0.
				case CONTEXT_MENU_GROUP_ID_SEEK_TO_START: {
					playTrackAt(listIndex);
					handled = true;
					break;
				}
				case CONTEXT_MENU_GROUP_ID_PLAY: {
					playTrackAt(listIndex);
					handled = true;
					break;
				}
				// Pause and stop act only when the row is the current row of the playlist the
				// service holds; other rows are ignored but still reported as handled.
				case CONTEXT_MENU_GROUP_ID_PAUSE: {
					boolean isCurrentItem = false;
					if (audioService != null) {
						if (playlist != null) {
							boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
							if (isCurrentPlaylist) {
								isCurrentItem = playlist.isCurrentIndex(listIndex);
							}
							if (isCurrentItem) {
								audioService.startOffset = 0;
								audioService.setAutoPlay(false);
								Intent pauseIntent = new Intent(audioService.getPauseAction(),
										null,
										this,
										audioService.getClass());
								startService(pauseIntent);
							}
						}
					}
					handled = true;
					break;
				}
				case CONTEXT_MENU_GROUP_ID_STOP: {
					boolean isCurrentItem = false;
					if (audioService != null) {
						if (playlist != null) {
							boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
							if (isCurrentPlaylist) {
								isCurrentItem = playlist.isCurrentIndex(listIndex);
							}
							if (isCurrentItem) {
								audioService.startOffset = 0;
								audioService.setAutoPlay(false);
								Intent stopIntent = new Intent(audioService.getStopAction(),
										null,
										this,
										audioService.getClass());
								startService(stopIntent);
							}
						}
					}
					handled = true;
					break;
				}
				// For the current row the service seeks to 0 and the cached progress resets; for
				// other rows only the cached progress resets, which needs the cache service. The
				// list redraws when anything was reset.
				case CONTEXT_MENU_GROUP_ID_STOP_AND_REWIND: {
					boolean progressReset = false;
					if (audioService != null) {
						if (playlist != null) {
							boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist())
									&& playlist.isCurrentIndex(listIndex);
							if (isCurrentItem) {
								audioService.startOffset = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getUri(listIndex), 0);
								}
								progressReset = true;
							} else if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(listIndex), 0);
								progressReset = true;
							}
							if (progressReset) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					handled = true;
					break;
				}
				default: {
					return super.onContextItemSelected(item);
				}
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores saved dialog state, then either
	 * starts a playlist load, builds the playlist from resources, or waits for the manager's
	 * ongoing work. Theme colors are applied last, once all views exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio112911_activity_title);
		// The controls are inflated from a ViewStub; a null inflation hides the stub.
		ViewStub controlsViewStub = findViewById(
		R.id.music_controls);
		if (controlsViewStub != null) {
			controlsViewStub.setLayoutResource(R.layout.music_controls);
			// The inflated controls keep the id given in their layout.
			controlsViewStub.setInflatedId(View.NO_ID);
			View inflatedView = controlsViewStub.inflate();
			if (inflatedView == null) {
				controlsViewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Fills the default theme label only when none is set.
		if (themeIndex == -1) {
			themeIndex = TrackLabels.getDefaultIndex(this);
		}
		boolean startProgressBar = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBadStatusUri = savedInstanceState.getString(BAD_STATUS_URI_KEY);
			pendingTrackItem =
				savedInstanceState.getParcelable(PENDING_TRACK_ITEM_KEY);
			// A pending lookup or an open track-info dialog means the restored screen still has
			// dialog work in progress.
			startProgressBar = (pendingTrackItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

			// A saved title is put back at once, before the service reports its own.
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressVisible = savedInstanceState.getBoolean(PROGRESS_VISIBLE_KEY);
			needRefreshAction = savedInstanceState.getBoolean(REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
		}
		pendingRestore = false;
		// When the manager is idle, expandability is recomputed from the resource arrays; when it
		// is busy, the saved value is kept and the broadcast will deliver the result.
		if (!Audio112911_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
			    R.array.Audio112911_track_types,
			    R.array.Audio112911_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Normally a saved playlist up to 86400000 ms, one day, old is accepted; while
				// restoring track-info work the age passed is 0.
				long expiration = (!showingTrackInfo
				    && !startProgressBar
				    ? 86400000L
				    : 0L);
				startPlaylistLoad(expiration);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// with the stored modes, then shown.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio112911/playlist_565267_550641_112911";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
						R.array.Audio112911_track_files,
						R.array.Audio112911_track_titles,
						R.array.Audio112911_track_descriptions,
						R.array.Audio112911_track_types);
				trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh start during manager work, expandability is computed so the refresh item
			// appears; the spinner shows only while the manager is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio112911_track_types,
					R.array.Audio112911_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio112911_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdBannerHelper.loadBanner(this, contentAdLayout);
		// Records the current display rotation.
		WindowManager windowManager = (WindowManager)
			getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if(display != null){
			lastRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	/**
	 * The platform builds each dialog once and reuses it until removeDialog discards it;
	 * onPrepareDialog runs on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
				alertBuilder.setCancelable(true);
				alertBuilder.setView(trackInfoView);
				alertBuilder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// OK and cancel clear showingTrackInfo so the dialog is not flagged as
							// open when the instance state is saved.
							showingTrackInfo = false;
						}
					});
				alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				});
				result = alertBuilder.create();
				break;
			}
			// Cancelling the progress dialog cancels the running lookup and removes the dialog, so
			// the next request creates a fresh one.
			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				result = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;
			default: {
				result = super.onCreateDialog(id);
				break;
			}
		}
		return result;
	}

	/**
	 * The share item is pinned to the action bar when enabled, otherwise removed. The refresh item
	 * is kept only when needRefreshAction holds, and a spinner requested earlier is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressVisible) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Cancels any running lookup and drops the service reference; unbinding happens in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(trackInfoTask != null){
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * Share prefers the service's now-playing text when the service is prepared, skipping the
	 * no_track placeholder and appending the uri of web links; otherwise it describes the
	 * playlist's current item, and with nothing it uses the theme label.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share: {
				String trackDescription = "";
				if(audioService != null && audioService.isPrepared()){
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0
							&& !trackName.equals(getString(R.string.no_track))) {
						trackDescription = getString(R.string.listening_to, trackName);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isWebLink()) {
						if (trackDescription.length() > 0) {
							trackDescription += " ";
						}
						trackDescription += audioItem.uri;
					}
				} else if(playlist != null
						&& playlist.getCurrentIndex() != -1){
					AudioItem audioItem = playlist.getCurrentItem();
					trackDescription = describeTrack(audioItem);
				}
				if (trackDescription.length() == 0) {
					trackDescription = getString(R.string.listening_to,
							TrackLabels.getLabel(this, themeIndex));
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.stop: {
				if(audioService != null){
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
			// Saves the scroll position before asking the manager to expand the playlist again.
			case R.id.refresh: {
				savePlaylistState();
				expandPlaylist();
				handled = true;
				break;
			}
			// The shuffle entries leave handled false, so the parent implementation also receives
			// them.
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			// Repeat entries are handled only when a playlist exists; otherwise the parent gets
			// them.
			case R.id.repeat_mode_off: {
				handled = (playlist != null);
				if (handled) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			}
			case R.id.repeat_mode_single: {
				handled = (playlist != null);
				if (handled) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			}
			case R.id.repeat_mode_all: {
				handled = (playlist != null);
				if (handled) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			}
			// Always reports that there is no current track.
			case R.id.goto_current_track: {
				Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
			}
		}
		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * Saves list position and player state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, each of five sections shows its heading, divider and text only when the
	 * text is non-empty. For the progress dialog, it starts the lookup suited to the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						// A null or empty title shows the track_has_no_title string instead.
						if (trackInfoTitle != null
								&& trackInfoTitle.length() > 0) {
							titleTextView.setText(trackInfoTitle);
						} else {
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null
							&& trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null
							&& trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null
							&& trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after the dialog has laid out the
								// description.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			// Live streams use a stream lookup, assets are read from the APK, and everything else
			// is fetched remotely; without a pending item a failure runnable is posted.
			if (pendingTrackItem != null) {
				final AudioItem audioItem = pendingTrackItem;
				if (audioItem.type.isLiveStream()) {
					// A stream is fetched only when its uri differs from lastBadStatusUri; otherwise
					// the dialog shows at once with no stream data.
					if (isNewStatusUri(audioItem.uri)) {
						pendingTrackItem = audioItem;
						StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(new Audio112911_TrackInfoDownloadListener(this, audioItem));
						trackInfoTask = streamTrackInfoTask;
						streamTrackInfoTask.execute(new String[] { audioItem.uri });
					} else {
						showTrackInfo(audioItem, TrackEntry.empty());
					}
				} else {
					pendingTrackItem = audioItem;
					TrackInfoListener listener = new Audio112911_TrackMetadataListener(this, audioItem);
					if (audioItem.isAsset()) {
						AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(listener);
						trackInfoTask = assetTrackInfoTask;
						try {
							// The asset path is the playlist folder plus the uri: folder "music"
							// and uri "a.mp3" open "music/a.mp3"; a null or empty folder uses the
							// uri alone.
							String folder = playlist != null ? playlist.folder : null;
							String fileName = audioItem.uri;
							if (folder != null
									&& !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							AssetFileDescriptor fd = getAssets().openFd(fileName);
							assetTrackInfoTask.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException e) {
							// If the asset cannot be opened, the task is abandoned and the dialog
							// is shown with the item's own data.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio112911_ShowTrackInfoRunnable(this, audioItem));
							}
						}
					} else {
						RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
						trackInfoTask = remoteTrackInfoTask;
						remoteTrackInfoTask.execute(new String[] { audioItem.uri });
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Audio112911_ShowTrackInfoFailedRunnable(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
		if (submenuItem != null) {
			SubMenu subMenu = submenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int menuId;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					menuId = R.id.shuffle_mode_off;
				} else {
					menuId = R.id.shuffle_mode_on;
				}
				MenuItem menuItem = subMenu.findItem(menuId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int menuId;
				switch (mode) {
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					default:
						menuId = R.id.repeat_mode_off;
						break;
				}
				MenuItem menuItem = subMenu.findItem(menuId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A grant continues the stored row with the matching sound type; an empty result array, as
	 * after an interrupted request, is treated as a denial. The pending values are cleared for
	 * every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {
		switch (requestCode) {
		case SET_AS_RINGTONE_REQUEST_CODE: {
			if (grantResults.length > 0
			    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case SET_AS_NOTIFICATION_SOUND_REQUEST_CODE: {
			if (grantResults.length > 0
			    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex,
				    RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case SET_AS_ALARM_SOUND_REQUEST_CODE: {
			if (grantResults.length > 0
			    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * On return to the screen, an expandable playlist is expanded again if the manager's status is
	 * EXPANDED, or reloaded with a one-day age limit if it is SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdBannerHelper.refresh();
			PlaylistStatus status = Audio112911_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Set when the activity is retained across a configuration change; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read live from its scroll view only while the dialog is
	 * flagged as shown.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(pendingTrackItem != null){
			outState.putParcelable(PENDING_TRACK_ITEM_KEY, pendingTrackItem);
		}
		outState.putString(BAD_STATUS_URI_KEY, lastBadStatusUri);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo
		    && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(PROGRESS_VISIBLE_KEY, progressVisible);
		outState.putBoolean(REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	/**
	 * Binds AudioService with a START intent when no binding exists, and registers the three
	 * receivers once each; onStop nulls them so the next onStart registers again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The player type is reread from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound
		    && !serviceStarted) {
			serviceStarted = true;
			Intent startIntent = new Intent(
					"com.pritetix.aghanirrailjazs.audio.action.START",
			    null,
			    this,
			    AudioService.class);
			startIntent.putExtra(PLAYER_TYPE,
					0);
			bindService(startIntent, audioConnection,
			    Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pritetix.aghanirrailjazs.broadcast.STATE_CHANGED");
			filter.addAction("com.pritetix.aghanirrailjazs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pritetix.aghanirrailjazs.broadcast.POSITION_CHANGED");
			filter.addAction("com.pritetix.aghanirrailjazs.broadcast.TRACK_CHANGED");
			filter.addAction("com.pritetix.aghanirrailjazs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pritetix.aghanirrailjazs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pritetix.aghanirrailjazs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(Audio112911_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
			filter.addAction(Audio112911_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
			filter.addAction(Audio112911_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
			filter.addAction(Audio112911_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
			filter.addAction(Audio112911_PlaylistManager.BROADCAST_ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Usually runs before the service connects, leaving the bar disabled until
		// onServiceConnected refreshes it.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache pass, unbinds, and unregisters receivers before dropping cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(playlistExpandable
				&& !Audio112911_PlaylistManager.isSavingOrExpanding(this)){
			savePlaylistFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds a requested or completed connection, and resets serviceStarted so the next
		// onStart binds again.
		if (serviceBound || serviceStarted) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping these views stops progressUpdater from writing to the bar and makes the title
		// be looked up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * A color of -1 leaves the controls bar background unchanged; the accent is passed on, where
	 * -1 means take it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int accentColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout playerControlsBottom =
			    findViewById(
			R.id.music_controls);
			if (playerControlsBottom != null) {
				playerControlsBottom.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * LOADED and EXPANDED replace the playlist with the manager's, reapply the stored modes, sync
	 * it into the service and redraw; LOADED also saves it back. NOT_LOADED triggers an expansion,
	 * and an ERROR carrying ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Audio112911_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED.equals(action)) {
				// Computed before the playlist is replaced, so it compares the service against the
				// previous playlist.
				boolean startPlaying = (audioService != null
				    && (audioService.getPlaylist()
				    == null
				    || audioService.getPlaylist().isSamePlaylist(
				            playlist)));
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist restoredPlaylist = Audio112911_PlaylistManager.getCurrentPlaylist();
				if (restoredPlaylist != null) {
					playlist = restoredPlaylist;
					// Stored preference modes win over whatever modes the loaded file carried.
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylistFile();
					if (startPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
					}
					updateSeekBar();
					// If the service is paused on this playlist, the time label starts blinking.
					if(audioService != null
							&& isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.AudioPlaybackState.Paused){
						if(blinker != null) {
							blinker.start();
						}
					}
				}
			} else if (Audio112911_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
				expandPlaylist();
			} else if(Audio112911_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED.equals(action)) {
				boolean startPlaying = (audioService != null
				    && (audioService.getPlaylist()
				    == null
				    || audioService.getPlaylist().isSamePlaylist(
				            playlist)));
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist restoredPlaylist = Audio112911_PlaylistManager.getCurrentPlaylist();
				if (restoredPlaylist != null) {
					playlist = restoredPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (startPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
					}
				}
				hideRefreshProgress();
			} else if(Audio112911_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED.equals(action)) {
			} else if(Audio112911_PlaylistManager.BROADCAST_ACTION_ERROR.equals(action)) {
				// The status is an enum name; valueOf throws on any unknown name.
				String statusMessage = intent.getStringExtra(
				    Audio112911_PlaylistManager.EXTRA_PLAYLIST_STATUS);
				if(statusMessage != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
					switch(status){
						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.pritetix.aghanirrailjazs.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.pritetix.aghanirrailjazs.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	/**
	 * Every broadcast is ignored unless the service holds this playlist. State changes update
	 * buttons, blinking and the seek bar, then redraw the list; position and title broadcasts
	 * update their views, and errors replace the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.pritetix.aghanirrailjazs.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.pritetix.aghanirrailjazs.extra.STATE");
					intent.getIntExtra(PLAYER_TYPE, 0);
					// The state extra is an AudioPlaybackState name; valueOf throws on null or an
					// unknown name.
					switch (AudioService.AudioPlaybackState.valueOf(state)) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null
						    && blinkingText != null) {
							blinker.stop();
							blinkingText.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					// updateSeekBar restarts the once-a-second position loop when playback begins.
					case Playing: {
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null
						    && blinkingText != null) {
							blinker.stop();
							blinkingText.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}
					// Stopping resets bar and time, and blanks the title unless it is already the
					// no_track placeholder.
					case Stopped: {
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null
						    && blinkingText != null) {
							blinker.stop();
							blinkingText.setVisibility(View.VISIBLE);
						}
						if (statusText != null
						    && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					default: {
						break;
					}
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.pritetix.aghanirrailjazs.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra(
							"com.pritetix.aghanirrailjazs.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(
							TimeFormatter.format(seekPosition));
					}
				} else if ("com.pritetix.aghanirrailjazs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.pritetix.aghanirrailjazs.extra.NOW_PLAYING_TEXT");
					// An empty text shows the no_track placeholder; a real text arriving while
					// stopped, over a real title, is blanked instead.
					if (nowPlayingText == null
					    || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null
					    && audioService.getState()
					    == AudioService.AudioPlaybackState.Stopped
					    && statusText != null
					    && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.pritetix.aghanirrailjazs.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.pritetix.aghanirrailjazs.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.pritetix.aghanirrailjazs.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Background pass over the playlist that reconciles cache entries with files on disk and with
	 * the service's playback state, returning whether any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio112911 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean playlistChanged = false;
			if (activity.playlist != null
					&& activity.audioCacheService != null) {
				// Network state is sampled once per pass.
				boolean canStream = NetworkChecker.canStream();
				boolean canDownload = NetworkChecker.isConnected();
				if (activity.audioService != null) {
					boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(
							activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in so no
					// row counts as current.
					AudioItem currentItem = (isPlayingThisPlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty());
					int trackCount = activity.playlist.size();
					// The loop checks isCancelled each row, so a cancel from onStop ends it early.
					for (int ii = 0;
							(ii < trackCount
									&& !isCancelled());
							++ii) {
						AudioItem item = activity.playlist.getItem(ii);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameTrack(currentItem);
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									// The file check requires canStream, so while streaming is not
									// allowed every cached entry is marked not cached.
									boolean fileExists = (canStream
											&& activity.audioCacheService != null
											&& uri != null
											&& uri.length() > 0
											&& new File(activity.audioCacheService
													    .getFilePath(uri))
											    .exists());
									if (!fileExists) {
										activity.audioCacheService.setCached(uri, false);
										playlistChanged = true;
									}
								}
								CacheItem.CacheItemState oldStatus = cacheItem.state;
								// Queued items start downloading when connected; PLAYING or
								// STREAMING entries that are no longer the current track become
								// STOPPED.
								if (canDownload
										&& oldStatus == CacheItem.CacheItemState.QUEUED) {
									if (item.isDownloadable()
											&& !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else if (oldStatus == CacheItem.CacheItemState.PLAYING
										|| oldStatus == CacheItem.CacheItemState.STREAMING) {
									if (!isPlayingThisPlaylist
											|| !isCurrentTrack) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
										playlistChanged = true;
									}
								}
							}
							// The current track's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isPlayingThisPlaylist
									&& isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri,
												CacheItem.CacheItemState.STREAMING);
										playlistChanged = true;
									} else {
										activity.audioCacheService.setStatus(uri,
												CacheItem.CacheItemState.PLAYING);
										playlistChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri,
											CacheItem.CacheItemState.PAUSED);
									playlistChanged = true;
								}
							}
						}
					}
				} else {
					int trackCount = activity.playlist.size();
					for (int ii = 0;
							(ii < trackCount
									&& !isCancelled());
							++ii) {
						AudioItem item = activity.playlist.getItem(ii);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									boolean fileExists =
											(canStream
													&& activity.audioCacheService != null
													&& uri != null
													&& uri.length() > 0
													&& new File(activity.audioCacheService
													           .getFilePath(uri))
											             .exists());
									if (!fileExists) {
										activity.audioCacheService.setCached(uri, false);
										playlistChanged = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			return new Boolean(playlistChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The list redraws only when the pass finished without cancellation and changed something.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean playlistChanged = (Boolean) result;
			if (!isCancelled()
					&& playlistChanged.booleanValue()
					&& activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * On connection the service is taken from the binder's reference and the seek bar refreshed.
	 * An empty service playlist receives this one; the same playlist makes the activity adopt the
	 * service's instance so both share one object.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if(audioService.getState() == AudioService.AudioPlaybackState.Paused){
				if(blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null
							|| servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
						audioService.setAutoPlay(false);
					} else {
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startOffset = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (playlistAdapter != null) {
								playlistAdapter.setPlaylist(servicePlaylist);
							}
						}
					}
					// A pending restore starts row 0 once the service is available.
					if (pendingRestore) {
						playTrackAt(0);
						pendingRestore = false;
					}
				}
			}
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIcon(shuffleMode);
			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIcon(repeatMode);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * When connected, keeps the cache service and asks it for the playlist cache file; a
	 * disconnect drops any pending cache request.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.requestFile(PLAYLIST_CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingCacheRequest = null;
		}
	};

	/**
	 * Runs once a second while playing, copying the service position to the bar and time label and
	 * rescheduling itself; it stops when playback stops or the bar has been cleared.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar == null) {
				} else {
					int position = audioService.getCurrentPosition();
					// A position of -1 shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(
							TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

}
