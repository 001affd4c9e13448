/*
 * An Android screen that plays one fixed audio playlist. It shows the tracks in a list, with
 * transport controls, shuffle and repeat indicators and a seek bar, and drives a bound
 * AudioService with start intents. If the track resources are not expandable, the playlist is
 * built directly from resource arrays. Otherwise Audio112913_PlaylistManager loads or expands it
 * in a service and reports back through PlaylistManagerReceiver, which hands the new list to
 * AudioService. Playback state comes back as broadcasts to AudioServiceReceiver and through a
 * one-second progress poll. Binding and receiver registration happen in onStart and are undone in
 * onStop, and shuffle and repeat modes persist in shared preferences.
 */
package com.pritetix.aghanirrailjazs;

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
 * The activity is its own click listener for the transport and indicator buttons. refreshTrackList
 * passes it to PlaylistAdapter in the same roles, so row taps arrive in onItemClick and row
 * long-presses arrive in onCreateItemContextMenu.
 */
public class Audio112913 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean sEnabled = true;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    /**
     * Written only by onToolbarSwatchReady and applied as the background of the music_controls
     * row.
     */
    private int controlsBackgroundColor;
    /**
     * Vertical scroll offset of the track info dialog's description. onSaveInstanceState reads it
     * live from the ScrollView, onCreate restores it, onPrepareDialog applies it after layout, and
     * it is reset to 0 whenever fresh track info is shown.
     */
    int trackInfoScrollY;

    /**
     * Pending permission state for a ringtone-style action. The type is 1, 2 or 3 (ringtone,
     * notification, alarm) and also serves as the runtime permission request code, and the track
     * id is a playlist position. Both are -1 when nothing is pending, and every terminal path
     * (grant, denial, dialog cancel) puts both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackId = -1;

    /**
     * Assigned once in onCreate. playTrackAt, onClick and the receivers call getAdapter on it
     * without a null check, so those paths rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view cannot be found so
     * that onSaveInstanceState can store it under "StatusText". The receiver compares it with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * This screen's copy of the playlist. onServiceConnected can swap it for the service's own
     * instance when both describe the same playlist, and PlaylistManagerReceiver replaces it with
     * whatever the manager loaded or expanded.
     */
    private Playlist playlist;
    /**
     * Index used with TrackLabels for the fallback share text. It stays -1 until onCreate fills it
     * with TrackLabels.getDefaultIndex.
     */
    int sourceId = -1;
    /**
     * Item whose details are being fetched for the info dialog. onSaveInstanceState parcels it
     * under "GettingTrackInfo", so a fetch in progress survives recreation and is restarted when
     * dialog 3 is prepared again.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask infoTask;
    /**
     * Compared by isNewStatusUri to decide whether a live stream gets a fresh stream-info fetch.
     * It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadStatusUri;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. It decides
     * between manager-driven loading and direct building in onCreate, and gates the playlist
     * reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are ready. onCreate clears
     * it, and onServiceConnected or refreshTrackList consumes it and sets it back to false.
     */
    private boolean pendingAutoPlay;

    private SeekBar seekBar;

    /**
     * needRefreshAction keeps the refresh item in the options menu. refreshing remembers that a
     * spinner was asked for before the menu item existed, and refreshItem is the live menu item or
     * null.
     */
    private boolean needRefreshAction;
    private boolean refreshing;
    private MenuItem refreshItem;

    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop. The null checks in onStart stop a second registration of the same receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * audioService is filled from the binder in audioConnection. serviceBinding marks a bind in
     * flight and serviceBound marks an established connection; onStart checks both so it never
     * issues a second bind.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Set true when the framework asks to retain a non-configuration instance and reset to false
     * in onPause.
     */
    private boolean retainingInstance;

    /**
     * Looked up lazily by updatePlayPauseButtons and onCreate, then kept for later visibility
     * toggles.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest pendingCacheRequest;

    /**
     * Feature switches for the row context menu and the share action. The ringtone entry
     * additionally requires telephony, checked by hasTelephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Toggled by the blinker to flash the current time while paused
    private boolean blinkOn = false;

    /**
     * Created with the activity, so it posts to the thread that built the activity. showTrackInfo
     * and the info fetch failures use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * Contents of the track info dialog (id 2). showingTrackInfo is true while it is up. All of
     * these are saved in onSaveInstanceState and read back in onCreate, so the dialog can be
     * refilled after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Connection for AudioService. On connect it records the service, refreshes the playback UI
     * and reconciles this screen's playlist with the service's.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is a ServiceBinder whose serviceRef yields the AudioService instance.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the UI reflects whatever the
            // service held at bind time.
            updatePlaybackUi();
            // A service that is already paused makes the current time flash straight away.
            if (audioService.getState() == AudioService.AudioPlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets this screen's list, with
                // playback starting at offset 0 and autoplay off. Nothing is played here unless
                // pendingAutoPlay asks for it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startOffset = 0;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Consumed once, here or in refreshTrackList, depending on which of the playlist
                // and the service arrives last.
                if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // Indicators are repainted from the stored preferences, not from either playlist.
            loadShuffleModeAndRepeatMode();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it stores the service and asks it for the file
     * "Audio112913_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.requestFile("Audio112913_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The pending cache request is dropped together with the connection.
            pendingCacheRequest = null;
        }
    };

    /**
     * Timer that flashes the current time while playback is paused. startBlinking runs it on
     * Paused, and stopBlinking halts it on Playing, Preparing and Stopped and restores visibility.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Alternates between VISIBLE and INVISIBLE on each tick. INVISIBLE keeps the
            // view's space, so the controls row does not shift while it blinks.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) from a recycled row, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // An invalid position leaves the menu empty.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // Without an item there is no info entry, only the generic title, though the sound
                // and share entries are still offered.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs both the feature switch and a device that reports telephony.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds share text for one item. The title is followed by its non-empty album, artist and
     * year in parentheses, joined by ", ". For example, title "Intro", empty album, artist "Band"
     * and year "2001" gives "Intro (Band, 2001)". The result is passed to the listening_to format
     * string; a null item gives that string with an empty label.
     */
    private String formatTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String withDetails = title + " (";
                    if (hasAlbum) {
                        withDetails += album;
                        if (hasArtist) {
                            withDetails = withDetails + ", " + artist;
                        }
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    } else if (hasArtist) {
                        withDetails += artist;
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    } else if (hasYear) {
                        withDetails += year;
                    }
                    label = withDetails + ")";
                } else {
                    label = title;
                }
                // Web links also carry their URI after a space, e.g. "Intro (Band, 2001) U" for
                // URI U.
                if (item.isWebLink()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            } else {
                // Without a title, the URI alone is the label, or the label stays empty if the URI
                // is empty too.
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, label);
    }

    /**
     * Records which action and row are waiting on storage permission. Without permission, it
     * either shows a rationale dialog or asks the system directly, and the grant arrives in
     * onRequestPermissionsResult with the type as request code. With permission already held, it
     * sets the sound at once and clears the pending pair.
     */
    private void ensureStoragePermission(final int pendingPermissionType, final int pendingTrackId) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackId = pendingTrackId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Only the positive button goes on to the system prompt; every other
                        // outcome clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio112913.this.pendingPermissionType = -1;
                                Audio112913.this.pendingTrackId = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the recorded type (1, 2 or 3), which
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio112913.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio112913.this.pendingPermissionType);
                                break;
                            }
                            default: {
                                Audio112913.this.pendingPermissionType = -1;
                                Audio112913.this.pendingTrackId = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio112913.this.pendingPermissionType = -1;
                        Audio112913.this.pendingTrackId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
            }
        } else {
            // Types 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm kinds.
            // Any other value sets nothing, and the pending pair is still cleared.
            switch (pendingPermissionType) {
                case 1: {
                    this.setRingtoneFor(pendingTrackId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setRingtoneFor(pendingTrackId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setRingtoneFor(pendingTrackId, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingPermissionType = -1;
            this.pendingTrackId = -1;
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared resolver whether the "material" parent is reachable from this screen.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            // A refresh that started before the menu existed gets its spinner now, and
            // showRefreshProgress clears the flag.
            if (this.refreshing) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * handled is true when the item is handled here. Anything left false also goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // Stop counts as handled even without a bound service, so it never reaches super.
            case R.id.stop: {
                handled = true;
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, (Context) this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            case R.id.share: {
                // Share text is chosen in order. First comes the service's now-playing text when
                // the service is prepared, unless it equals no_track, plus the current web link's
                // URI. Next comes the label of the playlist's current item. Last comes the
                // listening_to text for the sourceId label.
                String shareText = "";
                AudioItem currentItem = null;
                String currentTitle = null;
                if (this.audioService != null && this.audioService.isPrepared()) {
                    currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[]{currentTitle});
                    }
                    currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.formatTrackLabel(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[]{TrackLabels.getLabel((Context) this, this.sourceId)});
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                handled = true;
                // This action only reports that there is no current track.
                Toast.makeText((Context) this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Repeat choices are handled here only when a playlist exists; otherwise they fall
            // through to super.
            case R.id.repeat_mode_all: {
                handled = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                handled = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                handled = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                // Shuffle changes apply even without a playlist, but handled stays false, so
                // super also receives the item.
                handled = false;
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                handled = false;
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Refresh stores the list position and player state first, then re-expands the
            // playlist through the manager.
            case R.id.refresh: {
                handled = true;
                this.savePlaybackState();
                this.expandPlaylist();
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    private void expandPlaylist() {
        // Starts the manager's EXPAND action. A playlist built from this screen's path, stored
        // modes and owner class is placed in the manager's static slot first. The intent carries
        // the resource ids of the four track arrays, the JSON file name and a request to save
        // after expanding. The outcome comes back as a PLAYLIST_EXPANDED or ERROR broadcast to
        // PlaylistManagerReceiver.
        final Intent intent = new Intent("com.pritetix.aghanirrailjazs.Audio112913.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), (Class) Audio112913_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder((Context) this);
        playlistBuilder.path = "Audio112913/playlist_565267_550641_112913";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.loadShuffleMode();
        playlistBuilder.repeatMode = this.loadRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio112913_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio112913_track_files);
        intent.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio112913_track_titles);
        intent.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio112913_track_descriptions);
        intent.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio112913_track_types);
        intent.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.FILENAME", "Audio112913_playlist.json");
        intent.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner stays until hideRefreshProgress runs on PLAYLIST_EXPANDED, on an
        // ERROR_EXPANDING error or in onStop.
        this.showRefreshProgress();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                final MenuItem checkedShuffleItem = shuffleMenu.findItem((this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                int checkedRepeatId = 0;
                // Any repeat mode outside the three known ones shows as off.
                switch (repeatMode) {
                    default: {
                        checkedRepeatId = R.id.repeat_mode_off;
                        break;
                    }
                    case OFF: {
                        checkedRepeatId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedRepeatId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedRepeatId = R.id.repeat_mode_all;
                        break;
                    }
                }
                final MenuItem checkedRepeatItem = repeatMenu.findItem(checkedRepeatId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * True only when the service and this screen hold the same playlist per isSamePlaylist. The
     * seek bar, the prev/next routing and every receiver update depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * maxAgeMillis is the MAX_AGE_MILLISECS extra. Callers pass 86,400,000 (24 x 60 x 60 x 1000,
     * one day) or 0.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // Asks the manager to load the saved JSON playlist, passing the maximum age. The reply is
        // PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which makes the
        // receiver expand instead.
        final Intent intent = new Intent("com.pritetix.aghanirrailjazs.Audio112913.PlaylistManager.action.LOAD", (Uri) null, (Context) this, (Class) Audio112913_PlaylistManager.class);
        intent.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.FILENAME", "Audio112913_playlist.json");
        intent.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * True for a non-null URL that differs from lastBadStatusUri; null is never new.
     */
    private boolean isNewStatusUri(final String url) {
        return url != null && !url.equals(this.lastBadStatusUri);
    }

    private boolean isCachedFileAvailable(final String url) {
        // False without a bound cache service or with a null or empty URL. Otherwise it checks
        // that the file at the cache service's path for that URL exists.
        return this.audioCacheService != null && url != null && url.length() > 0 && new File(this.audioCacheService.getFilePath(url)).exists();
    }

    /**
     * One Toast is reused, so quick repeated taps on shuffle or repeat replace the visible text
     * instead of queueing a toast per tap.
     */
    private Toast toast = null;

    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText((Context) this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText((CharSequence) text);
                this.toast.show();
            }
        }
    }

    /**
     * Returns the display name for a RingtoneManager kind and throws IllegalArgumentException for
     * anything else. setRingtoneFor only passes the three kinds it maps from types 1 to 3.
     */
    private String getRingtoneTypeName(final int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return name;
    }

    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this playlist. The hidden button is GONE, so it takes no space.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        // The pause button needs both a playing service and this screen's playlist in it. A
        // service playing another playlist still shows play here.
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * position is a playlist position and type a ringtone kind (1, 2 or 4). Checks run in order:
     * external storage mounted, playlist present, item found, not a live stream, and telephony for
     * kind 1. Each failure shows a long toast; the work itself runs in SetRingtoneService.
     */
    private void setRingtoneFor(final int position, final int type) {
        // Storage is checked first, so an unmounted card reports the missing-storage message even
        // when there is no playlist.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                // An out-of-range position is treated like a missing item and reported with the
                // could-not-get-item toast.
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams cannot become a sound, whatever the kind.
                    if (item.type.isLiveStream()) {
                        Toast.makeText((Context) this, (CharSequence) this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText((Context) this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item is parcelled together with the playlist folder and the kind.
                        // SetRingtoneService answers with RINGTONE_SET or ERROR broadcasts to
                        // SetRingtoneReceiver.
                        final Intent intent = new Intent((Context) this, (Class) SetRingtoneService.class);
                        intent.putExtra("com.pritetix.aghanirrailjazs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pritetix.aghanirrailjazs.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.pritetix.aghanirrailjazs.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText((Context) this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText((Context) this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText((Context) this, (CharSequence) this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23), writing system settings needs no separate grant, so this is
        // always true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite((Context) this);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
     * none.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void requestSettingsPermission(final int pendingPermissionType, final int pendingTrackId) {
        // Records the pending action, then explains the need for write-settings access. OK opens
        // the system settings screen for this package with request code 50, and onActivityResult
        // continues from there. Cancel, other buttons and dismissal clear the pending pair.
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackId = pendingTrackId;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio112913.this.pendingPermissionType = -1;
                        Audio112913.this.pendingTrackId = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI targets this app's own entry in the write-settings
                        // screen.
                        intent.setData(Uri.parse("package:com.pritetix.aghanirrailjazs"));
                        Audio112913.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio112913.this.pendingPermissionType = -1;
                        Audio112913.this.pendingTrackId = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio112913.this.pendingPermissionType = -1;
                Audio112913.this.pendingTrackId = -1;
            }
        });
    }

    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        // The cached view is nulled by playTrackAt and onStop. updatePlaybackUi treats a null
        // cache as the sign that the title must be set from the service.
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText((CharSequence) statusText);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText((CharSequence) text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText((CharSequence) text);
        }
    }

    /**
     * Moves the playlist cursor to position, then hands the whole playlist to the service and
     * starts that track. While the service reference is null or the adapter has no item there, only
     * the cursor moves.
     */
    private void playTrackAt(final int position) {
        // The cursor moves first, so even without a service the list shows the chosen row as
        // current.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        // The adapter decides whether the position holds an item. A position it cannot resolve
        // leaves only the cursor change.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(position);
        }
        if (item != null && this.audioService != null) {
            // The service gets this screen's whole list and starts at offset 0 without autoplay.
            // The PLAY intent's TRACK_INDEX then picks the row.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startOffset = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, (Context) this, this.audioService.getClass());
            intent.putExtra("com.pritetix.aghanirrailjazs.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Dropping the cached title view makes updatePlaybackUi refill the title from the
            // service's now-playing text.
            this.trackTitleView = null;
            // If no connection exists yet, the same PLAY intent is used to bind, and
            // onServiceConnected refreshes the UI on arrival.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }
    }

    /**
     * color is the toolbar swatch color, or -1 to take the color from the toolbar_theme attribute.
     * Play, pause, prev, next, the title and both time labels use the active color. The shuffle
     * and repeat indicators start with the inactive color, and their updaters switch to active
     * when a mode is on. If toolbar_theme does not resolve, the previous active color stays.
     */
    private void applyThemeColors(final int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.getAttributeResourceId((Context) this, R.attr.toolbar_theme);
            // When the toolbar_theme attribute does not resolve, activeColor keeps its previous
            // value.
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColors((Context) this, toolbarTheme));
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        // inactiveColor starts equal to activeColor and is replaced by the theme's icon tint,
        // computed against the active color, when the toolbar theme resolves.
        final int toolbarTheme = ThemeUtils.getAttributeResourceId((Context) this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getIconTint(ThemeUtils.getThemeColors((Context) this, toolbarTheme), this.activeColor);
        }
        final ImageView playView = this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.activeColor);
        }
        final TextView currentTimeText = this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }
        final ImageView prevView = this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }
    }

    private View trackInfoView;

    /**
     * SEQUENTIAL and unknown modes restore the plain shuffle icon in the inactive color. SHUFFLE
     * only recolors whatever icon is shown.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's, updates the indicator and
     * stores the mode name under PLAYLIST_MODE. A null or empty toastText shows no toast, which is
     * how the options menu stays silent.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // The local list is reshuffled every time shuffle is chosen, including when shuffle
            // was already on.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist currentPlaylist;
        if (this.audioService != null) {
            currentPlaylist = this.audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled separately only when there is no local list or its
            // order differs from the local one. This keeps one shared order from being shuffled
            // twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !currentPlaylist.hasSameOrder(this.playlist))) {
                currentPlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // The preferences file "com.pritetix.aghanirrailjazs.AudioActivity" holds both
        // PLAYLIST_MODE and REPEAT_MODE. commit writes synchronously, so an immediate
        // loadShuffleMode sees the new value.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.pritetix.aghanirrailjazs.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * The stored name wins and defaults to SEQUENTIAL when absent. valueOf throws
     * IllegalArgumentException for a name that no longer matches a constant. The playlist and
     * service fallbacks run only if the preferences object itself is null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.pritetix.aghanirrailjazs.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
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

    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        // ONE_TRACK swaps in the repeat-one icon. OFF and unknown modes show the plain icon in the
        // inactive color, and ALL_TRACKS shows the plain icon in the active color.
        final ImageView imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor((Context) this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        // Same lookup order as loadShuffleMode, under REPEAT_MODE with OFF as the default.
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.pritetix.aghanirrailjazs.AudioActivity", Context.MODE_PRIVATE);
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

    private void loadShuffleModeAndRepeatMode() {
        // Repaints both indicators from the stored modes only.
        this.updateShuffleIndicator(this.loadShuffleMode());
        this.updateRepeatIndicator(this.loadRepeatMode());
    }

    /**
     * Applies a repeat mode everywhere in turn: the service, the local playlist, the indicator and
     * the stored preference. A toast follows only for non-empty text, so menu choices pass null
     * and stay silent while indicator taps pass a message.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.pritetix.aghanirrailjazs.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener that tells them apart by the which argument. The
        // cancel listener covers back presses and outside touches, which press no button.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    // Moves the service to the newly loaded playlist, keeping the track it is currently on
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. A service with no playlist simply
        // receives the new one.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                // Playlist.sync runs before the comparison.
                Playlist.sync();
                // The receivers replace this.playlist before calling here, so this compares the
                // service's list with the newly loaded one. A service holding some other playlist
                // keeps it and the method returns without touching the service.
                if (!currentPlaylist.matches(this.playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    // The service's cursor is trusted only when it points at the item actually
                    // playing. Otherwise the item is searched in the new list by identity and then
                    // by URI. For example, if the service is on item X, which sits at index 7 in
                    // the new list, the new list's cursor becomes 7.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A search miss (-1) leaves the new list's cursor where it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state, so the rows show Playing or
                // Paused correctly after the swap.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startOffset = 0;
        }
    }

    private void stopBlinking() {
        // Visibility is forced back to VISIBLE so a stop never leaves the time hidden mid-blink.
        // Nothing happens before the time view has been looked up.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Puts the seek bar back to 0 and the label to "0:00". Used when the service reports Stopped.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50 is the request code used when opening the write-settings screen. With the grant
        // present, a still-pending action goes on to the storage check; without it, the pending
        // action is dropped. super runs for every result.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackId != -1) {
                    this.ensureStoragePermission(this.pendingPermissionType, this.pendingTrackId);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands this screen's list to the service and starts at the playlist's current
            // index, or 0 when there is no playlist. The service's answers then arrive through
            // AudioServiceReceiver.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startOffset = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, (Context) this, this.audioService.getClass());
                    intent.putExtra("com.pritetix.aghanirrailjazs.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pritetix.aghanirrailjazs.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, (Context) this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, (Context) this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service is playing this playlist, prev and next become service
                // actions. Otherwise only the local cursor moves and the list is redrawn, so no
                // sound starts.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getRewindAction(), (Uri) null, (Context) this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText((Context) this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getSkipAction(), (Uri) null, (Context) this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText((Context) this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles against the stored mode, not the playlist field, so the result matches
                // what the indicator shows.
                if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // per step. For example, stored ONE_TRACK becomes ALL_TRACKS with the
                // repeating_all_songs message.
                final Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // Each sound kind first needs write-settings access and then storage access.
                // Either step may pause in a dialog and resume from onActivityResult or
                // onRequestPermissionsResult.
                case 1: {
                    handled = true;
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(1, itemId);
                            break;
                        }
                        this.requestSettingsPermission(1, itemId);
                        break;
                    }
                    break;
                }
                case 2: {
                    handled = true;
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(2, itemId);
                            break;
                        }
                        this.requestSettingsPermission(2, itemId);
                        break;
                    }
                    break;
                }
                case 3: {
                    handled = true;
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(3, itemId);
                            break;
                        }
                        this.requestSettingsPermission(3, itemId);
                        break;
                    }
                    break;
                }
                // Sharing a row uses its formatted label, falls back to the sourceId label, and
                // reports a missing item or playlist with a toast instead.
                case 4: {
                    handled = true;
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String trackLabel = this.formatTrackLabel(item);
                                if (trackLabel.length() == 0) {
                                    trackLabel = this.getString(R.string.listening_to, new Object[]{TrackLabels.getLabel((Context) this, this.sourceId)});
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", trackLabel);
                            } else {
                                Toast.makeText((Context) this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText((Context) this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 6: {
                    handled = true;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            // The item is recorded before dialog 3 is shown, because
                            // onPrepareDialog reads pendingInfoItem to start the fetch.
                            this.pendingInfoItem = item;
                            this.showDialog(3);
                            break;
                        }
                        break;
                    }
                    break;
                }
                // Groups 11 and 12 differ only in the autoplay choice: true for 11, false for 12.
                // It is passed as the third download argument when the cache service is bound, or
                // as the AUTOPLAY extra on a DOWNLOAD intent when it is not. Live streams and
                // non-downloadable items are skipped.
                case 11: {
                    handled = true;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true);
                                break;
                            }
                            final Intent intent = new Intent("com.pritetix.aghanirrailjazs.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), (Class) AudioCacheService.class);
                            intent.putExtra("com.pritetix.aghanirrailjazs.extra.FROM_URI", item.uri);
                            intent.putExtra("com.pritetix.aghanirrailjazs.extra.AUTOPLAY", true);
                            this.startService(intent);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 12: {
                    handled = true;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, false);
                                break;
                            }
                            final Intent intent = new Intent("com.pritetix.aghanirrailjazs.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), (Class) AudioCacheService.class);
                            intent.putExtra("com.pritetix.aghanirrailjazs.extra.FROM_URI", item.uri);
                            intent.putExtra("com.pritetix.aghanirrailjazs.extra.AUTOPLAY", false);
                            this.startService(intent);
                            break;
                        }
                        break;
                    }
                    break;
                }
                // Cancelling needs a bound cache service and has no intent fallback.
                case 13: {
                    handled = true;
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                            break;
                        }
                        break;
                    }
                    break;
                }
                // Groups 14 and 15 both play the row through playTrackAt.
                case 14: {
                    handled = true;
                    this.playTrackAt(itemId);
                    break;
                }
                case 15: {
                    handled = true;
                    this.playTrackAt(itemId);
                    break;
                }
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing. Otherwise the action is consumed silently.
                case 16: {
                    handled = true;
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startOffset = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, (Context) this, this.audioService.getClass()));
                        break;
                    }
                    break;
                }
                case 17: {
                    handled = true;
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startOffset = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, (Context) this, this.audioService.getClass()));
                        break;
                    }
                    break;
                }
                // Rewinds a row to its start. The current track of the playing playlist is also
                // seeked to 0. The cache service's saved progress for the row's URI is zeroed
                // whenever that service is bound, and the list is redrawn only if something
                // changed.
                case 18: {
                    handled = true;
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startOffset = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            break;
                        }
                        break;
                    }
                    break;
                }
                // Deletes the cached copy directly when the cache service is bound, or through a
                // DELETE intent otherwise.
                case 19: {
                    handled = true;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(item.uri);
                                break;
                            }
                            final Intent intent = new Intent("com.pritetix.aghanirrailjazs.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), (Class) AudioCacheService.class);
                            intent.putExtra("com.pritetix.aghanirrailjazs.extra.FROM_URI", item.uri);
                            this.startService(intent);
                            break;
                        }
                        break;
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio112913_activity_title);
        // The controls live in a ViewStub that is replaced by the music_controls layout. If
        // inflation yields no view, the stub is hidden.
        final ViewStub viewStub = this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            // onToolbarSwatchReady later looks up R.id.music_controls as a LinearLayout.
            viewStub.setInflatedId(View.NO_ID);
            final View controls = viewStub.inflate();
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        (this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler)).setHasFixedSize(true);
        // A vertical LinearLayoutManager is kept in a field so savePlaybackState and
        // refreshTrackList can read and restore the first visible row.
        this.layoutManager = new LinearLayoutManager((Context) this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.sourceId == -1) {
            this.sourceId = TrackLabels.getDefaultIndex((Context) this);
        }
        boolean gettingTrackInfo;
        // A non-null bundle means recreation. The keys read here are the ones written in
        // onSaveInstanceState.
        if (bundle != null) {
            final boolean showing = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadStatusUri = bundle.getString("LastBad7Html");
            this.pendingInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // Track info counts as in progress when an item was mid-fetch or the dialog was
            // showing.
            gettingTrackInfo = this.pendingInfoItem != null ? true : showing;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshing = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        this.pendingAutoPlay = false;
        // The manager is idle here. An expandable playlist is loaded with a one-day limit, or 0
        // when track info was showing or being fetched. For example, a fresh start passes
        // 86,400,000. Otherwise the playlist is built synchronously from the four resource arrays
        // and the list is filled immediately.
        if (!Audio112913_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable((Context) this, R.array.Audio112913_track_types, R.array.Audio112913_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder((Context) this);
                playlistBuilder.path = "Audio112913/playlist_565267_550641_112913";
                final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources((Context) this, R.array.Audio112913_track_files, R.array.Audio112913_track_titles, R.array.Audio112913_track_descriptions, R.array.Audio112913_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.loadShuffleMode();
                resourceBuilder.repeatMode = this.loadRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshTrackList();
            }
        } else {
            // The manager is already busy. Only a fresh start recomputes expandability, and the
            // result arrives later by broadcast; a running expansion gets its spinner now.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable((Context) this, R.array.Audio112913_track_types, R.array.Audio112913_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio112913_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBannerHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The display's rotation is recorded in lastRotation.
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // Theme colors come from toolbar_theme until onToolbarSwatchReady supplies a swatch color.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from((Context) this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Both OK and cancel clear showingTrackInfo, so onSaveInstanceState stops
                        // restoring the dialog.
                        Audio112913.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio112913.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog((Context) this);
                dialog = progressDialog;
                progressDialog.setMessage((CharSequence) this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and removes dialog 3, so
                        // the next request builds a fresh one.
                        if (Audio112913.this.infoTask != null) {
                            Audio112913.this.infoTask.cancel(true);
                            Audio112913.this.infoTask = null;
                            Audio112913.this.pendingInfoItem = null;
                            Audio112913.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        // The running info fetch is cancelled and the service reference dropped. The service
        // binding itself was already released in onStop.
        super.onDestroy();
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingInfoItem = null;
        this.audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are stored on every pause, not only when leaving
        // the screen.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    private int lastRotation = -1;

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Without the showing flag or an inflated view, the dialog keeps whatever it displayed
            // before.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText((CharSequence) this.trackInfoTitle);
                    } else {
                        titleText.setText((CharSequence) this.getString(R.string.track_has_no_title));
                    }
                }
                // Each section hides its heading, divider and text together when its value is
                // null or empty.
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                // Artist, album, year, stream status and description each follow the same pattern.
                // Any of the three views may be absent from the layout, which is why each is
                // null-checked separately.
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText((CharSequence) this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText((CharSequence) this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText((CharSequence) this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText((CharSequence) this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText((CharSequence) this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted to run after the dialog is laid out; scrolling
                        // before layout would have no content height to scroll into.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio112913.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Copied to a local because the catch path clears the field but still needs the item.
            final AudioItem pendingInfoItem = this.pendingInfoItem;
            if (pendingInfoItem != null) {
                // A live stream fetches stream info only for a URL that isNewStatusUri accepts;
                // otherwise the dialog shows the item with an empty entry.
                if (pendingInfoItem.type.isLiveStream()) {
                    if (this.isNewStatusUri(pendingInfoItem.uri)) {
                        this.pendingInfoItem = pendingInfoItem;
                        // Stream info is fetched with StreamTrackInfoTask, and the listener
                        // reports back through showTrackInfo.
                        final StreamTrackInfoTask streamTask = new StreamTrackInfoTask(new Audio112913_TrackInfoDownloadListener(this, pendingInfoItem));
                        this.infoTask = streamTask;
                        streamTask.execute(new String[]{pendingInfoItem.uri});
                    } else {
                        this.showTrackInfo(pendingInfoItem, TrackEntry.empty());
                    }
                } else {
                    this.pendingInfoItem = pendingInfoItem;
                    final TrackInfoListener trackInfoListener = new Audio112913_TrackMetadataListener(this, pendingInfoItem);
                    // Packaged assets are read through a file descriptor. Other items are fetched
                    // remotely by URI with RemoteTrackInfoTask.
                    if (pendingInfoItem.isAsset()) {
                        final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
                        this.infoTask = assetTask;
                        try {
                            final String url = pendingInfoItem.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            // The asset path joins the playlist folder and the URI. For example,
                            // folder "music" and URI "a.mp3" give "music/a.mp3", while a null or
                            // empty folder leaves "a.mp3".
                            final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException ex) {
                            // A missing asset clears the fetch state and posts
                            // Audio112913_ShowTrackInfoRunnable with the item instead of leaving
                            // the progress dialog up.
                            ex.printStackTrace();
                            this.infoTask = null;
                            this.pendingInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio112913_ShowTrackInfoRunnable(this, pendingInfoItem));
                            }
                        }
                    } else {
                        final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoListener);
                        this.infoTask = remoteTask;
                        remoteTask.execute(new String[]{pendingInfoItem.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no item to fetch, Audio112913_ShowTrackInfoFailedRunnable is posted
                // instead.
                this.handler.post(new Audio112913_ShowTrackInfoFailedRunnable(this));
            }
        }
    }

    /**
     * Clears the fetch state and the dialog scroll.
     */
    void refreshNowPlayingInfo() {
        this.infoTask = null;
        this.pendingInfoItem = null;
        this.trackInfoScrollY = 0;
    }

    /**
     * May be called from a fetch listener on any thread. All view work is posted to the handler,
     * so only the two fetch fields are cleared on the caller's thread.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackEntry trackEntry) {
        this.infoTask = null;
        this.pendingInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next fetch
                    // recreates it through onCreateDialog.
                    Audio112913.this.removeDialog(3);
                    final String newline = System.getProperty("line.separator");
                    // The empty entry is recognised by identity with TrackEntry.empty(). In that
                    // case the title is the item's own and the stream status section is blank, so
                    // it is hidden.
                    if (trackEntry == null || trackEntry == TrackEntry.empty()) {
                        Audio112913.this.trackInfoTitle = audioItem.title;
                        Audio112913.this.trackInfoShoutcast = "";
                    } else {
                        if (trackEntry.getSongTitle().length() > 0) {
                            // A known song title goes two line separators below the item title.
                            Audio112913.this.trackInfoTitle = audioItem.title + newline + newline + trackEntry.getSongTitle();
                        } else {
                            Audio112913.this.trackInfoTitle = audioItem.title;
                        }
                        // The stream section has five lines joined by the system line separator:
                        // online or offline status, current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        String trackInfoShoutcast = (trackEntry.online != 0) ? Audio112913.this.getString(R.string.metadata_status_online) : Audio112913.this.getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = trackInfoShoutcast + newline + Audio112913.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackEntry.currentListeners), Integer.valueOf(trackEntry.uniqueListeners)}) + newline + Audio112913.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackEntry.peakListeners)}) + newline + Audio112913.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackEntry.maxListeners)}) + newline + Audio112913.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackEntry.bitrate)});
                        Audio112913.this.trackInfoShoutcast = trackInfoShoutcast;
                    }
                    // Artist, album and year are always blank after a fetch, so those dialog
                    // sections are hidden. The description comes from the item.
                    Audio112913.this.trackInfoArtist = "";
                    Audio112913.this.trackInfoAlbum = "";
                    Audio112913.this.trackInfoYear = "";
                    Audio112913.this.trackInfoDescription = audioItem.description;
                    Audio112913.this.trackInfoScrollY = 0;
                    Audio112913.this.showingTrackInfo = true;
                    Audio112913.this.showDialog(2);
                    Audio112913.this.isNewStatusUri(audioItem.uri);
                }
            });
        }
    }

    private Runnable progressUpdater = new Runnable() {
        // Polls the service each second. The seek bar and time label take the service's current
        // position, on the same scale as setMax(getDuration()) in updatePlaybackUi. The runnable
        // reschedules itself only while the service reports playing, so pausing ends the loop.
        @Override
        public final void run() {
            if (Audio112913.this.audioService != null) {
                if (Audio112913.this.seekBar != null) {
                    final int position = Audio112913.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio112913.this.seekBar.setProgress(position);
                        Audio112913.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio112913.this.seekBar.setProgress(position);
                        Audio112913.this.setCurrentTimeText("0:00");
                    }
                    if (Audio112913.this.audioService.isPlaying()) {
                        Audio112913.this.seekBar.postDelayed(Audio112913.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void savePlaylist() {
        // The playlist is published through the manager's static slot before the SAVE intent,
        // because the intent carries only the file name.
        final Intent intent = new Intent("com.pritetix.aghanirrailjazs.Audio112913.PlaylistManager.action.SAVE", (Uri) null, (Context) this, (Class) Audio112913_PlaylistManager.class);
        intent.putExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.FILENAME", "Audio112913_playlist.json");
        Audio112913_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void savePlaybackState() {
        // Stores the first fully visible row (0 when none is fully visible, i.e. NO_POSITION) plus
        // the playlist's player state and current index. These go in this activity's own
        // preferences, separate from the shuffle and repeat file, and refreshTrackList scrolls
        // back to listIndex.
        if (this.layoutManager != null) {
            final int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex;
            if (firstVisible == RecyclerView.NO_POSITION) {
                listIndex = 0;
            } else {
                listIndex = firstVisible;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void showRefreshProgress() {
        // With the menu item present, its action view becomes an indeterminate spinner. Without
        // it, refreshing is set so onCreateOptionsMenu can show the spinner once the item exists.
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            this.refreshing = false;
        } else {
            this.refreshing = true;
        }
    }

    void hideRefreshProgress() {
        // Restores the plain refresh icon and cancels any deferred spinner.
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.refreshing = false;
    }

    private void updatePlaybackUi() {
        // Re-finds the seek bar each time, because onStop drops the reference. The bar is enabled
        // only while the service plays this playlist. A prepared player supplies the maximum,
        // position, duration and title, and starts the progress poll if playing.
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, which
                    // playTrackAt and onStop arrange by nulling it.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is replaced on every call.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only the user's drags seek, and only on the playing playlist. The time
                        // label follows the thumb either way.
                        if (fromUser && Audio112913.this.audioService != null) {
                            if (Audio112913.this.isPlayingCurrentPlaylist()) {
                                Audio112913.this.audioService.seekTo(progress);
                            }
                            Audio112913.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFor(this.pendingTrackId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFor(this.pendingTrackId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFor(this.pendingTrackId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingTrackId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-driven playlists are refreshed on return. EXPANDED triggers a new expansion
        // and SAVED a load with the one-day limit; other statuses leave the list as it is.
        if (this.playlistExpandable) {
            AdBannerHelper.refresh();
            final PlaylistStatus status = Audio112913_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause resets the
        // flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadStatusUri);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshing);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        // Binds the service, registers the three receivers and refreshes the UI. The paired undo
        // steps are in onStop.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // Binding with the START action and BIND_AUTO_CREATE creates the service if needed.
            // audioConnection receives it asynchronously, so serviceBinding blocks a second bind
            // meanwhile.
            final Intent intent = new Intent("com.pritetix.aghanirrailjazs.audio.action.START", (Uri) null, (Context) this, (Class) AudioService.class);
            intent.putExtra("com.pritetix.aghanirrailjazs.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // Playback broadcasts (state, now-playing text, position, track, error) for
            // AudioServiceReceiver.
            final IntentFilter intentFilter = new IntentFilter("com.pritetix.aghanirrailjazs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pritetix.aghanirrailjazs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pritetix.aghanirrailjazs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pritetix.aghanirrailjazs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pritetix.aghanirrailjazs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver((BroadcastReceiver) this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            // Results of SetRingtoneService.
            final IntentFilter intentFilter = new IntentFilter("com.pritetix.aghanirrailjazs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pritetix.aghanirrailjazs.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver((BroadcastReceiver) this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            // Manager outcomes for this screen's playlist: loaded, not loaded, saved, expanded and
            // error.
            final IntentFilter intentFilter = new IntentFilter("com.pritetix.aghanirrailjazs.Audio112913.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pritetix.aghanirrailjazs.Audio112913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pritetix.aghanirrailjazs.Audio112913.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pritetix.aghanirrailjazs.Audio112913.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pritetix.aghanirrailjazs.Audio112913.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver((BroadcastReceiver) this.playlistReceiver, intentFilter);
            }
        }
        // The UI is refreshed even before the bind completes, disabling the seek bar while there
        // is no service; onServiceConnected refreshes it again.
        this.updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio112913_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A bind still in flight is unbound too, so a late connection does not arrive after the
        // screen has stopped.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver((BroadcastReceiver) this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver((BroadcastReceiver) this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver((BroadcastReceiver) this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped here; updatePlaybackUi and setTrackTitle look them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    void refreshTrackList() {
        // Creates the adapter once and afterwards only swaps its playlist. It then scrolls to the
        // saved list position and honours a pending autoplay.
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter((Context) this, this, this, this.playlist, R.layout.audio_list_row_audio112913));
            } else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.pendingAutoPlay && this.playlist != null && this.audioService != null) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Track 0 starts only when the service is stopped, or paused on a different
                // playlist. Either way the pending request is cleared.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(0);
                }
                this.pendingAutoPlay = false;
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int accentColor) {
        // A swatch of -1 leaves the controls background unchanged. accentColor goes to
        // applyThemeColors, where -1 also means use the theme color.
        if (swatch != -1) {
            this.controlsBackgroundColor = swatch;
            final LinearLayout linearLayout = this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        this.applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio112913.this.isPlayingCurrentPlaylist()) {
                if ("com.pritetix.aghanirrailjazs.broadcast.STATE_CHANGED".equals(action)) {
                    // The state arrives as an enum name. valueOf throws for a missing or unknown
                    // name.
                    final AudioService.AudioPlaybackState state = AudioService.AudioPlaybackState.valueOf(intent.getStringExtra("com.pritetix.aghanirrailjazs.extra.STATE"));
                    intent.getIntExtra("com.pritetix.aghanirrailjazs.extra.PLAYER_TYPE", 0);
                    switch (state) {
                        case Stopped: {
                            Audio112913.this.resetSeekBar();
                            Audio112913.this.updatePlayPauseButtons(false);
                            Audio112913.this.stopBlinking();
                            // A stop blanks the title unless it already reads no_track.
                            if (Audio112913.this.statusText != null && !Audio112913.this.statusText.equals(Audio112913.this.getString(R.string.no_track))) {
                                Audio112913.this.setTrackTitle("");
                                break;
                            }
                            break;
                        }
                        case Playing: {
                            Audio112913.this.updatePlaybackUi();
                            Audio112913.this.updatePlayPauseButtons(true);
                            Audio112913.this.stopBlinking();
                            break;
                        }
                        case Paused: {
                            Audio112913.this.updatePlayPauseButtons(false);
                            Audio112913.this.startBlinking();
                            break;
                        }
                        case Preparing: {
                            if (Audio112913.this.audioService != null) {
                                Audio112913.this.setTrackTitle(Audio112913.this.audioService.getNowPlayingText());
                            }
                            Audio112913.this.updatePlayPauseButtons(true);
                            Audio112913.this.stopBlinking();
                            if (Audio112913.this.seekBar != null) {
                                Audio112913.this.seekBar.setProgress(0);
                            }
                            Audio112913.this.setCurrentTimeText("0:00");
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Every state change redraws the list so row markers follow the service.
                    final RecyclerView.Adapter adapter = Audio112913.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.pritetix.aghanirrailjazs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio112913.this.seekBar != null) {
                        final int position = intent.getIntExtra("com.pritetix.aghanirrailjazs.extra.SEEK_POSITION", 0);
                        Audio112913.this.seekBar.setProgress(position);
                        Audio112913.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.pritetix.aghanirrailjazs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.pritetix.aghanirrailjazs.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text becomes no_track. While the service is stopped, a
                    // real text is shown blank unless the title already reads no_track.
                    if (text == null || text.length() == 0) {
                        text = Audio112913.this.getString(R.string.no_track);
                    } else if (Audio112913.this.audioService != null && Audio112913.this.audioService.getState() == AudioService.AudioPlaybackState.Stopped && Audio112913.this.statusText != null && !Audio112913.this.statusText.equals(Audio112913.this.getString(R.string.no_track))) {
                        text = "";
                    }
                    Audio112913.this.setTrackTitle(text);
                } else if (!"com.pritetix.aghanirrailjazs.broadcast.TRACK_CHANGED".equals(action) && "com.pritetix.aghanirrailjazs.broadcast.ERROR".equals(action)) {
                    final String message = intent.getStringExtra("com.pritetix.aghanirrailjazs.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Audio112913.this.setTrackTitle(message);
                    }
                }
            }
        }
    }

    final class CacheSyncTask extends AsyncTask
    {
        Audio112913 host;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;
            if (this.host.playlist != null && this.host.audioCacheService != null) {
                // An entry stays marked cached only when NetworkChecker.canStream is true and the
                // cached file exists.
                final boolean wifi = NetworkChecker.canStream();
                final boolean connected = NetworkChecker.isConnected();
                if (this.host.audioService != null) {
                    final boolean samePlaylist = this.host.playlist.isSamePlaylist(this.host.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of the service's current item.
                    final AudioItem currentItem = samePlaylist ? this.host.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.host.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.host.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean sameTrack = item.isSameTrack(currentItem);
                            if (this.host.audioCacheService.contains(url)) {
                                final CacheItem cacheItem = this.host.audioCacheService.getItem(url);
                                if (cacheItem.cached && !(wifi && this.host.isCachedFileAvailable(url))) {
                                    this.host.audioCacheService.setCached(url, false);
                                    changed = true;
                                }
                                final CacheItem.CacheItemState state = cacheItem.state;
                                // With a connection, queued downloadable non-stream items are
                                // downloaded again without autoplay. Entries still marked playing
                                // or streaming that are not the service's current track become
                                // STOPPED.
                                if (connected && state == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.host.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) && (!samePlaylist || !sameTrack)) {
                                    this.host.audioCacheService.setStatus(url, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while it
                            // plays, and PAUSED when paused.
                            if (samePlaylist && sameTrack) {
                                if (this.host.audioService.isPlaying()) {
                                    if (this.host.audioService.isStreaming()) {
                                        this.host.audioCacheService.setStatus(url, CacheItem.CacheItemState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.host.audioCacheService.setStatus(url, CacheItem.CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.host.audioService.isPaused()) {
                                    this.host.audioCacheService.setStatus(url, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service, only the cached flag is reconciled.
                    final int size = this.host.playlist.size();
                    changed = false;
                    for (int j = 0; j < size && !this.isCancelled(); ++j) {
                        final AudioItem item = this.host.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.host.audioCacheService.contains(uri) && this.host.audioCacheService.getItem(uri).cached && !(wifi && this.host.isCachedFileAvailable(uri))) {
                                this.host.audioCacheService.setCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list as is.
            if (!this.isCancelled() && changed && this.host.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.pritetix.aghanirrailjazs.Audio112913.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // handOver is computed before this.playlist is replaced, so it compares the
                // service's list with the old local one. A service holding that list, or none, is
                // given the new list afterwards.
                final boolean handOver = Audio112913.this.audioService != null && (Audio112913.this.audioService.getPlaylist() == null || Audio112913.this.audioService.getPlaylist().isSamePlaylist(Audio112913.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio112913.this.loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio112913.this.loadShuffleMode();
                final Playlist loaded = Audio112913_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio112913.this.playlist = loaded;
                    // Stored repeat and shuffle modes override whatever the loaded file carried.
                    Audio112913.this.playlist.repeatMode = repeatMode;
                    Audio112913.this.playlist.shuffleMode = shuffleMode;
                    Audio112913.this.syncServicePlaylist(Audio112913.this.playlist);
                    Audio112913.this.refreshTrackList();
                    Audio112913.this.loadShuffleModeAndRepeatMode();
                    // A loaded list is saved back at once.
                    Audio112913.this.savePlaylist();
                    if (handOver) {
                        Audio112913.this.audioService.setPlaylist(Audio112913.this.playlist);
                        Audio112913.this.audioService.startOffset = 0;
                    }
                    Audio112913.this.updatePlaybackUi();
                    // A paused service on this playlist restarts the blinking time after the swap.
                    if (Audio112913.this.audioService != null && Audio112913.this.isPlayingCurrentPlaylist() && Audio112913.this.audioService.getState() == AudioService.AudioPlaybackState.Paused) {
                        Audio112913.this.startBlinking();
                    }
                }
            }
            else if ("com.pritetix.aghanirrailjazs.Audio112913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio112913.this.expandPlaylist();
            }
            else if ("com.pritetix.aghanirrailjazs.Audio112913.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over rule as a load, computed before the local playlist is replaced.
                final boolean handOver = Audio112913.this.audioService != null && (Audio112913.this.audioService.getPlaylist() == null || Audio112913.this.audioService.getPlaylist().isSamePlaylist(Audio112913.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio112913.this.loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio112913.this.loadShuffleMode();
                final Playlist expanded = Audio112913_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio112913.this.playlist = expanded;
                    Audio112913.this.playlist.repeatMode = repeatMode;
                    Audio112913.this.playlist.shuffleMode = shuffleMode;
                    Audio112913.this.syncServicePlaylist(Audio112913.this.playlist);
                    Audio112913.this.refreshTrackList();
                    Audio112913.this.loadShuffleModeAndRepeatMode();
                    if (handOver) {
                        Audio112913.this.audioService.setPlaylist(Audio112913.this.playlist);
                        Audio112913.this.audioService.startOffset = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                Audio112913.this.hideRefreshProgress();
            }
            else if ("com.pritetix.aghanirrailjazs.Audio112913.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.pritetix.aghanirrailjazs.Audio112913.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.pritetix.aghanirrailjazs.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status name is parsed with valueOf, which throws for an unknown name.
                    // Only ERROR_EXPANDING has an effect, ending the refresh spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Audio112913.this.hideRefreshProgress();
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.pritetix.aghanirrailjazs.SetRingtoneService.RINGTONE_SET".equals(action)) {}
            else if ("com.pritetix.aghanirrailjazs.SetRingtoneService.ERROR".equals(action)) {}
        }
    }

}
