/*
 * Applies tags read for one item to Audio112911: it dismisses the progress dialog, fills the
 * shared trackInfo fields from the info or with empty strings, refreshes the now-playing and
 * playlist views, then opens DIALOG_TRACK_INFO.
 */
package com.pritetix.aghanirrailjazs;

final class Audio112911_TrackMetadataListener implements TrackInfoListener {
    private final Audio112911 audio;
    private final AudioItem item;

    Audio112911_TrackMetadataListener(Audio112911 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackMetadata) {
        audio.removeDialog(Audio112911.DIALOG_TRACK_INFO_PROGRESS);
        audio.hideRefreshProgress();

        audio.trackInfoTitle = item.title;
        // Null metadata still shows the dialog, with empty artist, album and year rather than
        // values left from an earlier track.
        if (trackMetadata != null) {
            // Single tags can still be null here; readTags returns an info as soon as one of the
            // three tags exists.
            audio.trackInfoArtist = trackMetadata.artist;
            audio.trackInfoAlbum = trackMetadata.album;
            audio.trackInfoYear = trackMetadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshNowPlayingInfo();
        audio.showingTrackInfo = true;
        audio.refreshPlaylistView();
        audio.showDialog(Audio112911.DIALOG_TRACK_INFO);
    }
}
