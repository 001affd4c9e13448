package com.pritetix.aghanirrailjazs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Playback service. Only the state type is here so far; the service itself comes with its own issue.
 */
public class AudioService extends Service {

    public enum AudioPlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
