/*
 * Runnable that opens Audio112913's track info dialog (dialog 2) for an item without reading its
 * tags: it dismisses dialog 3 and the refresh progress, rewrites the shared trackInfo fields,
 * refreshes the now-playing info and sets showingTrackInfo before the dialog opens.
 */
package com.pritetix.aghanirrailjazs;

final class Audio112913_ShowTrackInfoRunnable implements Runnable {
  final Audio112913 activity;
  final AudioItem item;


  Audio112913_ShowTrackInfoRunnable(Audio112913 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;

  }


  @Override
  public final void run() {
    // Gives the same fields as a null info in Audio112913_TrackMetadataListener: only title and
    // description come from item. The track list refreshes before the fields change.
    this.activity.removeDialog(3);
    this.activity.hideRefreshProgress();
    this.activity.refreshTrackList();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshNowPlayingInfo();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
