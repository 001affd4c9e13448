/*
 * Runnable that opens Audio112914's TRACK_INFO_DIALOG for an item whose tags are not read. It
 * first dismisses WAITING_TRACK_INFO_DIALOG and the refresh progress, then overwrites every shared
 * trackInfo field, refreshes the now-playing info and sets showingTrackInfo before the dialog
 * shows.
 */
package com.pritetix.aghanirrailjazs;

final class Audio112914_ShowTrackInfoRunnable implements Runnable {
  final Audio112914 activity;
  final AudioItem item;


  Audio112914_ShowTrackInfoRunnable(Audio112914 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;

  }


  @Override
  public final void run() {
    // Gives the same fields as a null info in Audio112914_TrackMetadataListener: only title and
    // description come from item. The playlist view refreshes before the fields change.
    this.activity.removeDialog(Audio112914.WAITING_TRACK_INFO_DIALOG);
    this.activity.hideRefreshProgress();
    this.activity.refreshPlaylistView();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshNowPlayingInfo();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio112914.TRACK_INFO_DIALOG);
  }
}
