/*
 * Failure counterpart of Audio112914_ShowTrackInfoRunnable: it ends the wait for track info
 * without opening TRACK_INFO_DIALOG or refreshing the playlist view.
 */
package com.pritetix.aghanirrailjazs;

import android.widget.Toast;

final class Audio112914_ShowTrackInfoFailedRunnable implements Runnable {
  final Audio112914 activity;

  Audio112914_ShowTrackInfoFailedRunnable(Audio112914 activity) {
    this.activity = activity;

  }

  @Override
  public final void run() {
    // Closes dialog 3 and shows a long toast; no track info fields are touched.
    this.activity.removeDialog(Audio112914.WAITING_TRACK_INFO_DIALOG);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
