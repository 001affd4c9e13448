/*
 * An AudioService for one-shot soundboard clips that maps start-command actions onto the base
 * class's playback methods. Each start intent's action selects play, pause, skip, stop, rewind,
 * URL playback or a conditional pause or play, and unknown actions are ignored. When the player is
 * prepared, the state becomes Playing, the notification shows the title and playback starts. The
 * track, progress and lifecycle hooks are empty, so the base class drives all state. The action
 * getters give the base class the strings it should use for these commands.
 */
package com.pritetix.aghanirrailjazs;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    public static final String ACTION_PLAY = "com.pritetix.aghanirrailjazs.soundboard.action.PLAY";
    public static final String ACTION_PAUSE = "com.pritetix.aghanirrailjazs.soundboard.action.PAUSE";
    public static final String ACTION_STOP = "com.pritetix.aghanirrailjazs.soundboard.action.STOP";
    public static final String ACTION_SKIP = "com.pritetix.aghanirrailjazs.soundboard.action.SKIP";
    public static final String ACTION_REWIND = "com.pritetix.aghanirrailjazs.soundboard.action.REWIND";

    // Restart the current sound from the beginning when play is requested again while playing
    @Override
    final void play(Intent intent) {
        // Pressing a sound that is already playing restarts it. The player is rewound to 0 before
        // the normal play path runs, but only when the current control reports SEEK_TO support.
        // Otherwise play proceeds without seeking.
        if (playbackState == AudioPlaybackState.Playing && playerControl != null && playerControl.supports(PlayerSupport.Feature.SEEK_TO)) {
            playerControl.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    protected final void onTrackChanged(String id) {
    }

    @Override
    protected final void onTrackProgress(String id, long progress) {
    }

    @Override
    public final String getPlayAction() { return ACTION_PLAY; }

    @Override
    public final String getPauseAction () { return ACTION_PAUSE; }

    @Override
    public final String getStopAction() { return ACTION_STOP; }

    @Override
    public final String getSkipAction() { return ACTION_SKIP; }

    @Override
    public final String getRewindAction() { return ACTION_REWIND; }

    @Override
    final int getStartState() { return 1; }

    @Override
    final int getSkipState() {
        return 2;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder wraps this instance so bound clients can reach the service object directly.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        setPlaybackState(AudioService.AudioPlaybackState.Playing);
        // The notification reads as the track title followed by the localized playing label in
        // parentheses.
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action, so nothing is dispatched.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            }
            else if (ACTION_PAUSE.equals(action)) {
                pause(true);
            }
            else if (ACTION_SKIP.equals(action)) {
                skip();
            }
            else if (ACTION_STOP.equals(action)) {
                stop();
            }
            else if (ACTION_REWIND.equals(action)) {
                rewind();
            }
            else if ("com.pritetix.aghanirrailjazs.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            }
            else if ("com.pritetix.aghanirrailjazs.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            }
            else if ("com.pritetix.aghanirrailjazs.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    final void refreshState(){
        // Focus is requested on the music stream only when not already focused. If the helper is
        // null or the request is refused, focusState stays as it was.
        if (focusState != AudioService.FocusState.Focused && focusHelper != null && focusHelper.request(AudioManager.STREAM_MUSIC)) {
            focusState = AudioService.FocusState.Focused;
        }
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackResumed() {
    }
}
