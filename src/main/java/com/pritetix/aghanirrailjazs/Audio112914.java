/*
 * Drives an audio playlist screen: it gets a playlist, shows it in a RecyclerView, and sends play,
 * pause, stop, skip and rewind requests to a bound AudioService as startService intents. onStart
 * binds the service and registers three broadcast receivers, and onStop unbinds and unregisters
 * each of them. In between, AudioServiceReceiver and PlaylistManagerReceiver callbacks keep the
 * seek bar, the play/pause buttons and the title line in step with the service. Shuffle and repeat
 * choices are kept in one SharedPreferences file and copied onto both the local playlist and the
 * service's playlist. Context-menu actions set a track as ringtone, notification or alarm sound
 * after a chain of write-settings and storage permission steps, share it, or open a track-info
 * dialog that background tasks fill.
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
import android.text.TextUtils;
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
 * Acts as click listener for its own control buttons, and as row-tap and row-context-menu listener
 * for the PlaylistAdapter that refreshPlaylistView creates with this activity passed in for both
 * roles.
 */
public class Audio112914
extends AndromoActivity
implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ItemContextMenuListener {
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Replaced by applyToolbarColors, which onCreate calls before any control is tinted; iconColor
	 * starts equal to the accent and may then become the toolbar theme's icon tint for it.
	 */
	private int accentColor = -536870913;
	private int iconColor = -536870913;

	/**
	 * Set only by cacheConnection; each use in this file checks it for null and, where a fallback
	 * exists, sends an intent to AudioCacheService instead.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Index into TrackLabels, set in onCreate when still -1 and used to pick the default label for
	 * shared text.
	 */
	int themeId = -1;

	private CacheRequest pendingCacheRequest;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted by
	 * showTrackInfo and onPrepareDialog run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

	/**
	 * Text for the track-info dialog: written by showTrackInfo or the track-info helpers, read by
	 * onPrepareDialog, and saved in onSaveInstanceState so the dialog can be refilled after
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	View trackInfoView;
	/**
	 * Track whose info is being fetched: set before the waiting dialog opens, read by
	 * onPrepareDialog, cleared when the fetch ends or is cancelled, and saved as a parcelable
	 * across recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Compared by isNewStatusUri; volatile so that a write made on another thread is visible to
	 * the UI thread that reads it.
	 */
	volatile String lastBadStatusUri;
	TrackInfoTask infoTask;
	/**
	 * Last text given to setTrackTitle, saved and restored across recreation, and compared with
	 * the no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;

	private MenuItem refreshItem;
	/**
	 * Set by showRefreshProgress when the refresh menu item does not exist yet;
	 * onCreateOptionsMenu then shows the spinner once it finds the item.
	 */
	private boolean progressRequested;
	/**
	 * Keeps the refresh entry in the options menu; onCreate sets it only for expandable playlists.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private int lastRotation = -1;
	/**
	 * When true, the next service connection or refreshPlaylistView starts track 0 and clears it
	 * again.
	 */
	private boolean pendingRefresh;
	private boolean retainingInstance;
	private Playlist playlist;

	/**
	 * serviceBound is true only from onServiceConnected until a disconnect or onStop;
	 * bindRequested stops onStart from binding a second time while the first bind is still
	 * pending.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * One preferences file holds the shuffle and repeat mode names; the list scroll position goes
	 * to the activity's own getPreferences file instead.
	 */
	private static final String SHARED_PREFS_NAME = "com.pritetix.aghanirrailjazs.AudioActivity";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Carry the chosen action and track across the permission dialog and the Settings screen,
	 * whose callbacks return only a request code; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Codes 1 to 3 double as permission request codes and pick the RingtoneManager type; 50 marks
	 * the return from the write-settings screen.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Gate the context-menu and options-menu entries; all start true, so each entry is offered,
	 * with the ringtone entry also needing a phone radio.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private int toolbarColor;

	/**
	 * Flips on every blinker tick and decides whether the next tick shows or hides the
	 * current-time label.
	 */
	private boolean blinkVisible = false;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;

