/*
 * Runnable that reports a failed track-info lookup on Audio112913 with a toast once the progress
 * dialog is gone, without opening dialog 2.
 */
package com.pritetix.aghanirrailjazs;

import android.widget.Toast;

final class Audio112913_ShowTrackInfoFailedRunnable implements Runnable {
  final Audio112913 activity;

  Audio112913_ShowTrackInfoFailedRunnable(Audio112913 activity) {
    this.activity = activity;

  }

  @Override
  public final void run() {
    // Closes dialog 3 and shows a long toast; no track info fields are touched.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
