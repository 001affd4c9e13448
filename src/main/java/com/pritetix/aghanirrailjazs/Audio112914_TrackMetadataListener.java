/*
 * Turns a TrackInfo read for one item into Audio112914's track info dialog:
 * WAITING_TRACK_INFO_DIALOG and the refresh progress go away, the trackInfo fields are filled from
 * the info or blanked when it is null, and TRACK_INFO_DIALOG opens after the now-playing info and
 * the playlist view refresh.
 */
package com.pritetix.aghanirrailjazs;

final class Audio112914_TrackMetadataListener implements TrackInfoListener {
  final Audio112914 activity;
  final AudioItem item;


  Audio112914_TrackMetadataListener(Audio112914 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;

  }


  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.activity.removeDialog(Audio112914.WAITING_TRACK_INFO_DIALOG);
    this.activity.hideRefreshProgress();
    this.activity.trackInfoTitle = this.item.title;
    if (info != null) {
      // Single tags may be null; only a wholly missing info is replaced by empty strings.
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshNowPlayingInfo();
    this.activity.showingTrackInfo = true;
    this.activity.refreshPlaylistView();
    this.activity.showDialog(Audio112914.TRACK_INFO_DIALOG);
  }
}