	/**
	 * Dialog ids used with showDialog and removeDialog.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int WAITING_TRACK_INFO_DIALOG = 3;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheTask;

	private ServiceConnection playerConnection = new ServiceConnection(){

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to ServiceBinder and the service read from its serviceRef; the
			// code below assumes that yields a non-null AudioService.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			// A service that is already paused restarts the blinking current time, as a Paused
			// broadcast would.
			if (audioService.getState() == AudioService.AudioPlaybackState.Paused &&
				blinkHelper != null) {
				blinkHelper.start();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// The service has nothing loaded, so it takes this list. The start offset and
				// auto-play flag are reset so the service does not carry on an earlier request.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startOffset = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// When the service already holds the same playlist, the activity adopts the
					// service's instance, so both share one current index and order, and the
					// adapter is pointed at it.
					playlist = servicePlaylist;
					audioService.startOffset = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Honoured once the service is available, then cleared so track 0 is started at
				// most once per request.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}

			// The indicators read the saved preferences, not the service, so they show the stored
			// choice.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its last reference, and most methods here
		// test audioService rather than serviceBound.
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Stores the AudioCacheService and asks it for the cache data file on connect; a disconnect
	 * clears the bound flag and the pending cache request.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection(){

		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			cacheService.requestFile("Audio112914_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingCacheRequest = null;
		}
	};

	/**
	 * Each tick shows or hides the current-time label; the blinker is started while paused and
	 * stopped on Stopped, Playing and Preparing, where the label is forced visible again.
	 */
	private Blinker blinkHelper = new Blinker(new Runnable(){
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = (!blinkVisible);
			}
		}
	});

	/**
	 * Builds the share text: the title, then album, artist and year that are present, joined by a
	 * comma and a space inside parentheses, then the uri for web links. Example: title Song, empty
	 * album, artist Band, year 1999 gives Song (Band, 1999). With no title only the uri is used,
	 * and a null item gives an empty label.
	 */
	private String getNowPlayingLabel(AudioItem item)
	{
		String result = "";

		String trackName = "";
		String albumName = "";
		String artistName = "";
		String albumYear = "";
		boolean valid = false;
		boolean hasAlbum = false;
		boolean hasArtist = false;
		boolean hasYear = false;

		if (item != null) {
			trackName = item.title;

			// No title: the raw uri becomes the label and album, artist, year and the web-link
			// suffix are all skipped.
			if ((trackName == null) || (trackName.length() <= 0))
			{
				String audioUrlName = item.uri;

				if ((audioUrlName != null) && (audioUrlName.length() > 0)) {
					result = item.uri;
				}
			}
			else {
				valid = true;
				result = trackName;

				albumName = item.album;
				artistName = item.artist;
				albumYear = item.year;
				hasAlbum = !TextUtils.isEmpty(albumName);
				hasArtist = !TextUtils.isEmpty(artistName);
				hasYear = !TextUtils.isEmpty(albumYear);

				// At least one extra field is present, so the parentheses are opened; the first
				// present field gets no leading comma.
				if ((hasAlbum) || (hasArtist) || (hasYear)) {
					result = result + " (";

					if (hasAlbum) {
						result = result + albumName;

						if (hasArtist) {
							result = result + ", " + artistName;
						}

						if (hasYear) {
							result = result + ", " + albumYear;
						}

					}
					else if (hasArtist) {
						result = result + artistName;

						if (hasYear) {
							result = result + ", " + albumYear;
						}
					}
					else if (hasYear) {
						result = result + albumYear;
					}

					result = result + ")";
				}

				// Web links get a space and then their uri after the label, e.g. Song (Band)
				// followed by the link.
				if (item.isWebLink()) {
					if (valid) {
						result = result + " ";
					}

					result = result + item.uri;
				}
			}
		}

		// Every path goes through the listening_to format, including the empty label from a null
		// item or one with neither title nor uri.
		result = getString(R.string.listening_to, result);

		return result;
	}

	/**
	 * Storage step of the set-sound flow: stores the request, then either asks for
	 * WRITE_EXTERNAL_STORAGE, through a rationale dialog when the system says one should be shown,
	 * or calls setRingtone at once if already granted. The request code is reused as the
	 * permission request code, so onRequestPermissionsResult can map it back to a RingtoneManager
	 * type.
	 */
	private void requestWriteStorageAndSet(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
			PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								// Any other button drops the pending request.
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the stored pendingRequestCode, which still equals this
									// call's requestCode unless it was reset in between.
									ActivityCompat.requestPermissions(Audio112914.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
									break;
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
								}
							}
						}
						, 
						new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
					requestCode);
			}

		} else {
			// A code other than 1 to 3 sets nothing here but still clears the pending fields.
			switch (requestCode) {
			case REQUEST_CODE_SET_RINGTONE:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_SET_NOTIFICATION_SOUND:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_SET_ALARM_SOUND:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			// Cleared after a direct set so a later permission or Settings callback cannot act on
			// this track again.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Write-settings step, used when Settings.System.canWrite is false: after OK it opens the
	 * system screen for this app's write-settings access, and onActivityResult with code 50
	 * rechecks access and goes on to requestWriteStorageAndSet. Cancel, the negative button and
	 * dismissing the dialog all clear the pending request.
	 */
	private void requestWriteSettingsAndSet(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package: uri tells the Settings screen which app's access to
							// show.
							intent.setData(Uri.parse("package:com.pritetix.aghanirrailjazs"));
							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
							break;
						}
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				}
				, 
				new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Asks Audio112914_PlaylistManager, as a started service, to load the saved JSON playlist,
	 * passing the max age in milliseconds as an extra; the outcome arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast for PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeJsonMillisecs)
	{
		Intent intent = new Intent(
			"com.pritetix.aghanirrailjazs.Audio112914.PlaylistManager.action.LOAD", 
			null, this, Audio112914_PlaylistManager.class);
		intent.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.FILENAME", "Audio112914_playlist.json");

		intent.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeJsonMillisecs);
		startService(intent);
	}

	/**
	 * Takes a fetch result or TrackEntry.empty(), clears the fetch state at once, then on the
	 * handler's thread closes the waiting dialog, fills the title and station text and opens the
	 * info dialog. Artist, album and year are always blanked here, so onPrepareDialog hides those
	 * sections.
	 */
	void showTrackInfo(final AudioItem item, final TrackEntry result)
	{
		infoTask = null;
		pendingItem = null;

		if (handler != null)
			handler.post(new Runnable(){
				public final void run() {
					removeDialog(WAITING_TRACK_INFO_DIALOG);

					// The == test compares references, so only null or the very object returned by
					// this TrackEntry.empty() call skips the station text.
					if ((result == null) || (result == TrackEntry.empty()))
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						String lineSeparator = System.getProperty("line.separator");

						if (result.getSongTitle().length() > 0)
						{
							// A non-empty song title goes under the item title after two line
							// breaks, with a blank line between them.
							trackInfoTitle = (item.title + lineSeparator + lineSeparator + result.getSongTitle());
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// An online value of 0 shows as offline, and any other value as online.
						String stationStatus = 
							(result.online == 0 ? 
							getString(R.string.metadata_status_offline) : 
								getString(R.string.metadata_status_online));

						// Five lines built from string resources: status, current and unique
						// listeners, peak listeners, max listeners and bitrate, each separated by
						// the platform line separator.
						trackInfoShoutcast = 
							(stationStatus + lineSeparator + 
							getString(R.string.metadata_current_listeners, 
							Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
							+ lineSeparator + getString(R.string.metadata_peak_listeners, 
							Integer.valueOf(result.peakListeners)) + lineSeparator + 
							getString(R.string.metadata_max_listeners, 
							Integer.valueOf(result.maxListeners)) + lineSeparator + getString(R.string.metadata_bitrate, 
							Integer.valueOf(result.bitrate)));
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(TRACK_INFO_DIALOG);

					isNewStatusUri(item.uri);
				}		
			});
	}

	/**
	 * SHUFFLE only retints the current drawable with accentColor; the other modes reset the
	 * shuffle drawable and use iconColor. A layout without the shuffle view returns quietly.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleImageView = findViewById(R.id.indicator_shuffle);

		if (shuffleImageView == null) {
			return;
		}

		switch (mode)
		{
		case SHUFFLE:
			shuffleImageView.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
			break;
		case SEQUENTIAL:
			shuffleImageView.setImageDrawable(
				getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleImageView.setColorFilter(iconColor,PorterDuff.Mode.SRC_IN);
			break;
		default:
			shuffleImageView.setImageDrawable(
				getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleImageView.setColorFilter(iconColor,PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local list and the service's list, reshuffling where needed, then
	 * updates the icon, saves the mode name and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist svcPlaylist = null;

		if (audioService != null)
		{
			svcPlaylist = audioService.getPlaylist();
		}

		if (svcPlaylist != null)
		{
			svcPlaylist.shuffleMode = mode;

			// The service list is reshuffled only when there is no local list or hasSameOrder
			// reports a different order, so the two lists keep one order where they already match.
			if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (!svcPlaylist.hasSameOrder(playlist))))
			{
				svcPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				// Saved by enum name and read back with valueOf in getShuffleMode, so renaming a
				// ShuffleMode constant would stop saved values from parsing.
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both tinted with
	 * accentColor; OFF and any other mode show the repeat icon in iconColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatImageView = findViewById(R.id.indicator_repeat);

		if (repeatImageView == null) {
			return;
		}

		switch (mode)
		{
		case ONE_TRACK:
			repeatImageView.setImageDrawable(
				getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			repeatImageView.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
			break;
		case ALL_TRACKS:
			repeatImageView.setImageDrawable(
				getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			repeatImageView.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
			break;
		case OFF:
			repeatImageView.setImageDrawable(
				getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatImageView.setColorFilter(iconColor,PorterDuff.Mode.SRC_IN);
			break;
		default:
			repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatImageView.setColorFilter(iconColor,PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Unlike shuffle, the service gets the repeat mode through its own setRepeatMode call rather
	 * than by writing a field on its playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE); the cancel listener handles the dialog being
	 * cancelled, such as by the back key.
	 */
	private void showConfirmDialog(String message, 
		DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener).create()
			.show();
	}

	// True when the cache service has a local file for this uri on disk.
	private boolean cachedFileExists(String uri)
	{
		// A null or empty uri gives false before getFilePath is called.
		return cacheService != null && uri != null && uri.length() > 0
			&& new File(cacheService.getFilePath(uri)).exists();
	}

	// Hands the freshly loaded playlist to the audio service, keeping its current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Without both a service and a new list the service is left untouched.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.sync();

				// The playlist field is compared here, and callers in this file have already set
				// it to newPlaylist. On a mismatch, the new list must be the same playlist as the
				// service's for the current track to be carried over; otherwise the method returns
				// without handing it over.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's index is kept if it still points at the item being played;
					// otherwise the playing item is looked up in the new list with indexOf, then
					// indexOfUri. Example: a service at index 3 playing a track that now sits at 5
					// gives pos 5.
					int pos = servicePlaylist.getCurrentIndex();

					if ((pos == -1) || (!AudioItem.areSame(servicePlaylist.getItem(pos), audioService.getCurrentItem()))) {
						AudioItem audioItem = audioService.getCurrentItem();

						if (audioItem != null) {
							pos = newPlaylist.indexOf(audioItem);

							if (pos == -1) {
								pos = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							pos = -1;
						}
					}

					// If isValidIndex rejects pos, for example -1, the new list keeps its own
					// current index.
					if (newPlaylist.isValidIndex(pos)) {
						newPlaylist.setCurrentIndex(pos);
					}
				}

				// Copies the service's playback state onto the new list, which
				// savePlaylistPosition later stores as playerState.
				newPlaylist.playerState = audioService.getState();
			}

			// Also reached when the service had no playlist at all; startOffset is reset so the
			// service does not start the new list at an old offset.
			audioService.setPlaylist(newPlaylist);
			audioService.startOffset = 0;
		}
	}

	/**
	 * Background pass that reconciles AudioCacheService entries with the playlist: it clears the
	 * cached flag where the file is gone, starts queued downloads when connected, marks the
	 * current track PLAYING, STREAMING or PAUSED, and stops entries left playing. It returns
	 * Boolean true when any entry changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio112914 activity;

		protected final void onCancelled()
		{
		}

		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;

			// Without a playlist and a cache service there is nothing to reconcile; false means no
			// redraw follows.
			if ((playlist == null) || (cacheService == null)) {
				return new Boolean(false);
			}

			// When canStream is false no file is checked on disk, so every entry marked cached is
			// set uncached.
			boolean storageReady = NetworkChecker.canStream();
			boolean downloadAllowed = NetworkChecker.isConnected();
			if (audioService != null)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				AudioItem currentItem;
				// Only when the activity's list is the service's list is the service's item used
				// as current; otherwise isCurrent is tested against AudioItem.empty().
				if (samePlaylist)
				{
					currentItem = audioService.getCurrentItem();
				}
				else
				{
					currentItem = AudioItem.empty();
				}

				int size = playlist.size();

				// isCancelled is checked on every pass so the cancel(true) from onStop ends the
				// loop early.
				for (int i = 0; (i < size) && (!isCancelled()); i++)
				{
					AudioItem listItem = playlist.getItem(i);
					if (listItem != null)
					{
						String url = listItem.uri;
						boolean isCurrent = listItem.isSameTrack(currentItem);

						if (cacheService.contains(url))
						{
							boolean cached = false;
							CacheItem cacheItem = cacheService.getItem(url);
							if (cacheItem.cached)
							{
								if (storageReady)
								{
									cached = cachedFileExists(url);
								}

								if (!cached)
								{
									changed = true;
									cacheService.setCached(url, false);
								}
							}

							CacheItem.CacheItemState cacheItemState = cacheItem.state;
							// Queued downloads start only when connected and only for
							// downloadable, non-live items, with the same false, false flags as
							// the plain download in context group 12.
							if ((downloadAllowed) && (cacheItemState == CacheItem.CacheItemState.QUEUED))
							{
								if ((listItem.isDownloadable()) && 
									(!listItem.type.isLiveStream()))
								{
									cacheService.download(listItem.uri, false, false);
								}
							}
							else if (((cacheItemState == CacheItem.CacheItemState.PLAYING) || 
								(cacheItemState == CacheItem.CacheItemState.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
							{
								// An entry left PLAYING or STREAMING that is no longer the
								// service's current track is set to STOPPED.
								changed = true;
								cacheService.setStatus(url, CacheItem.CacheItemState.STOPPED);
							}
						}

						// The current track's entry is then set from the live service state; a
						// stopped service leaves it as set above.
						if (samePlaylist && isCurrent)
						{
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
								{
									cacheService.setStatus(url, CacheItem.CacheItemState.STREAMING);
								}
								else
								{
									cacheService.setStatus(url, CacheItem.CacheItemState.PLAYING);
								}
								changed = true;
							}
							else if (audioService.isPaused())
							{
								changed = true;
								cacheService.setStatus(url, CacheItem.CacheItemState.PAUSED);
							}
						}
					}
				}

			}
			else
			{
				// Without a service only the cached flags are checked; statuses and downloads are
				// left alone.
				int size = playlist.size();

				for (int i = 0; (i < size) && (!isCancelled()); i++) {
					AudioItem item = playlist.getItem(i);

					if (item != null)
					{
						String url = item.uri;
						if ((cacheService.contains(url)) && 
							(cacheService.getItem(url).cached))
						{
							boolean fileAvailable = false;

							if (storageReady) {
								fileAvailable = cachedFileExists(url);
							}
							if (!fileAvailable)
							{
								changed = true;
								cacheService.setCached(url, false);
							}

						}

					}

				}

			}

			return new Boolean(changed);
		}

		/**
		 * Runs on the UI thread; a cancelled task or a pass that changed nothing does not redraw.
		 */
		protected final void onPostExecute(Object result)
		{
			boolean doRefresh = ((Boolean) result).booleanValue();

			if ((!isCancelled()) && (doRefresh) && (recyclerView != null)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.pritetix.aghanirrailjazs.SetRingtoneService.RINGTONE_SET"
				.equals(action));
			else
				"com.pritetix.aghanirrailjazs.SetRingtoneService.ERROR"
					.equals(action);
		}
	}

	/**
	 * LOADED and EXPANDED adopt the manager's current playlist, reapply the saved shuffle and
	 * repeat modes and hand it to the service; NOT_LOADED falls back to expanding from resources;
	 * an ERROR with status ERROR_EXPANDING stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.pritetix.aghanirrailjazs.Audio112914.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// list shown until now. Example: a service with no list gives true, and the new
				// list is pushed again after syncServicePlaylist.
				boolean needUpdate = (audioService != null) && 
					((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio112914_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					// The manager's list replaces the local one, and the saved modes are written
					// onto it so preferences win over whatever the file held.
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// After a load the list goes straight back to the manager with a SAVE request.
					savePlaylist();

					if (needUpdate) {
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
					}

					updateSeekBar();

					// Restarts the blink when the list now shown is the one the service holds
					// paused.
					if ((audioService != null) && (isCurrentPlaylistPlaying()) && 
						(audioService.getState() == AudioService.AudioPlaybackState.Paused) && 
						(blinkHelper != null)) {
						blinkHelper.start();
					}
				}

			} else if ("com.pritetix.aghanirrailjazs.Audio112914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
			{
				// No saved playlist was loaded, so it is rebuilt by an EXPAND request, which also
				// shows the refresh spinner.
				expandPlaylist();
			}
			else if ("com.pritetix.aghanirrailjazs.Audio112914.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
				boolean needUpdate = (audioService != null) && 
					((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio112914_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (needUpdate) {
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
					}
				}

				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshProgress();
			}
			else if ("com.pritetix.aghanirrailjazs.Audio112914.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action))
			{
			}
			else if ("com.pritetix.aghanirrailjazs.Audio112914.PlaylistManager.broadcast.ERROR"
				.equals(action)) {
				// PlaylistStatus.valueOf throws IllegalArgumentException for a string that is not
				// one of its constant names.
				String statusString = intent.getStringExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.STATUS");

				if (statusString != null)
					switch (PlaylistStatus.valueOf(statusString)) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
			}
		}
	}

	/**
	 * Mirrors service broadcasts into the controls, but returns first unless the service holds
	 * this screen's list, so playback of any other playlist leaves this screen unchanged.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.pritetix.aghanirrailjazs.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.pritetix.aghanirrailjazs.extra.STATE");
				intent.getIntExtra("com.pritetix.aghanirrailjazs.extra.PLAYER_TYPE", 0);

				// The broadcast must carry a STATE extra naming an AudioPlaybackState constant;
				// valueOf throws on anything else, null included.
				AudioService.AudioPlaybackState state = AudioService.AudioPlaybackState.valueOf(stateString);
				switch (state) {
				// Resets the position to 0:00, shows play, stops the blink with the label left
				// visible, and blanks the title unless it reads no_track.
				case Stopped:
					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);

					if ((blinkHelper != null) && (currentTimeView != null)) {
						blinkHelper.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// A null statusText, or one equal to the no_track text, leaves the title as it
					// is.
					if ((statusText != null) && 
						(!statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle("");
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);

					if (blinkHelper != null) {
						blinkHelper.start();
					}

					break;
				case Playing:
					updateSeekBar();

					updatePlayPauseButtons(true);

					if ((blinkHelper != null) && (currentTimeView != null)) {
						blinkHelper.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				// Shows pause during preparation, takes the title from the service and resets
				// progress for the new track.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);
					if ((blinkHelper != null) && (currentTimeView != null)) {
						blinkHelper.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
				}

				// Every state change redraws the rows so they reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.pritetix.aghanirrailjazs.broadcast.POSITION_CHANGED".equals(action)) {
				// Position ticks are dropped while seekBar is null, as after onStop until
				// updateSeekBar finds it again.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.pritetix.aghanirrailjazs.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.pritetix.aghanirrailjazs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.pritetix.aghanirrailjazs.extra.NOW_PLAYING_TEXT");

				// Empty text becomes no_track. Non-empty text is blanked while the service is
				// stopped and the title holds something other than no_track, so a stop does not
				// bring the old title back.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else if ((audioService != null) && 
					(audioService.getState() == AudioService.AudioPlaybackState.Stopped) && 
					(statusText != null) && 
					(!statusText.equals(getString(R.string.no_track)))) {
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.pritetix.aghanirrailjazs.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.pritetix.aghanirrailjazs.broadcast.ERROR".equals(action)) {
				// The service's error message replaces the title and is kept in statusText.
				String errorMessage = intent.getStringExtra("com.pritetix.aghanirrailjazs.extra.ERROR_MESSAGE");

				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Return from the write-settings screen: if access is now granted it goes on to the storage
	 * step for the stored track, else it drops the request. The result code is not read because
	 * canWriteSettings is checked directly.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					requestWriteStorageAndSet(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	public void onClick(View view)
	{
		if (view == null) {
			return;
		}

		int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null)
			{
				// Play always hands the local list to the service, replacing whatever it held, and
				// starts at the list's current index, or 0 with no list.
				audioService.setPlaylist(playlist);
				audioService.startOffset = 0;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				playIntent.putExtra("com.pritetix.aghanirrailjazs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.pritetix.aghanirrailjazs.extra.PLAYER_TYPE", 0);
				startService(playIntent);
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} 
		else if (id == R.id.next) {
			// Skip goes through the service only when it holds this list; otherwise only the local
			// current index moves and the rows are redrawn, with no playback started.
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			}
		}
		else if (id == R.id.prev) {
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			}
		} 
		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
			Playlist.ShuffleMode mode = getShuffleMode();

			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
					getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
					getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
			Playlist.RepeatMode mode = getRepeatMode();

			switch (mode) {
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, 
					getString(R.string.repeat_is_off));
				break;
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
					getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
					getString(R.string.repeating_all_songs));
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrack(position);
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Menu item ids carry the row position and group ids carry the action (1 ringtone, 2
		// notification, 3 alarm, 4 share, 6 info), which onContextItemSelected reads back.
		if ((playlist == null) || (!playlist.isValidIndex(position))) {
			return;
		}

		AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			// The info entry is added only for a non-null item; a null item gets the generic
			// header instead.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtone is offered only when hasPhoneService finds a phone type other than none.
		if ((ringtoneEnabled) && (hasPhoneService())) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(2, position, 0,
				R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(3, position, 0,
				R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position stored when the menu was built; -1 is left to the
		// superclass.
		int position = item.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		case 1:
			// Each sound action starts at the write-settings step unless access is already there,
			// and then continues with the storage step.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestWriteStorageAndSet(REQUEST_CODE_SET_RINGTONE, position);
				} else {
					requestWriteSettingsAndSet(REQUEST_CODE_SET_RINGTONE, position);
				}
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestWriteStorageAndSet(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
				} else {
					requestWriteSettingsAndSet(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
				}
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestWriteStorageAndSet(REQUEST_CODE_SET_ALARM_SOUND, position);
				} else {
					requestWriteSettingsAndSet(REQUEST_CODE_SET_ALARM_SOUND, position);
				}
			}
			break;
		case 4:
			if (shareEnabled) {
				Intent shareIntent = null;

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						String shareText = getNowPlayingLabel(audioItem);

						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, themeId));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);

				if (audioItem != null) {
					audioItem.type.isLiveStream();
					// Stores the item and opens the waiting dialog; onPrepareDialog starts the
					// actual fetch for it.
					pendingItem = audioItem;
					showDialog(WAITING_TRACK_INFO_DIALOG);
				}
			}
			break;
		case 11:
			// Groups 11 and 12 download a downloadable, non-live track, with autoplay on for 11
			// and off for 12, through the bound cache service or, when it is not bound, by a
			// DOWNLOAD intent to AudioCacheService.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);

				if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
					if (cacheService != null) {
						cacheService.download(audioItem.uri, false, true);
					} else {
						Intent intent = new Intent("com.pritetix.aghanirrailjazs.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.pritetix.aghanirrailjazs.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.pritetix.aghanirrailjazs.extra.AUTOPLAY", true);
						startService(intent);
					}
				}
			}
			break;
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);

				if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
					if (cacheService != null) {
						cacheService.download(audioItem.uri, false, false);
					} else {
						Intent intent = new Intent("com.pritetix.aghanirrailjazs.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.pritetix.aghanirrailjazs.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.pritetix.aghanirrailjazs.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case 13:
			// Cancelling needs the bound cache service; without it the choice does nothing.
			if ((playlist != null) && (cacheService != null)) {
				AudioItem audioItem = playlist.getItem(position);

				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:
			// Groups 14 and 15 both start playback of the row.
			playTrack(position);
			break;
		case 15:
			playTrack(position);
			break;
		case 16:
			// Pause and stop act only when the row is the current track of the list the service
			// holds.
			if ((audioService != null) && (playlist != null) && 
				(playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
				audioService.startOffset = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case 17:
			if ((audioService != null) && (playlist != null) && 
				(playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
				audioService.startOffset = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case 18:
			// Restarts from zero: seeks the service when this row is current in its list and
			// resets the cache's stored progress for the uri; rows are redrawn only when something
			// was reset.
			if ((audioService != null) && (playlist != null)) {
				boolean changed;

				if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
					audioService.startOffset = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);

					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(position), 0);
					changed = true;
				} else {
					changed = false;
				}

				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			// Deletes the cached file, directly or by a DELETE intent when the cache service is
			// not bound.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);

				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(audioItem.uri);
					} else {
						Intent intent = new Intent("com.pritetix.aghanirrailjazs.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.pritetix.aghanirrailjazs.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		// Every handled group consumes the event, even when its checks made it do nothing.
		return true;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		// Builds the controls and list, restores dialog and title state, then either asks the
		// manager to load an expandable list or builds a fixed list straight from array resources.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio112914_activity_title);

		// The controls layout is inflated into the ViewStub; NO_ID keeps the inflated root's own
		// id.
		ViewStub controls = findViewById(R.id.music_controls);

		if (controls != null)
		{
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(View.NO_ID);
			View controlsView = controls.inflate();

			if (controlsView == null) {
				controls.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = findViewById(R.id.play);

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);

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

		// The layout must contain R.id.recycler; a missing view would throw on the next line.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1)
			themeId = TrackLabels.getDefaultIndex(this);
		boolean hasSavedInfo;
		boolean gettingInfo;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadStatusUri = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			// A saved pendingItem means a fetch was under way; hasSavedInfo is true when that or
			// an open info dialog was saved.
			gettingInfo = pendingItem != null;
			hasSavedInfo = gettingInfo ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			hasSavedInfo = false;
		}

		pendingRefresh = false;

		// While the manager is already loading or expanding, this screen waits for its broadcast
		// instead of starting another request.
		if (!Audio112914_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio112914_track_types,
				R.array.Audio112914_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				gettingInfo = (showingTrackInfo) || (hasSavedInfo);

				// Max age 0 when info state was restored, otherwise 86400000 ms, which is 24
				// hours.
				loadPlaylist(gettingInfo ? 0L : 86400000L);
			} else {
				// A non-expandable list is built from parallel resource arrays of files, titles,
				// descriptions and types, with the saved modes, and shown at once without the
				// manager.
				Playlist.PlaylistBuilder builder =
					new Playlist.PlaylistBuilder(this);

				builder.path = "Audio112914/playlist_565267_550641_112914";

				builder = builder.fromResources(this, R.array.Audio112914_track_files, R.array.Audio112914_track_titles,
					R.array.Audio112914_track_descriptions, R.array.Audio112914_track_types);

				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();

				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null)
			{
				// On a fresh start while the manager is busy, the refresh action follows
				// expandability; after recreation the restored flags are kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio112914_track_types, 
					R.array.Audio112914_track_files);

				this.needRefreshAction = playlistExpandable;
			}

			// showRefreshProgress only marks the request if the menu is not built yet.
			if (Audio112914_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// The volume keys change media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyToolbarColors take the accent from the toolbar theme.
		applyToolbarColors(-1);
	}

	protected Dialog onCreateDialog(int id)
	{
		// Each dialog is created once and reused by showDialog, while onPrepareDialog refills it
		// on every show; the waiting dialog is removed rather than dismissed, so the next request
		// re-creates and re-prepares it.
		switch (id)
		{
		case WAITING_TRACK_INFO_DIALOG:
			ProgressDialog waitingDialog = new ProgressDialog(this);

			waitingDialog.setMessage(getString(R.string.getting_track_info));
			waitingDialog.setIndeterminate(true);
			waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public final void onCancel(DialogInterface dialog){
					// Cancelling the wait cancels the fetch and forgets the item; with no task
					// running the fields are left as they are.
					if (infoTask != null)
					{
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;

						removeDialog(WAITING_TRACK_INFO_DIALOG);
					}
				}
			});
			return waitingDialog;
		case TRACK_INFO_DIALOG:
			// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
			// fields and scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			return new AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
					public final void onClick(DialogInterface dialog, int which){
						// Closing the dialog either way clears the flag, so onPrepareDialog and
						// onSaveInstanceState stop treating it as open.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener(){
					public final void onCancel(DialogInterface dialog){
						showingTrackInfo = false;
					}
				})
				.create();
		}

		return super.onCreateDialog(id);
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefreshAction; its reference lets
		// showRefreshProgress and hideRefreshProgress swap the spinner view in and out.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (progressRequested)
				showRefreshProgress();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	protected void onDestroy()
	{
		// Cancels an info fetch still running and drops the service reference; unbinding is left
		// to onStop.
		super.onDestroy();

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;

		audioService = null;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean selected = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			selected = true;
			break;
		case R.id.share:
			// Share text prefers the service's now-playing text plus a web link's uri, then the
			// local current item's label, then a default label for themeId.
			String shareText = "";

			if ((audioService != null) && (audioService.isPrepared())) {
				String trackTitle = audioService.getNowPlayingText();

				if ((trackTitle != null) && (trackTitle.length() > 0) && 
					(!trackTitle.equals(getString(R.string.no_track))))
				{
					shareText = getString(R.string.listening_to, trackTitle);
				}

				AudioItem audioItem = audioService.getCurrentItem();

				if ((audioItem != null) && (audioItem.isWebLink()))
				{
					if (shareText.length() > 0) {
						shareText = shareText + " ";
					}
					shareText = shareText + audioItem.uri;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
			{
				shareText = getNowPlayingLabel(playlist.getCurrentItem());
			}

			if (shareText.length() == 0)
			{
				shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, themeId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			selected = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				selected = true;
			}

			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				selected = true;
			}

			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
				.show();
			selected = true;

			break;
		case R.id.refresh:
			// Saves the scroll position first so refreshPlaylistView can scroll the rebuilt list
			// back to it.
			savePlaylistPosition();
			expandPlaylist();
			selected = true;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				selected = true;
			}
		}

		if (selected) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	protected void onPause()
	{
		// Saves the scroll position and current track each time the screen leaves the foreground.
		super.onPause();

		savePlaylistPosition();

		this.retainingInstance = false;
	}

	protected void onPrepareDialog(int id,Dialog dialog)
	{
		// Fills the info dialog from the trackInfo fields, hiding each section whose text is
		// empty; for the waiting dialog it starts the fetch that suits the item: stream status for
		// live streams, asset metadata for assets, remote metadata otherwise.
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case TRACK_INFO_DIALOG:
			// Skipped when no info is to be shown or onCreateDialog has not created the view.
			if ((!showingTrackInfo) || (trackInfoView == null)) {
				return;
			}

			TextView titleView = trackInfoView.findViewById(R.id.title_text);

			if (titleView != null) {
				if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					titleView.setText(trackInfoTitle);
				else {
					titleView.setText(getString(R.string.track_has_no_title));
				}

			}

			// Each optional section is a heading, a divider line and a text view, shown or hidden
			// together.
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View divider = trackInfoView.findViewById(R.id.artist_line);
			TextView tvArtist = trackInfoView.findViewById(R.id.artist_text);

			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}

				if (tvArtist != null) {
					tvArtist.setText(trackInfoArtist);
					tvArtist.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (divider != null) {
					divider.setVisibility(View.GONE);
				}

				if (tvArtist != null) {
					tvArtist.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			divider = trackInfoView.findViewById(R.id.album_line);

			TextView tvAlbum = trackInfoView.findViewById(R.id.album_text);

			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}

				if (tvAlbum != null) {
					tvAlbum.setText(trackInfoAlbum);
					tvAlbum.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (divider != null) {
					divider.setVisibility(View.GONE);
				}

				if (tvAlbum != null) {
					tvAlbum.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			divider = trackInfoView.findViewById(R.id.year_line);

			TextView tvYear = trackInfoView.findViewById(R.id.year_text);

			if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}

				if (tvYear != null) {
					tvYear.setText(trackInfoYear);
					tvYear.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (divider != null) {
					divider.setVisibility(View.GONE);
				}

				if (tvYear != null) {
					tvYear.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			divider = trackInfoView.findViewById(R.id.shoutcast_line);

			TextView tvShoutcast = trackInfoView.findViewById(R.id.shoutcast_text);

			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}

				if (tvShoutcast != null) {
					tvShoutcast.setText(trackInfoShoutcast);
					tvShoutcast.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (divider != null) {
					divider.setVisibility(View.GONE);
				}

				if (tvShoutcast != null) {
					tvShoutcast.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			divider = trackInfoView.findViewById(R.id.description_line);

			TextView tvDescription = trackInfoView.findViewById(R.id.description_text);

			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}

				if (tvDescription != null) {
					tvDescription.setText(trackInfoDescription);
					tvDescription.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after layout, restoring the offset saved in
					// onSaveInstanceState, or 0 for fresh info.
					final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);

					if (scroller != null)
						scroller.post(new Runnable(){
							public final void run(){
								scroller.scrollTo(0, trackInfoScrollY);
							}
						});
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (divider != null) {
					divider.setVisibility(View.GONE);
				}

				if (tvDescription != null)
					tvDescription.setVisibility(View.GONE);
			}
			break;
		case WAITING_TRACK_INFO_DIALOG:

			final AudioItem item = pendingItem;

			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream is queried only when its uri differs from lastBadStatusUri.
					// Otherwise the title is shown at once with an empty result.
					if (isNewStatusUri(item.uri)) {
						pendingItem = item;

						StreamTrackInfoTask streamTask = new StreamTrackInfoTask(new Audio112914_TrackInfoDownloadListener(this, item));
						infoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfo(item, TrackEntry.empty());
					}
				} else {
					pendingItem = item;

					final TrackInfoListener listener = new Audio112914_TrackMetadataListener(this, item);
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						infoTask = assetTask;
						try {
							// Asset paths are relative to the playlist folder when one is set, so
							// folder a and uri b.mp3 open a/b.mp3.
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if ((folder != null) && (!"".equals(folder))) {
								path = folder + "/" + path;
							}

							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and a
							// runnable built for the item is posted to the handler.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;

							if (this.handler != null)
								this.handler.post(new Audio112914_ShowTrackInfoRunnable(this, item));
						}
					}
					else {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
						infoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}
				}
			}
			else if (this.handler != null) {
				// With no item to fetch, the failure runnable is posted instead.
				this.handler.post(new Audio112914_ShowTrackInfoFailedRunnable(this));
			}
			break;
		}
	}

	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Each time the menu opens, the submenu entries matching the saved shuffle and repeat
		// modes are checked.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();

			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				int itemId;

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}

				MenuItem item = subMenu.findItem(itemId);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();

			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int itemId = R.id.repeat_mode_off;

				switch (repeatMode) {
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
				}

				MenuItem item = subMenu.findItem(itemId);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The track comes from pendingTrackIndex because this callback carries no track. Both pending
	 * fields are cleared whatever the code.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
		case REQUEST_CODE_SET_RINGTONE:
			// An empty or denied result drops the request without any message.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}

			break;
		case REQUEST_CODE_SET_NOTIFICATION_SOUND:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}

			break;
		case REQUEST_CODE_SET_ALARM_SOUND:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}

			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists act on the manager's stored status: EXPANDED starts a new expand
		// and SAVED reloads the file with a 24-hour max age; other statuses do nothing.
		if (playlistExpandable) {
			AdBannerHelper.refresh();
			PlaylistStatus status = Audio112914_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void onResume()
	{
		super.onResume();
	}

	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadStatusUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The offset is read from the open dialog only; otherwise none is saved and onCreate
		// restores 0.
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();

				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);

		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressRequested);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds AudioService once per start; bindRequested stops a second bind before
		// onServiceConnected arrives.
		if ((!serviceBound) && (!bindRequested))
		{
			bindRequested = true;

			Intent startIntent = new Intent("com.pritetix.aghanirrailjazs.audio.action.START", 
				null,this,AudioService.class);

			startIntent.putExtra("com.pritetix.aghanirrailjazs.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, matching onStop, which
		// unregisters each one and sets its field back to null.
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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pritetix.aghanirrailjazs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pritetix.aghanirrailjazs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.pritetix.aghanirrailjazs.Audio112914.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pritetix.aghanirrailjazs.Audio112914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pritetix.aghanirrailjazs.Audio112914.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pritetix.aghanirrailjazs.Audio112914.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pritetix.aghanirrailjazs.Audio112914.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the controls from any service reference; with none, the seek bar is just
		// disabled.
		updateSeekBar();
	}

	protected void onStop()
	{
		super.onStop();

		// Saves an expandable list unless the manager is already saving or expanding it.
		if ((playlistExpandable) && 
			(!Audio112914_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds even when the connection never arrived, since bindService was already called.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views are looked up again by setTrackTitle and updateSeekBar after a restart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected void onToolbarSwatchReady(int vibrantColor,int themeColor)
	{
		// A vibrantColor of -1 leaves the controls background as it is; a themeColor of -1 makes
		// applyToolbarColors use the toolbar theme.
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(themeColor);
	}

	protected void onUserLeaveHint()
	{
	}

	private void applyToolbarColors(int color)
	{
		// With color -1 the accent becomes the toolbar theme's text color, or stays unchanged if
		// there is no toolbar theme; any other color is used as given.
		if (color == -1) {
			int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

			if (toolbarThemeId != 0)
			{
				Context themeContext = ThemeUtils.getThemeColors(this, toolbarThemeId);
				accentColor = ThemeUtils.getTextColor(themeContext);
			}
		} else {
			accentColor = color;
		}

		iconColor = accentColor;

		// iconColor becomes the theme's icon tint for the accent, or the accent itself when no
		// toolbar theme is set; only the shuffle and repeat indicators use it.
		int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

		if (toolbarThemeId != 0)
		{
			Context themeContext = ThemeUtils.getThemeColors(this, toolbarThemeId);
			iconColor = ThemeUtils.getIconTint(themeContext, accentColor);
		}

		ImageView imageView = findViewById(R.id.play);

		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.pause);

		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);

		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = findViewById(R.id.time_current);

		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		ImageView mediaView = findViewById(R.id.prev);

		if (mediaView != null) {
			mediaView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		mediaView = findViewById(R.id.next);

		if (mediaView != null) {
			mediaView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		mediaView = findViewById(R.id.indicator_shuffle);

		if (mediaView != null) {
			mediaView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		mediaView = findViewById(R.id.indicator_repeat);

		if (mediaView != null) {
			mediaView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);

		if (textView != null)
			textView.setTextColor(accentColor);
	}

	private boolean canWriteSettings()
	{
		boolean result = true;

		// Before Android M, API 23, write-settings access needs no runtime grant, so true is
		// returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	private boolean hasPhoneService()
	{
		boolean result = true;

		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// With no TelephonyManager at all, the device is treated as having a phone.
		if ((tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
			result = false;
		}

		return result;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// The saved preference comes first, OFF when nothing is saved; the list, service and OFF
		// fallbacks are reached only if the preferences object is null.
		Playlist.RepeatMode mode = null;
		SharedPreferences saved = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

		if (saved != null)
		{
			String setting = saved.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());

			// valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
			// constant.
			mode = Playlist.RepeatMode.valueOf(setting);
		}

		if (mode == null)
		{
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same order as getRepeatMode: the saved name, SEQUENTIAL by default, then the list, the
		// service and SEQUENTIAL if preferences are null.
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

		if (prefs != null)
		{
			String shuffleMode = prefs.getString(PLAYLIST_MODE, 
				Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(shuffleMode);
		}

		if (result == null)
		{
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	private void expandPlaylist()
	{
		// Hands the manager a builder-made playlist carrying path, load mode, modes and owner
		// class, then asks it to fill the list from the four resource arrays and save the JSON
		// file; the answer comes as PLAYLIST_EXPANDED or an ERROR broadcast.
		Intent intent = new Intent("com.pritetix.aghanirrailjazs.Audio112914.PlaylistManager.action.EXPAND", 
			null, getApplicationContext(), Audio112914_PlaylistManager.class);

		Playlist.PlaylistBuilder builder =
			new Playlist.PlaylistBuilder(this);

		builder.path = "Audio112914/playlist_565267_550641_112914";

		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio112914_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.FILES_RES_ID", 
			R.array.Audio112914_track_files);

		intent.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.TITLES_RES_ID", 
			R.array.Audio112914_track_titles);

		intent.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
			R.array.Audio112914_track_descriptions);

		intent.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
			R.array.Audio112914_track_types);

		intent.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.FILENAME", "Audio112914_playlist.json");
		intent.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	private String getTypeName(int type)
	{
		// Maps a RingtoneManager type to its display name for the toasts; any other type throws
		// IllegalArgumentException.
		switch (type)
		{
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		}

		throw new IllegalArgumentException("Invalid type: " + type);
	}

	void hideRefreshProgress()
	{
		// Removes the spinner view and clears a deferred request, so a menu built later will not
		// show it.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		progressRequested = false;
	}

	/**
	 * Called by the track-info helpers once the fields are set: the fetch is over and the dialog
	 * opens at the top.
	 */
	void refreshNowPlayingInfo()
	{
		infoTask = null;
		pendingItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * A null uri gives false. Otherwise true unless it equals lastBadStatusUri, and a null
	 * lastBadStatusUri always gives true.
	 */
	private boolean isNewStatusUri(String uri)
	{
		if (uri != null)
		{
			return !uri.equals(lastBadStatusUri);
		}

		return false;
	}

	private void playTrack(int position)
	{
		// Moves the local current index, then hands the list and a play intent for the position to
		// the service and binds again if the connection is not up. The item is read from the
		// adapter, so the position must be valid for it; with no audioService the index moves but
		// nothing plays.
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem item = adapter != null ? adapter.getItem(position) : null;

		if (item != null) {
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);

				audioService.startOffset = 0;
				audioService.setAutoPlay(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				playIntent.putExtra("com.pritetix.aghanirrailjazs.extra.TRACK_INDEX", position);

				startService(playIntent);
				// Cleared so the next updateSeekBar copies the service's now-playing text into the
				// title.
				trackTitleView = null;

				if (!serviceBound)
				{
					bindRequested = true;

					// Binds with the play intent itself; startService above has already delivered
					// the play action.
					bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is stored even when the view is not found, so the text still reaches
		// onSaveInstanceState.
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.pritetix.aghanirrailjazs.Audio112914.PlaylistManager.action.SAVE", 
			null, this, Audio112914_PlaylistManager.class);
		intent.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.FILENAME", "Audio112914_playlist.json");

		// The manager takes the list through its static current playlist, which is set before the
		// SAVE request is sent.
		Audio112914_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void savePlaylistPosition()
	{
		// Stores, in the activity's own preferences, the first fully visible row (0 when there is
		// none) and the list's player state and current track; refreshPlaylistView scrolls back to
		// listIndex.
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", index);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean showPause)
	{
		// Pause shows only when asked for and the service holds this list; otherwise play shows,
		// so exactly one of the two is visible when both exist.
		if ((showPause) && (isCurrentPlaylistPlaying())) {
			showPause = true;
		} else {
			showPause = false;
		}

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

	private void updateSeekBar()
	{
		// Refreshes the seek bar, times and buttons from the service when it holds this list, and
		// starts the one-second progressUpdater while playing; otherwise the seek bar is disabled.
		// The change listener is replaced on every call.
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null) {
			boolean playing = (audioService != null) && (isCurrentPlaylistPlaying());

			if (playing) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					// The seek bar runs from 0 to the duration, so a dragged progress value is
					// passed straight to seekTo.
					seekBar.setMax(audioService.getDuration());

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

					int duration = audioService.getDuration();

					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// Only a playing service starts the loop; progressUpdater reposts itself for
					// as long as playback goes on.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
						// Only user drags seek, and only while the service holds this list; the
						// time label follows the drag either way.
						if (fromUser && (audioService != null))
						{
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					public final void onStartTrackingTouch(SeekBar seekBar){
					}

					public final void onStopTrackingTouch(SeekBar seekBar){
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private Runnable progressUpdater = new Runnable(){
		// Ticks once a second through seekBar.postDelayed and stops rescheduling when the service
		// is not playing or seekBar is null.
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();

					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setRingtone(int position, int type)
	{
		// Last step of the set-sound flow. It needs mounted external storage, a playlist, a valid
		// non-live item and, for TYPE_RINGTONE, a phone radio, and then hands the item, folder and
		// type to SetRingtoneService. Each failed check shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null) {
				AudioItem audioItem = null;

				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}

				if (audioItem != null)
				{
					if (!audioItem.type.isLiveStream()) {
						if ((!hasPhoneService()) && (type == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);

							intent.putExtra("com.pritetix.aghanirrailjazs.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.pritetix.aghanirrailjazs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

							intent.putExtra("com.pritetix.aghanirrailjazs.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);

						}

					}
					else
						Toast.makeText(this, 
							getString(R.string.unable_to_set_live_stream, getTypeName(type)), 
							Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}

			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
			Toast.makeText(this, 
				getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), 
				Toast.LENGTH_LONG).show();
	}

	private boolean isCurrentPlaylistPlaying()
	{
		// True when the service's list is the same playlist as the local one, whatever the
		// playback state; it does not mean audio is playing.
		boolean result = false;

		if ((audioService != null) && (playlist != null) && 
			(playlist.isSamePlaylist(audioService.getPlaylist())))
		{
			result = true;
		}

		return result;
	}

	void refreshPlaylistView()
	{
		// Creates the adapter on the first call or hands the existing one the new list, scrolls to
		// the saved row, then honours pendingRefresh by starting track 0 when the service is
		// stopped, or paused on another list.
		if (recyclerView != null) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio112914));

			}
			else
			{
				adapter = recyclerView.getAdapter();

				if (adapter != null) {
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;

					playlistAdapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				int position = prefs.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(position);
				}
			}

			if ((pendingRefresh) && 
				(playlist != null) && (audioService != null)) {
				boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!matchingPlaylist)))
				{
					playTrack(0);
				}

				pendingRefresh = false;
			}
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private void showToast(String message)
	{
		// One Toast is reused, so a new message replaces the one on screen rather than queueing
		// behind it.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void showRefreshProgress()
	{
		// Before the menu item exists, the request is kept in progressRequested and carried out by
		// onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);

			progressRequested = false;
		}
		else
		{
			progressRequested = true;
		}
	}
}
