/*
 * Runnable that ends a failed track-info lookup on Audio112911 by dismissing the progress dialog
 * and reporting the failure, without opening DIALOG_TRACK_INFO or touching the trackInfo fields.
 */
package com.pritetix.aghanirrailjazs;

import android.widget.Toast;

final class Audio112911_ShowTrackInfoFailedRunnable implements Runnable {
    private final Audio112911 audio;

    Audio112911_ShowTrackInfoFailedRunnable(Audio112911 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Failure path: dialog 3 is removed and a long toast replaces the track info.
        audio.removeDialog(Audio112911.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
