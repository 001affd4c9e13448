/*
 * Wraps AudioManager's focus calls for one fixed listener, so request and abandon always name the
 * same listener. request asks for full, lasting focus on the given stream and returns true only
 * when the grant is immediate.
 */
package com.pritetix.aghanirrailjazs;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and gives up audio focus for one listener.
 */
public class AudioFocusHelper {

    private final AudioManager audioManager;

    private final AudioManager.OnAudioFocusChangeListener listener;

    public AudioFocusHelper(Context context, AudioManager.OnAudioFocusChangeListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    public boolean request(int streamType) {
        return audioManager.requestAudioFocus(listener, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void abandon() {
        audioManager.abandonAudioFocus(listener);
    }
}
