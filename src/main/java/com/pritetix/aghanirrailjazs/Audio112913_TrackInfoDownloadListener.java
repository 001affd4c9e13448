/*
 * Adapter from StreamTrackInfoTask's callbacks to Audio112913, bound at construction to one
 * activity and one AudioItem, so each result is shown for the item that started the request.
 */
package com.pritetix.aghanirrailjazs;

/**
 * Listener for one track-info request on item; results go to showTrackInfo and some errors keep
 * the stream uri.
 */
final class Audio112913_TrackInfoDownloadListener implements StreamTrackInfoTask.DownloadListener {
  final Audio112913 activity;
  final AudioItem item;


  Audio112913_TrackInfoDownloadListener(Audio112913 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;

  }


  @Override
  public final void onTrackResult(TrackEntry result) {
    this.activity.showTrackInfo(this.item, result);
  }


  @Override
  public final void onError(String uri, int errorCode) {
    // Only MALFORMED_STATUS and NOT_A_STATUS_PAGE keep the uri in lastBadStatusUri; every other
    // code is dropped.
    switch (errorCode) {
      default:
        return;
      case StreamTrackInfoTask.MALFORMED_STATUS:
      case StreamTrackInfoTask.NOT_A_STATUS_PAGE:
        break;
    }
    // Any uri stored earlier is overwritten, so only the latest bad status page is kept.
    this.activity.lastBadStatusUri = uri;
  }
}
