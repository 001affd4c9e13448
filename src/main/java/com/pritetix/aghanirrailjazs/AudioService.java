/*
 * Background player for the audio screens: clients bind through ServiceBinder to set the Playlist
 * and read the state, while start commands carry the PLAY, PAUSE, STOP, SKIP and REWIND actions.
 * Each track gets a new MediaPlayer prepared asynchronously; onPrepared starts it, takes audio
 * focus and raises a foreground notification, and a main-thread Handler posts the position every
 * second. Each state change is stored, mirrored into the playlist's playerState and broadcast with
 * the current item, so the screens follow playback through broadcasts. On completion the playlist
 * is advanced, and the service stops when it yields no next track.
 */
package com.pritetix.aghanirrailjazs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the current playlist's tracks with a MediaPlayer: bound by the audio screens, driven by
 * start commands carrying the get*Action() actions, and reporting through broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Preparing lasts from playItem until onPrepared; isPrepared counts only Playing and Paused.
     */
    public enum AudioPlaybackState { Preparing, Playing, Paused, Stopped }

    enum FocusState { NoFocusNoDuck, NoFocusCanDuck, Focused }

    private static final String EXTRA_TRACK_INDEX = "com.pritetix.aghanirrailjazs.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.pritetix.aghanirrailjazs.extra.PLAYER_TYPE";
    private static final String NOTIFICATION_CHANNEL = "playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Written through setPlaybackState, which also mirrors it into the playlist and broadcasts it.
     */
    AudioPlaybackState playbackState = AudioPlaybackState.Stopped;

    /**
     * Null while no player exists; playItem makes a new one for each player and releasePlayer
     * clears it.
     */
    PlayerSupport playerControl;

    FocusState focusState = FocusState.NoFocusNoDuck;

    AudioFocusHelper focusHelper;

    /**
     * Milliseconds to seek to when playback next starts; startPlayback resets it to 0 after one
     * use, and live streams ignore it.
     */
    public int startOffset;

    private MediaPlayer player;

    private Playlist playlist;

    private AudioItem currentItem;

    /**
     * When true, setPlaylist starts the playlist's current item at once if nothing is loaded.
     */
    private boolean autoPlay;

    /**
     * True for every item that is not an asset, including remote files, not only live streams.
     */
    private boolean streaming;

    /**
     * Separates a user pause from a focus-loss pause, so regaining focus resumes only the latter.
     */
    private boolean pausedByUser;

    private int playerType;

    private String nowPlayingText = "";

    /**
     * Last notification text; null after stop, so refreshState does not bring the notification
     * back.
     */
    private String notificationText;

    private final Handler handler = new Handler(Looper.getMainLooper());

    // Reports the position once a second while playing.
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // The task stops rescheduling once the state leaves Playing; pausing, stopping and
            // loading a track also remove pending runs.
            if (isPlaying()) {
                onTrackProgress(currentItem != null ? currentItem.uri : null, getCurrentPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new AudioFocusHelper(this, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // With START_NOT_STICKY the system does not restart a killed service with a null intent; a
        // null intent is ignored above anyway.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(progressTask);
        releasePlayer();
        focusHelper.abandon();
        super.onDestroy();
    }

    public String getPlayAction() { return "com.pritetix.aghanirrailjazs.audio.action.PLAY"; }

    public String getPauseAction() { return "com.pritetix.aghanirrailjazs.audio.action.PAUSE"; }

    public String getStopAction() { return "com.pritetix.aghanirrailjazs.audio.action.STOP"; }

    public String getSkipAction() { return "com.pritetix.aghanirrailjazs.audio.action.SKIP"; }

    public String getRewindAction() { return "com.pritetix.aghanirrailjazs.audio.action.REWIND"; }

    int getStartState() { return 0; }

    int getSkipState() { return 0; }

    /**
     * Plays extra.TRACK_INDEX of the playlist (-1: its current track, else the first). The track
     * already loaded resumes if paused and keeps playing if playing.
     */
    void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // E.g. extra -1 with a playlist at index 4 plays index 4; extra -1 with no playlist
        // becomes 0, finds no item and only updates the now-playing text.
        if (playlist != null && index == -1) {
            index = playlist.getCurrentIndex();
        }
        if (index == -1) {
            index = 0;
        }
        AudioItem item = (playlist != null ? playlist.getItem(index) : null);
        if (item == null) {
            setNowPlayingText(getString(R.string.no_track));
            return;
        }
        playlist.setCurrentIndex(index);
        // Same uri on a prepared player: a paused track resumes and a playing one is left alone,
        // so repeated PLAY commands do not restart it.
        if (isPrepared() && item.isSameTrack(currentItem)) {
            if (isPaused()) {
                resume();
            }
        } else {
            playItem(item);
        }
    }

    /** Plays the URL in the intent's data, outside the playlist. */
    void playUrl(Intent intent) {
        // The data string serves as title and uri; the item is REMOTE, so it is opened by uri, and
        // the playlist index is not changed.
        String url = intent.getDataString();
        playItem(new AudioItem(url, url, null, AudioItem.TrackType.REMOTE));
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    /**
     * The intent is passed on, so a different track index in it loads that track instead of
     * resuming.
     */
    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    void pause(boolean byUser) {
        // Only a playing track pauses; Preparing or Stopped makes this a no-op.
        if (isPlaying()) {
            handler.removeCallbacks(progressTask);
            player.pause();
            pausedByUser = byUser;
            setPlaybackState(AudioPlaybackState.Paused);
            // The service leaves the foreground but the notification stays visible while paused.
            stopForeground(false);
            onPlaybackPaused();
        }
    }

    void stop() {
        // Full teardown: updates cancelled, player released, focus given up, notification removed
        // and the service stopped; onPlaybackStopped runs after the Stopped broadcast.
        handler.removeCallbacks(progressTask);
        releasePlayer();
        focusHelper.abandon();
        focusState = FocusState.NoFocusNoDuck;
        stopForeground(true);
        notificationText = null;
        setPlaybackState(AudioPlaybackState.Stopped);
        onPlaybackStopped();
        stopSelf();
    }

    void skip() {
        if (playlist != null) {
            // MANUAL marks a user skip for the playlist; if it then has no current item,
            // playCurrentItem stops playback.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playCurrentItem();
        }
    }

    void rewind() {
        if (playlist != null) {
            playlist.previous();
            playCurrentItem();
        }
    }

    private void playCurrentItem() {
        AudioItem item = playlist.getCurrentItem();
        if (item != null) {
            playItem(item);
        } else {
            stop();
        }
    }

    private void resume() {
        // Used for a prepared, paused player; startPlayback takes focus back and raises the
        // notification again before restarting.
        setPlaybackState(AudioPlaybackState.Playing);
        startPlayback();
        onPlaybackResumed();
    }

    /** Loads the item into a new player: an asset under the playlist's folder, else its uri. */
    private void playItem(AudioItem item) {
        handler.removeCallbacks(progressTask);
        // The pending update and the old player go first, so at most one MediaPlayer exists at a
        // time.
        releasePlayer();
        currentItem = item;
        streaming = !item.isAsset();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String fileName = item.uri;
                String folder = (playlist != null ? playlist.folder : null);
                // Asset uris are relative to the playlist folder; e.g. folder music and uri a.mp3
                // open music/a.mp3, while an empty or missing folder opens a.mp3 at the assets
                // root.
                if (folder != null && !"".equals(folder)) {
                    fileName = folder + "/" + fileName;
                }
                AssetFileDescriptor fd = getAssets().openFd(fileName);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor may be closed once setDataSource has returned.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException | IllegalArgumentException e) {
            // A missing asset or a bad uri fails at once; fail stops the service and broadcasts an
            // error naming the track.
            fail();
            return;
        }
        // Seeking is allowed unless the type is a live stream; an item without a type counts as
        // seekable.
        playerControl = new MediaPlayerSupport(player, item.type == null || !item.type.isLiveStream());
        setPlaybackState(AudioPlaybackState.Preparing);
        setNowPlayingText(getTrackTitle());
        onTrackChanged(item.uri);
        // Returns at once; onPrepared or onError follows later.
        player.prepareAsync();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        playerControl = null;
    }

    private void fail() {
        String message = getString(R.string.unable_to_play_track, getTrackTitle());
        stop();
        broadcast(new Intent("com.pritetix.aghanirrailjazs.broadcast.ERROR")
                .putExtra("com.pritetix.aghanirrailjazs.extra.ERROR_MESSAGE", message));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(AudioPlaybackState.Playing);
        // Set before startPlayback, whose refreshState shows the same text again.
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    /** Starts the player at startOffset, then the position updates. */
    void startPlayback() {
        refreshState();
        // E.g. startOffset 30000 on a file starts at 30 s, while on a live stream the offset is
        // dropped; either way it is used only once.
        if (startOffset > 0 && playerControl.supports(PlayerSupport.Feature.SEEK_TO)) {
            playerControl.seekTo(startOffset);
        }
        startOffset = 0;
        player.start();
        handler.removeCallbacks(progressTask);
        // The first position update comes one second after start; progressTask then reposts
        // itself.
        handler.postDelayed(progressTask, 1000);
    }

    /** A hook may start another track; if none did, playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(progressTask);
        onPlaybackCompleted();
        // A new track from onPlaybackCompleted moves the state to Preparing, so a state still at
        // Playing means nothing followed.
        if (playbackState == AudioPlaybackState.Playing) {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        fail();
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Gain restores full volume and resumes only a pause caused by focus loss; a duckable loss
        // lowers the volume to 10%; any other loss pauses as if not by the user.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            focusState = FocusState.Focused;
            if (player != null) {
                player.setVolume(1f, 1f);
            }
            if (isPaused() && !pausedByUser) {
                resume();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            focusState = FocusState.NoFocusCanDuck;
            if (player != null) {
                player.setVolume(0.1f, 0.1f);
            }
        } else {
            focusState = FocusState.NoFocusNoDuck;
            pause(false);
        }
    }

    /** Takes audio focus when not held and puts the notification back in the foreground. */
    void refreshState() {
        // Asks only when focus is not held; a refused request leaves the state as it is and
        // playback still starts.
        if (focusState != FocusState.Focused && focusHelper != null && focusHelper.request(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.Focused;
        }
        // Null before the first onPrepared and after stop, in which case no notification is raised
        // here.
        if (notificationText != null) {
            setNotificationText(notificationText);
        }
    }

    void setPlaybackState(AudioPlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        // Every change, Preparing included, is broadcast with the current item (possibly null) and
        // playerType.
        broadcast(new Intent("com.pritetix.aghanirrailjazs.broadcast.STATE_CHANGED")
                .putExtra("com.pritetix.aghanirrailjazs.extra.STATE", state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType)
                .putExtra("com.pritetix.aghanirrailjazs.extra.CURRENT_ITEM", currentItem));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent("com.pritetix.aghanirrailjazs.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.pritetix.aghanirrailjazs.extra.NOW_PLAYING_TEXT", text));
    }

    /** Shows the text in the foreground notification. */
    void setNotificationText(String text) {
        notificationText = text;
        // Notification channels exist from Android O on; creating the same channel again is
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.app_name),
                            NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    String getTrackTitle() {
        return (currentItem != null && currentItem.title != null ? currentItem.title : "");
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    protected void onTrackChanged(String id) {
        broadcast(new Intent("com.pritetix.aghanirrailjazs.broadcast.TRACK_CHANGED"));
    }

    protected void onTrackProgress(String id, long progress) {
        broadcast(new Intent("com.pritetix.aghanirrailjazs.broadcast.POSITION_CHANGED")
                .putExtra("com.pritetix.aghanirrailjazs.extra.SEEK_POSITION", (int) progress));
    }

    /** Plays what the playlist's repeat and shuffle modes put next, if anything. */
    protected void onPlaybackCompleted() {
        if (playlist != null) {
            // TRACK_COMPLETED marks a track that ended on its own, as opposed to the MANUAL reason
            // used by skip.
            playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
            AudioItem item = playlist.getCurrentItem();
            if (item != null) {
                playItem(item);
            }
        }
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackResumed() {
    }

    public AudioPlaybackState getState() {
        return playbackState;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Auto-play starts only from Stopped, so a new playlist never interrupts a playing or
        // paused track.
        if (autoPlay && playlist != null && isStopped() && playlist.getCurrentItem() != null) {
            playItem(playlist.getCurrentItem());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean isPrepared() {
        // A Preparing player does not count, so duration and position read -1 until onPrepared.
        return player != null && (playbackState == AudioPlaybackState.Playing || playbackState == AudioPlaybackState.Paused);
    }

    public int getDuration() {
        return (isPrepared() ? player.getDuration() : -1);
    }

    public int getCurrentPosition() {
        return (isPrepared() ? player.getCurrentPosition() : -1);
    }

    public boolean isPlaying() {
        return playbackState == AudioPlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == AudioPlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == AudioPlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void seekTo(int ms) {
        // Ignored before preparation and on live streams; the new position is broadcast at once
        // instead of on the next tick.
        if (isPrepared() && playerControl.supports(PlayerSupport.Feature.SEEK_TO)) {
            playerControl.seekTo(ms);
            onTrackProgress(currentItem.uri, ms);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is dropped and getRepeatMode keeps returning OFF.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    /** Live streams cannot seek. */
    private static class MediaPlayerSupport implements PlayerSupport {
        private final MediaPlayer player;
        private final boolean seekable;

        MediaPlayerSupport(MediaPlayer player, boolean seekable) {
            this.player = player;
            this.seekable = seekable;
        }

        @Override
        public boolean supports(Feature feature) {
            return feature == Feature.SEEK_TO && seekable;
        }

        @Override
        public void seekTo(int ms) {
            player.seekTo(ms);
        }
    }
}
