package com.pritetix.aghanirrailjazs;

final class Audio112913$17 implements TrackInfoListener {
  final Audio112913 this$0;
  final AudioItem val$a;


  Audio112913$17(Audio112913 activity, AudioItem item) {
    this.this$0 = activity;
    this.val$a = item;

  }


  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.this$0.removeDialog(3);
    this.this$0.hideRefreshProgress();
    this.this$0.trackInfoTitle = this.val$a.title;
    if (info != null) {
      this.this$0.trackInfoArtist = info.artist;
      this.this$0.trackInfoAlbum = info.album;
      this.this$0.trackInfoYear = info.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;
    this.this$0.refreshNowPlayingInfo();
    this.this$0.showingTrackInfo = true;
    this.this$0.refreshTrackList();
    this.this$0.showDialog(2);
  }
}
