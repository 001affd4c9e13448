package com.pritetix.aghanirrailjazs;

import android.widget.Toast;

final class Audio112913$19 implements Runnable {
  final Audio112913 this$0;

  Audio112913$19(Audio112913 activity) {
    this.this$0 = activity;

  }

  @Override
  public final void run() {
    // Closes dialog 3 and shows a long toast; no track info fields are touched.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
