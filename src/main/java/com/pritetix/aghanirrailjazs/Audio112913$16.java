package com.pritetix.aghanirrailjazs;

/**
 * Listener for one track-info request on val$a; results go to showTrackInfo and some errors keep
 * the returned html.
 */
final class Audio112913$16 implements StreamTrackInfoTask.DownloadListener {
  final Audio112913 this$0;
  final AudioItem val$a;


  Audio112913$16(Audio112913 activity, AudioItem item) {
    this.this$0 = activity;
    this.val$a = item;

  }


  @Override
  public final void onTrackResult(TrackEntry result) {
    this.this$0.showTrackInfo(this.val$a, result);
  }


  @Override
  public final void onError(String html, int errorCode) {
    // Only error codes -3 and -1 keep the html in lastBad7Html; every other code is dropped.
    switch (errorCode) {
      default:
        return;
      case -3:
      case -1:
        break;
    }
    this.this$0.lastBad7Html = html;
  }
}
