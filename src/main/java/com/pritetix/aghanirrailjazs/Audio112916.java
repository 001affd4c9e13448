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

public class Audio112916 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
    /**
     * Last toolbar swatch color that was not -1, painted behind the music controls by
     * onToolbarSwatchReady.
     */
    private int swatchColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so that it
     * survives in the saved state under "StatusText" and can be compared with the no_track string.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy, so almost every method checks it for
     * null before sending commands or reading state.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound flag and instance of the cache service. When cacheService is null, the download and
     * delete actions fall back to sending intents to AudioCacheService instead of calling it.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so it does not report results to a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once by onCreateDialog for dialog 2 and reused by onPrepareDialog and
     * onSaveInstanceState, which look up its child views.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; captured in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts of the track info dialog, filled by showTrackInfo and saved under the TrackInfo keys
     * so that the dialog can be rebuilt after a restart. An empty or null text hides that section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info dialog 3 is fetching. It is saved as a parcelable, and its presence on
     * restore makes onCreate load the playlist with a maximum age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Background lookup started by onPrepareDialog for dialog 3; cancelled from the progress
     * dialog's cancel listener and from onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Read by isNewStatusUri and saved under the "LastBad7Html" key; a live stream with this uri
     * is not queried again.
     */
    volatile String lastBadStatusUri;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand, and
     * not one built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next onServiceConnected or refreshTrackList starts track 0 and clears the
     * flag. onCreate sets it to false.
     */
    private boolean reloadPending;
    /**
     * Set true when a configuration change retains state, set false again in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action in the options menu; null until onCreateOptionsMenu runs or when refresh
     * is disabled.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
     * can show the spinner once the item is there.
     */
    private boolean progressVisible;
    /**
     * Whether the options menu keeps its refresh item; it follows playlistExpandable and is saved
     * as "NeedRefreshAction".
     */
    private boolean refreshEnabled;
    /**
     * True while dialog 2 is meant to be on screen; cleared by its OK and cancel handlers and
     * saved so the dialog is shown again after a restart.
     */
    boolean showingTrackInfo;
    /**
     * Local playlist shown by the adapter. It may be the same object the service plays, after
     * onServiceConnected adopts the service's list.
     */
    private Playlist playlist;
    private CacheRequest pendingCacheRequest;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not chosen yet. onCreate fills it in from TrackLabels.getDefaultIndex.
     */
    int colorIndex = -1;
    /**
     * The sound type (1, 2 or 3) and row index waiting for a permission answer; -1 in either means
     * nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the previous one.
     */
    private Toast toast = null;
    /**
     * Icon and text colors. Both start at the same value and are replaced by applyThemeColors from
     * the toolbar theme or the swatch accent color.
     */
    private int defaultColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected. bindRequested marks a bindService call that
     * may not have connected yet, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the sound and share context menu entries and the share action in the options
     * menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * State flag of the blink runnable, flipped on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * activity. showTrackInfo relies on this to touch views from there.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display recorded in onCreate, -1 until then.
     */
    private int displayRotation = -1;
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Called once the bound AudioService connects. It keeps the service reference, refreshes
        // the seek bar, starts blinking if the service is paused, reconciles the local and service
        // playlists and applies the stored shuffle and repeat icons.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to ServiceBinder and its serviceRef yields the service; a binder
            // of another type would throw here.
            Audio112916.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio112916.this.serviceBound = true;
            Audio112916.this.updateSeekBar();
            if (Audio112916.this.audioService.getState() == AudioService.AudioPlaybackState.Paused) {
                Audio112916.this.startBlinking();
            }
            if (Audio112916.this.playlist != null && Audio112916.this.audioService != null) {
                Playlist current = Audio112916.this.audioService.getPlaylist();
                // If the service already holds a non-empty list, the local list is replaced by it
                // only when both describe the same playlist, so the rows show the service's cursor
                // and state. A different list keeps playing in the service untouched. A null or
                // empty service list is replaced by the local one, without autoplay and from
                // offset 0.
                if (current != null && current.size() != 0) {
                    if (Audio112916.this.playlist.isSamePlaylist(current)) {
                        Audio112916.this.playlist = current;
                        Audio112916.this.audioService.startOffset = 0;
                        Audio112916.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio112916.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(current);
                        }
                    }
                } else {
                    Audio112916.this.audioService.setPlaylist(Audio112916.this.playlist);
                    Audio112916.this.audioService.startOffset = 0;
                    Audio112916.this.audioService.setAutoPlay(false);
                }
                // A reload that asked for playback before the service connected is completed here
                // by starting the first track.
                if (Audio112916.this.reloadPending) {
                    Audio112916.this.playTrackAt(0);
                    Audio112916.this.reloadPending = false;
                }
            }
            Audio112916.this.updateShuffleIcon(Audio112916.this.loadShuffleMode());
            Audio112916.this.updateRepeatIcon(Audio112916.this.loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            Audio112916.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect, stores the cache service, marks it bound and asks it for the file named
        // Audio112916_cache.dat.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio112916.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio112916.this.cacheServiceBound = true;
            Audio112916.this.cacheService.requestFile("Audio112916_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Losing the cache service also drops any pending cache request.
            Audio112916.this.cacheServiceBound = false;
            Audio112916.this.pendingCacheRequest = null;
        }
    };
    // Toggles the current time label to make it blink while paused.
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips blinkVisible and shows or hides the time label. INVISIBLE keeps the
            // label's space, so the controls do not shift while it blinks.
            boolean nextVisible = false;
            if (Audio112916.this.timeCurrentView != null) {
                if (Audio112916.this.blinkVisible) {
                    Audio112916.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Audio112916.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // The flag ends up inverted: false becomes true and true becomes false. So a label
                // shown on one tick is hidden on the next, once per tick of the Blinker.
                boolean wasVisible = Audio112916.this.blinkVisible;
                if (!wasVisible) {
                    nextVisible = true;
                }
                Audio112916.this.blinkVisible = nextVisible;
            }
        }
    });
    private Runnable progressUpdater = new Runnable() {
        // Reads the service's position once per second and shows it on the seek bar and time
        // label. It posts itself again only while the service reports playing, so it stops after a
        // pause or stop, and updateSeekBar starts it again.
        @Override
        public final void run() {
            if (Audio112916.this.audioService != null) {
                if (Audio112916.this.seekBar != null) {
                    int position = Audio112916.this.audioService.getCurrentPosition();
                    // A position of -1 means the service has none yet; the bar is given that value
                    // and the label shows 0:00.
                    if (position != -1) {
                        Audio112916.this.seekBar.setProgress(position);
                        Audio112916.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio112916.this.seekBar.setProgress(position);
                        Audio112916.this.setCurrentTimeText("0:00");
                    }
                    if (Audio112916.this.audioService.isPlaying()) {
                        Audio112916.this.seekBar.postDelayed(Audio112916.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one track and wraps it in the listening_to string. A null item
     * gives an empty text inside the template.
     */
    private String describeTrack(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            text = audioItem.title;
            // With no title the uri stands in for it, and no details or link are added. For
            // example a track with an empty title and uri "a.mp3" gives just "a.mp3".
            if (text == null || text.length() <= 0) {
                String uri = audioItem.uri;
                if (uri == null || uri.length() <= 0) {
                    text = "";
                } else {
                    text = audioItem.uri;
                }
            } else {
                // Artist, album and year are joined by ", " in that order inside parentheses,
                // skipping blank ones. For example title "Song", artist "A", no album and year
                // "1999" gives "Song (A, 1999)".
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // A web link also appends the uri after a space, so the shared text carries the
                // address.
                if (audioItem.isWebLink()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            }
        }
        // The template is applied even when text is empty.
        return getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * The first step of setting a sound needs storage write permission. The type is 1, 2 or 3 for
     * ringtone, notification or alarm. The type and trackIndex are held in the pending
     * fields so that the permission callbacks can finish the job.
     */
    private void requestStorageThenSet(int type, int trackIndex) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = trackIndex;
        // Without storage permission the request goes through a rationale dialog when the system
        // asks for one, or straight to the system prompt. The sound type doubles as the request
        // code so onRequestPermissionsResult can tell which sound to set.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Any answer other than positive abandons the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio112916.this.pendingRingtoneType = -1;
                                Audio112916.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending field is read here because the listener runs later,
                                // after this method has returned; it still holds the type passed
                                // in.
                                ActivityCompat.requestPermissions(Audio112916.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio112916.this.pendingRingtoneType);
                                return;
                            default:
                                Audio112916.this.pendingRingtoneType = -1;
                                Audio112916.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio112916.this.pendingRingtoneType = -1;
                        Audio112916.this.pendingTrackIndex = -1;
                    }
                });
                // Returns with the pending fields still set, so the permission answer can complete
                // the job.
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        } else {
            // The menu types 1, 2 and 3 map to the RingtoneManager sound types for ringtone,
            // notification and alarm. This is the same mapping soundTypeLabel accepts. Any other
            // type sets nothing.
            switch (type) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request has been handled, so the pending fields return to -1 and a later
            // permission callback will not repeat it.
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file. maxAgeMillis is the maximum age in
     * milliseconds. The callers pass 86400000, which is 24 × 60 × 60 × 1000 ms, one day, or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Sends an explicit LOAD intent to the playlist manager service for the JSON playlist
        // file. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver, and the latter starts an expansion.
        Intent intent = new Intent("com.pritetix.aghanirrailjazs.Audio112916.PlaylistManager.action.LOAD", null, this, Audio112916_PlaylistManager.class);
        intent.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.FILENAME", "Audio112916_playlist.json");
        intent.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Resets the fetch state of the track info dialog: forgets the task and item and puts the
     * scroll offset back to the top. The task itself is not cancelled here.
     */
    void refreshNowPlayingInfo() {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        this.trackInfoScrollY = 0;
    }

    /**
     * Fills the track info fields from a lookup result and shows dialog 2. The work is posted to
     * the handler, so the views are touched on the handler's looper even when this is called from
     * a background task.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackEntry trackResult) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog, so the next showDialog(3) creates a fresh one
                    // instead of reusing the old instance.
                    Audio112916.this.removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    // No result or the empty result gives the title only, with an empty
                    // live-stream text so that section is hidden.
                    if (trackResult == null || trackResult == TrackEntry.empty()) {
                        Audio112916.this.trackTitle = audioItem.title;
                        Audio112916.this.trackShoutcast = "";
                    } else {
                        // A known song title goes below the track title after a blank line, for
                        // example "Radio" and song "X" give "Radio", an empty line and "X".
                        if (trackResult.getSongTitle().length() > 0) {
                            Audio112916.this.trackTitle = audioItem.title + lineSeparator + lineSeparator + trackResult.getSongTitle();
                        } else {
                            Audio112916.this.trackTitle = audioItem.title;
                        }
                        // The live-stream section is built line by line: online or offline status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, joined by the platform line separator.
                        Audio112916.this.trackShoutcast = trackResult.online != 0 ? Audio112916.this.getString(R.string.metadata_status_online) : Audio112916.this.getString(R.string.metadata_status_offline);
                        Audio112916.this.trackShoutcast = Audio112916.this.trackShoutcast + lineSeparator;
                        Audio112916.this.trackShoutcast = Audio112916.this.trackShoutcast + Audio112916.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackResult.currentListeners), Integer.valueOf(trackResult.uniqueListeners)}) + lineSeparator;
                        Audio112916.this.trackShoutcast = Audio112916.this.trackShoutcast + Audio112916.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackResult.peakListeners)}) + lineSeparator;
                        Audio112916.this.trackShoutcast = Audio112916.this.trackShoutcast + Audio112916.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackResult.maxListeners)}) + lineSeparator;
                        Audio112916.this.trackShoutcast = Audio112916.this.trackShoutcast + Audio112916.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackResult.bitrate)});
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for this dialog.
                    Audio112916.this.trackArtist = "";
                    Audio112916.this.trackAlbum = "";
                    Audio112916.this.trackYear = "";
                    Audio112916.this.trackDescription = audioItem.description;
                    Audio112916.this.trackInfoScrollY = 0;
                    Audio112916.this.showingTrackInfo = true;
                    // showDialog creates dialog 2 through onCreateDialog the first time and then
                    // runs onPrepareDialog, which copies these fields into the views.
                    Audio112916.this.showDialog(2);
                    Audio112916.this.isNewStatusUri(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the list the service plays, updates the
     * icon, stores the mode and shows the optional message as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // The service's list is updated too, so playback follows the new mode without waiting for
        // a new playlist hand-over.
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled again only when no local list exists or hasSameOrder
            // reports that its order differs from the local one, which avoids a second shuffle of
            // a list already in the local order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // The mode is stored by enum name under PLAYLIST_MODE, and loadShuffleMode reads it back
        // with valueOf. commit writes before returning.
        SharedPreferences sharedPreferences = getSharedPreferences("com.pritetix.aghanirrailjazs.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffle on is shown in defaultColor, any other mode in tintColor with the plain shuffle
     * icon. The SHUFFLE case keeps whatever drawable the button already has.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local list, updates the icon, stores the mode
     * under REPEAT_MODE and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.pritetix.aghanirrailjazs.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon, ALL_TRACKS the plain repeat icon, both in defaultColor.
     * OFF and anything else use the plain icon in tintColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadStatusUri. The live-stream lookup in
     * onPrepareDialog uses this to decide whether to fetch again.
     */
    private boolean isNewStatusUri(String uri) {
        return (uri == null || uri.equals(this.lastBadStatusUri)) ? false : true;
    }

    private boolean isCachedFileOnDisk(String uri) {
        // False without a cache service or uri. Otherwise the service maps the uri to a path and
        // the result is whether that file exists on disk.
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
    }

    // Makes the playing list follow the freshly loaded playlist, keeping the current track.
    private void syncWithService(Playlist newPlaylist) {
        // Nothing happens while no service is bound or no list was given.
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            // When the service holds no list, reconciliation is skipped and the new list is simply
            // handed over.
            if (current != null) {
                Playlist.sync();
                // If the service's list matches the local one, the cursor needs no carrying over.
                // Otherwise a different playlist makes the method return at once, so the service
                // keeps its own list.
                if (!current.matches(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's cursor is trusted only when it points at the item the
                    // service is actually playing. Otherwise that item is looked up in the new
                    // list, first as an item and then by uri.
                    int index = current.getCurrentIndex();
                    // For example, the service plays uri U at its index 3 and the new list holds U
                    // at index 5, so the new list's cursor moves to 5.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's cursor where it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied, so rows drawn from the new list show the same
                // playing or paused state.
                newPlaylist.playerState = this.audioService.getState();
            }
            // The service switches to the new list from offset 0.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startOffset = 0;
        }
    }

    private void startBlinking() {
        // The blink only runs when the Blinker exists; the Blinker does the timing.
        if (this.blinkTask != null) {
            this.blinkTask.start();
        }
    }

    private void stopBlinking() {
        // After stopping, the time label is made visible again, so a blink cut short does not
        // leave it hidden.
        if (this.blinkTask != null && this.timeCurrentView != null) {
            this.blinkTask.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // The seek bar is looked up again when missing, because onStop drops the reference.
        if (this.seekBar == null) {
            this.seekBar = findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screen class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
     * The same click listener handles both buttons, so callers switch on which; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the system write-settings screen opened by
        // requestWriteSettingsPermission. The screen returns no useful result code, so the
        // permission is checked directly.
        if (requestCode == 50) {
            // With write-settings granted and a request still pending, the flow moves on to the
            // storage permission step. Otherwise the pending request is dropped.
            if (canWriteSettings()) {
                if (!(this.pendingRingtoneType == -1 || this.pendingTrackIndex == -1)) {
                    requestStorageThenSet(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the local list to the service and starts it at the local cursor, or
                // at 0 when there is no list.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startOffset = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.pritetix.aghanirrailjazs.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pritetix.aghanirrailjazs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays another list or none, the local cursor moves and the rows
                // are redrawn, but no sound starts.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The stored mode decides the toggle, so the button flips shuffle on and off from
                // the value last saved.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                switch (loadRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The item id carries the track index, as set by onCreateItemContextMenu, and the group id selects
     * the action. An id of -1, or an unknown group, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // Sound entries first need the write-settings permission. When it is granted, the
                // break skips the request; otherwise the settings screen is requested first and
                // onActivityResult continues the flow.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (this.notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (this.alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    // Sharing sends plain text with the row's description, falling back to the
                    // listening_to string with a label from TrackLabels when the description is
                    // empty.
                    if (this.shareEnabled) {
                        Intent intent;
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String description = describeTrack(item);
                                String shareText = description.length() == 0
                                        ? getString(R.string.listening_to, new Object[]{TrackLabels.getLabel(this, this.colorIndex)})
                                        : description;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Track info stores the row's item and shows progress dialog 3; onPrepareDialog
                // for that dialog starts the lookup.
                case 6:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            this.pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Download with autoplay true (group 11) or false (group 12), only for a
                // downloadable track that is not a live stream. A bound cache service is called
                // directly; otherwise an intent starts AudioCacheService.
                case 11:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, true);
                                break;
                            }
                            Intent intent = new Intent("com.pritetix.aghanirrailjazs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pritetix.aghanirrailjazs.extra.FROM_URI", item.uri);
                            intent.putExtra("com.pritetix.aghanirrailjazs.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.pritetix.aghanirrailjazs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pritetix.aghanirrailjazs.extra.FROM_URI", item.uri);
                            intent.putExtra("com.pritetix.aghanirrailjazs.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it nothing is done.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                    playTrackAt(itemId);
                    break;
                case 15:
                    playTrackAt(itemId);
                    break;
                // Pause and stop apply only when the row is the current track of the playlist the
                // service is playing, so another row's entry does nothing.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startOffset = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startOffset = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    // Restart: the current track is sought back to 0, and the saved cache progress
                    // for the row is reset. For any other row only the cache progress is reset,
                    // which needs the cache service; the rows are redrawn when something changed.
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startOffset = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file of the row through the bound cache service or, without
                // it, through an intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(item.uri);
                                break;
                            }
                            Intent intent = new Intent("com.pritetix.aghanirrailjazs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pritetix.aghanirrailjazs.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle bundle) {
        boolean trackInfoPending;
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio112916_activity_title);
        // The control bar comes from a view stub. Its buttons can only be found after inflation,
        // so this runs before the listener setup below.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its layout. A failed inflate hides
            // the stub.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The activity itself handles clicks for play, pause, prev, next, shuffle and repeat; a
        // missing button is skipped.
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // The list must exist in the layout, as it is used without a null check.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The label index is chosen once; a value restored earlier is kept.
        if (this.colorIndex == -1) {
            this.colorIndex = TrackLabels.getDefaultIndex(this);
        }
        if (bundle != null) {
            // trackInfoPending becomes true when track info was showing or still being fetched
            // before the restart. In that case the playlist is loaded with a maximum age of 0
            // instead of one day.
            trackInfoPending = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadStatusUri = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackTitle = bundle.getString("TrackInfoTitle");
            this.trackAlbum = bundle.getString("TrackInfoAlbum");
            this.trackArtist = bundle.getString("TrackInfoArtist");
            this.trackYear = bundle.getString("TrackInfoYear");
            this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // The spinner request, refresh flag and expandable flag come from the saved state, so
            // a restart does not lose a pending refresh spinner.
            this.progressVisible = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshEnabled = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        this.reloadPending = false;
        // When the playlist manager is already busy, no new load is started; its broadcast will
        // deliver the list. Only a fresh start recomputes the expandable flag, and the spinner is
        // shown while it expands.
        if (Audio112916_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio112916_track_types, R.array.Audio112916_track_files);
                this.refreshEnabled = this.playlistExpandable;
            }
            if (Audio112916_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            // An expandable playlist is loaded through the manager, with a one-day maximum age
            // unless track info is pending. A plain one is built here from the resource arrays
            // with the stored shuffle and repeat modes and shown at once.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio112916_track_types, R.array.Audio112916_track_files);
            if (this.playlistExpandable) {
                this.refreshEnabled = true;
                loadPlaylist((!this.showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio112916/playlist_565267_550641_112916";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio112916_track_files, R.array.Audio112916_track_titles, R.array.Audio112916_track_descriptions, R.array.Audio112916_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshTrackList();
            }
        }
        // The hardware volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads a banner into the ad container of the layout.
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The current display rotation is recorded.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 means no accent color yet, so the colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The info view is kept in a field so onPrepareDialog and onSaveInstanceState can
                // reach its children.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Closing the info dialog by OK or cancel clears showingTrackInfo, so it
                        // is not reopened after a restart.
                        Audio112916.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio112916.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog interrupts the lookup, forgets the item
                        // and removes the dialog, so the next request starts fresh.
                        if (Audio112916.this.trackInfoTask != null) {
                            Audio112916.this.trackInfoTask.cancel(true);
                            Audio112916.this.trackInfoTask = null;
                            Audio112916.this.pendingTrackItem = null;
                            Audio112916.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced onto the toolbar with its icon, or removed when the share menu
        // is turned off.
        if (this.shareMenuVisible) {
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
        // The refresh item is kept only when refresh is enabled. A spinner requested before the
        // menu existed is applied now.
        if (this.refreshEnabled) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressVisible) {
                showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An unfinished lookup is cancelled so it does not post into a destroyed screen, and the
        // service reference is dropped.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled = true;
        switch (itemId) {
            case R.id.share:
                // Share text prefers the service's now-playing text, unless it is empty or the
                // no_track string, plus the uri of a web link. Without a prepared service it falls
                // back to the local current track.
                String shareText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.isWebLink()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + current.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(this.playlist.getCurrentItem());
                }
                // An empty share text falls back to the listening_to string with a label from
                // TrackLabels.
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, new Object[]{TrackLabels.getLabel(this, this.colorIndex)})
                        : shareText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case R.id.refresh:
                // The list position is saved before the expansion replaces the playlist, so
                // refreshTrackList can scroll back to it.
                saveListPosition();
                expandPlaylist();
                break;
            // The shuffle entries change the mode but report unhandled, so the superclass also
            // sees the selection.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat entries are handled only when a local playlist exists; otherwise they
                // go to the superclass.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The first visible row, player state and current track are saved for the next
        // refreshTrackList.
        saveListPosition();
        this.configChanging = false;
    }

    /**
     * Dialog 2 fills each section and hides the heading, rule and text of any section whose text
     * is empty. The saved scroll offset is restored only when a description is
     * shown, and the scroll is posted so it runs after layout.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                // An empty or missing title shows the track_has_no_title string.
                TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (this.trackTitle == null || this.trackTitle.length() <= 0) {
                        titleView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleView.setText(this.trackTitle);
                    }
                }
                // Each section below follows the same rule: heading, rule and text become visible
                // with the text when it is non-empty, and all three are gone when it is empty.
                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist == null || this.trackArtist.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum == null || this.trackAlbum.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear == null || this.trackYear.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast == null || this.trackShoutcast.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription == null || this.trackDescription.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                        // An empty description ends the method here, so the saved scroll offset is
                        // not reapplied.
                        return;
                    }
                    return;
                }
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is posted so that it runs after the dialog has laid out its text;
                    // before that the offset would be lost.
                    final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio112916.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for the pending item. The result arrives through a
            // listener that ends in showTrackInfo.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadStatusUri is not queried again and
                    // shows the title only.
                    if (isNewStatusUri(item.uri)) {
                        this.pendingTrackItem = item;
                        StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(new TrackInfoDownloadListener(this, item));
                        this.trackInfoTask = streamTrackInfoTask;
                        streamTrackInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackEntry.empty());
                    }
                } else {
                    // Files are read for their tags. An asset is opened from the app's assets,
                    // anything else is fetched by uri.
                    this.pendingTrackItem = item;
                    TrackInfoListener fileHandler = new TrackMetadataListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(fileHandler);
                        this.trackInfoTask = assetTrackInfoTask;
                        try {
                            String uri = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // The playlist folder is joined in front of the uri, for example
                            // folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                            // folder opens the uri as is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTrackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                // Posted because the dialog is being prepared right now. It then
                                // runs after the show has finished and shows title and description.
                                this.handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // A track outside the assets is read from its uri in the background.
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(fileHandler);
                        this.trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no pending item there is nothing to look up, and a posted runnable reports
                // the failure once the dialog has been shown.
                this.handler.post(new ShowTrackInfoFailedRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked shuffle and repeat entries follow the stored modes, not the local list, so
        // the menu matches what the buttons show.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatSubMenu = menuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int checkedId;
                switch (loadRepeatMode()) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = repeatSubMenu.findItem(checkedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The request code is the ringtone type from requestStorageThenSet. An empty result
                // array counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Codes other than the sound types belong to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the answer, so a later callback cannot reuse it.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdBannerHelper.refresh();
            PlaylistStatus status = Audio112916_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag again.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The keys here must match those read in onCreate. The pending item is saved only when
        // set, so a missing key restores null.
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadStatusUri);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read live from the dialog, so the restored dialog opens where the
        // user left it.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackTitle);
        bundle.putString("TrackInfoAlbum", this.trackAlbum);
        bundle.putString("TrackInfoArtist", this.trackArtist);
        bundle.putString("TrackInfoYear", this.trackYear);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        bundle.putString("TrackInfoDescription", this.trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressVisible);
        bundle.putBoolean("NeedRefreshAction", this.refreshEnabled);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read again on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested prevents a second bind while the first connection is still pending.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.pritetix.aghanirrailjazs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pritetix.aghanirrailjazs.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once while its field is null. onStop unregisters it and sets
        // the field to null, so the next onStart registers a new one.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pritetix.aghanirrailjazs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pritetix.aghanirrailjazs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pritetix.aghanirrailjazs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pritetix.aghanirrailjazs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pritetix.aghanirrailjazs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pritetix.aghanirrailjazs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pritetix.aghanirrailjazs.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pritetix.aghanirrailjazs.Audio112916.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pritetix.aghanirrailjazs.Audio112916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pritetix.aghanirrailjazs.Audio112916.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pritetix.aghanirrailjazs.Audio112916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pritetix.aghanirrailjazs.Audio112916.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // The seek bar is refreshed now; if the service is not connected yet, it stays disabled
        // until onServiceConnected.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (this.playlistExpandable && !Audio112916_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        // The cache sync task is cancelled so it stops its loop and skips onPostExecute.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding is done when the connection exists or was only requested, and both flags are
        // cleared so the next onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The title view and seek bar references are dropped so they are looked up again after the
        // restart.
        this.trackTitleView = null;
        this.seekBar = null;
        // The spinner is hidden; a pending expansion shows it again through onCreate or onRestart.
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        // -1 means no swatch color, so the control bar background is left as it is; the accent
        // color still reaches applyThemeColors.
        if (color != -1) {
            this.swatchColor = color;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Moves the local cursor even when the row has no item. Playback starts only when the adapter
     * has an item at index and the service is bound. If the connection was lost, the play intent is
     * also used to bind again.
     */
    private void playTrackAt(int index) {
        // The cursor is set even when no item exists at that index.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // The adapter must be a PlaylistAdapter; without an item there or without a service,
        // nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startOffset = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.pritetix.aghanirrailjazs.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the title view makes updateSeekBar fetch the now-playing text again.
            this.trackTitleView = null;
            if (this.serviceBound) {
                updateSeekBar();
                return;
            }
            // Without a live connection, the same play intent is used to bind again, and
            // bindRequested keeps onStart from binding twice.
            this.bindRequested = true;
            bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void applyThemeColors(int color) {
        // -1 takes the text color of the toolbar theme as defaultColor, another value uses the
        // accent color given. A theme id of 0 leaves the previous defaultColor.
        if (color == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColors(this, themeId));
            }
        } else {
            this.defaultColor = color;
        }
        // tintColor starts equal to defaultColor and is replaced by the theme's icon tint when the
        // toolbar theme exists.
        this.tintColor = this.defaultColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.tintColor = ThemeUtils.getIconTint(ThemeUtils.getThemeColors(this, themeId), this.defaultColor);
        }
        // Play, pause, prev, next, title and time texts get defaultColor.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.defaultColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.defaultColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in tintColor; updateShuffleIcon and updateRepeatIcon switch the
        // active mode to defaultColor.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.defaultColor);
        }
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.pritetix.aghanirrailjazs.AudioActivity", Context.MODE_PRIVATE);
        // The stored name wins, and SEQUENTIAL is used when none is stored.
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // The fallbacks to the local list, the service and SEQUENTIAL are reached only when
        // getSharedPreferences returns null.
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        // Same scheme as loadShuffleMode: stored REPEAT_MODE name first, OFF when none is stored,
        // then local list, service and OFF only without preferences.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.pritetix.aghanirrailjazs.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // Stores the first fully visible row, using 0 when none is, together with the player
            // state and cursor of the local list.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when a service is bound and its playlist is the same playlist as the local
        // one.
        if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) there is no runtime write-settings permission, so the answer
        // is true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing manager is treated as a device that has telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshSpinner() {
        // Before the menu exists there is no item to hold the spinner, so the request is kept in
        // progressVisible for onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.progressVisible = false;
            return;
        }
        this.progressVisible = true;
    }

    void hideRefreshSpinner() {
        // Removes the spinner view and any pending spinner request.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressVisible = false;
    }

    private void updateSeekBar() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The seek bar is enabled only while the service is playing this playlist. The bar's
            // maximum is the track duration, so the progress is in the same units as getCurrentPosition.
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }
            // With a prepared track the bar takes the duration as its maximum, restores the title
            // if needed and shows position and total time, with 0:00 for -1.
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                // The once-per-second progress updater starts only while playing.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                // A track not yet prepared shows the bar at 0.
                this.seekBar.setProgress(0);
            }
            // Only changes made by the user seek, and only while this playlist is playing;
            // progress set by code moves the bar without seeking.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio112916.this.audioService != null) {
                        if (Audio112916.this.isPlayingThisPlaylist()) {
                            Audio112916.this.audioService.seekTo(progress);
                        }
                        Audio112916.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The play and pause buttons are updated when the seek bar exists.
            updatePlayButtons(this.audioService.isPlaying());
        }
    }

    private void updatePlayButtons(boolean playing) {
        // Pause is shown only while the service plays this playlist; play is shown otherwise, so
        // one of the two buttons is visible.
        int pauseVisibility = View.VISIBLE;
        boolean showPause = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (!showPause) {
                pauseVisibility = View.GONE;
            }
            this.pauseButton.setVisibility(pauseVisibility);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the -1 a list uses for no position, are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Entries are added only for a valid row. The row index is the item id and the group id is
        // the action that onContextItemSelected switches on.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only for a row that has an item.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, which matches the refusal in setAsSound.
            if (this.ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created once and then given new text.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void requestWriteSettingsPermission(int type, int trackIndex) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio112916.this.pendingRingtoneType = -1;
                        Audio112916.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen that grants write-settings to this package.
                        // Request code 50 brings the answer to onActivityResult.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pritetix.aghanirrailjazs"));
                        Audio112916.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio112916.this.pendingRingtoneType = -1;
                        Audio112916.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio112916.this.pendingRingtoneType = -1;
                Audio112916.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * soundType is a RingtoneManager type: ringtone, notification or alarm. External storage must
     * be mounted. Live streams are refused, and a ringtone is refused on a device without telephony.
     */
    private void setAsSound(int trackIndex, int soundType) {
        // The checks run in order: storage mounted, playlist present, valid row, not a live
        // stream, telephony for ringtones. Each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{soundTypeLabel(soundType)}), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type, and does the rest; its result comes back as a
                        // broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pritetix.aghanirrailjazs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pritetix.aghanirrailjazs.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.pritetix.aghanirrailjazs.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{soundTypeLabel(soundType)}), Toast.LENGTH_LONG).show();
    }

    private String soundTypeLabel(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Only the ringtone, notification and alarm types are valid. Others throw.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    private void setCurrentTimeText(String text) {
        // The label is looked up lazily and its reference kept.
        if (this.timeCurrentView == null) {
            this.timeCurrentView = findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.timeTotalView == null) {
            this.timeTotalView = findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.pritetix.aghanirrailjazs.Audio112916.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio112916_PlaylistManager.class);
        // Builds an empty playlist with this screen's path, modes and owner class as a template
        // and hands it to the manager through its static current playlist. The intent carries the
        // resource array ids to expand and the JSON file to save afterwards.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio112916/playlist_565267_550641_112916";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The template must be set before startService, because the service reads the current
        // playlist when it handles the intent.
        Audio112916_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio112916_track_files);
        intent.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio112916_track_titles);
        intent.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio112916_track_descriptions);
        intent.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio112916_track_types);
        intent.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.FILENAME", "Audio112916_playlist.json");
        intent.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshSpinner();
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no view is found, so a later restore shows the latest
        // text.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    void refreshTrackList() {
        if (this.recyclerView != null) {
            // The adapter is created once with this activity as click and context menu listener;
            // after that only its playlist is replaced.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio112916));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            // Scrolls back to the row saved by saveListPosition, or to the top when none was
            // saved.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.reloadPending && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // A pending reload starts track 0 only when the service is stopped, or paused on
                // another playlist. The flag is cleared either way.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                this.reloadPending = false;
            }
        }
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.pritetix.aghanirrailjazs.Audio112916.PlaylistManager.action.SAVE", null, this, Audio112916_PlaylistManager.class);
        intent.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.FILENAME", "Audio112916_playlist.json");
        // The playlist must be set in the manager before startService, because the service saves
        // the current playlist.
        Audio112916_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives the playlist manager's broadcasts: loaded, not loaded, saved, expanded and
         * error.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean attach = true;
            String action = intent.getAction();
            if ("com.pritetix.aghanirrailjazs.Audio112916.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to hand the new list to the service is decided before the local list is
                // replaced: not without a service, and not when the service plays a different list
                // than the old local one.
                if (Audio112916.this.audioService == null
                        || Audio112916.this.audioService.getPlaylist() != null && !Audio112916.this.audioService.getPlaylist().isSamePlaylist(Audio112916.this.playlist)) {
                    attach = false;
                }
                Playlist.RepeatMode repeatMode = Audio112916.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio112916.this.loadShuffleMode();
                // The manager's current playlist is the loaded one; it receives the stored modes,
                // is reconciled with the service and shown, and then saved again.
                Playlist loaded = Audio112916_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio112916.this.playlist = loaded;
                    Audio112916.this.playlist.repeatMode = repeatMode;
                    Audio112916.this.playlist.shuffleMode = shuffleMode;
                    Audio112916.this.syncWithService(Audio112916.this.playlist);
                    Audio112916.this.refreshTrackList();
                    Audio112916.this.updateShuffleIcon(Audio112916.this.loadShuffleMode());
                    Audio112916.this.updateRepeatIcon(Audio112916.this.loadRepeatMode());
                    Audio112916.this.savePlaylistFile();
                    if (attach) {
                        Audio112916.this.audioService.setPlaylist(Audio112916.this.playlist);
                        Audio112916.this.audioService.startOffset = 0;
                    }
                    Audio112916.this.updateSeekBar();
                    // If the service is paused on this playlist, the time label starts blinking.
                    if (Audio112916.this.audioService != null && Audio112916.this.isPlayingThisPlaylist()
                            && Audio112916.this.audioService.getState() == AudioService.AudioPlaybackState.Paused) {
                        Audio112916.this.startBlinking();
                    }
                }
            } else if ("com.pritetix.aghanirrailjazs.Audio112916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A file that could not be loaded is rebuilt by expanding the resource arrays.
                Audio112916.this.expandPlaylist();
            } else if ("com.pritetix.aghanirrailjazs.Audio112916.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded list, but the list is not saved here, and the
                // spinner is hidden at the end even when no list came back.
                if (Audio112916.this.audioService == null
                        || Audio112916.this.audioService.getPlaylist() != null && !Audio112916.this.audioService.getPlaylist().isSamePlaylist(Audio112916.this.playlist)) {
                    attach = false;
                }
                Playlist.RepeatMode repeatMode = Audio112916.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio112916.this.loadShuffleMode();
                Playlist loaded = Audio112916_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio112916.this.playlist = loaded;
                    Audio112916.this.playlist.repeatMode = repeatMode;
                    Audio112916.this.playlist.shuffleMode = shuffleMode;
                    Audio112916.this.syncWithService(Audio112916.this.playlist);
                    Audio112916.this.refreshTrackList();
                    Audio112916.this.updateShuffleIcon(Audio112916.this.loadShuffleMode());
                    Audio112916.this.updateRepeatIcon(Audio112916.this.loadRepeatMode());
                    if (attach) {
                        Audio112916.this.audioService.setPlaylist(Audio112916.this.playlist);
                        Audio112916.this.audioService.startOffset = 0;
                    }
                }
                Audio112916.this.hideRefreshSpinner();
            } else if (!"com.pritetix.aghanirrailjazs.Audio112916.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pritetix.aghanirrailjazs.Audio112916.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status acts, by hiding the spinner; other statuses are
                // ignored.
                String statusName = intent.getStringExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio112916.this.hideRefreshSpinner();
                            break;
                        default:
                            break;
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to playback broadcasts only while the service plays this playlist, so another
         * screen's playback does not change this one.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio112916.this.isPlayingThisPlaylist()) {
                if ("com.pritetix.aghanirrailjazs.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.pritetix.aghanirrailjazs.extra.STATE");
                    intent.getIntExtra("com.pritetix.aghanirrailjazs.extra.PLAYER_TYPE", 0);
                    switch (AudioService.AudioPlaybackState.valueOf(state)) {
                        // Preparing shows the now-playing text and the pause button, stops the
                        // blink and resets the bar to 0:00.
                        case Preparing:
                            if (Audio112916.this.audioService != null) {
                                Audio112916.this.setTrackTitle(Audio112916.this.audioService.getNowPlayingText());
                            }
                            Audio112916.this.updatePlayButtons(true);
                            Audio112916.this.stopBlinking();
                            if (Audio112916.this.seekBar != null) {
                                Audio112916.this.seekBar.setProgress(0);
                            }
                            Audio112916.this.setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the bar, shows play, stops the blink and clears the title
                        // unless it is the no_track text.
                        case Stopped:
                            Audio112916.this.resetSeekBar();
                            Audio112916.this.updatePlayButtons(false);
                            Audio112916.this.stopBlinking();
                            if (Audio112916.this.statusText != null
                                    && !Audio112916.this.statusText.equals(Audio112916.this.getString(R.string.no_track))) {
                                Audio112916.this.setTrackTitle("");
                            }
                            break;
                        // Playing refreshes the seek bar, which restarts the progress updater.
                        case Playing:
                            Audio112916.this.updateSeekBar();
                            Audio112916.this.updatePlayButtons(true);
                            Audio112916.this.stopBlinking();
                            break;
                        // Paused shows play and starts the blink.
                        case Paused:
                            Audio112916.this.updatePlayButtons(false);
                            Audio112916.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // The rows are redrawn after each state change so the row state matches the
                    // player.
                    RecyclerView.Adapter adapter = Audio112916.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.pritetix.aghanirrailjazs.broadcast.POSITION_CHANGED".equals(action)) {
                    // A new position moves the bar and the time label.
                    if (Audio112916.this.seekBar != null) {
                        int position = intent.getIntExtra("com.pritetix.aghanirrailjazs.extra.SEEK_POSITION", 0);
                        Audio112916.this.seekBar.setProgress(position);
                        Audio112916.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.pritetix.aghanirrailjazs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.pritetix.aghanirrailjazs.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty text while stopped becomes empty
                    // unless the title already shows no_track.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Audio112916.this.audioService != null && Audio112916.this.audioService.getState() == AudioService.AudioPlaybackState.Stopped
                                && Audio112916.this.statusText != null
                                && !Audio112916.this.statusText.equals(Audio112916.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Audio112916.this.getString(R.string.no_track);
                    }
                    Audio112916.this.setTrackTitle(nowPlayingText);
                } else if (!"com.pritetix.aghanirrailjazs.broadcast.TRACK_CHANGED".equals(action)
                        && "com.pritetix.aghanirrailjazs.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title.
                    String errorMessage = intent.getStringExtra("com.pritetix.aghanirrailjazs.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio112916.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, services and list the task reads; it must be set before the
         * task runs.
         */
        Audio112916 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Nothing changes without a local playlist or a bound cache service.
            if (activity.playlist != null && activity.cacheService != null) {
                // An entry stays marked cached only when canStream is true and the file exists on
                // disk. Queued downloads resume only while connected.
                boolean verifyFiles = NetworkChecker.canStream();
                boolean resumeQueued = NetworkChecker.isConnected();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in, so no row
                    // counts as the current one.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop ends early once the task is cancelled.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            // A PLAYING or STREAMING entry that is not the current track of this
                            // playlist is set to STOPPED.
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached && !(verifyFiles && activity.isCachedFileOnDisk(uri))) {
                                    activity.cacheService.setCached(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheItemState state = cacheItem.state;
                                // A queued download is resumed only for a downloadable track that
                                // is not a live stream.
                                if (resumeQueued && state == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached files are checked.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).cached && !(verifyFiles && activity.isCachedFileOnDisk(uri))) {
                                activity.cacheService.setCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }
            // changed tells onPostExecute whether the rows must be redrawn.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Results of a cancelled task are dropped, and the rows are redrawn only when
            // something changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
