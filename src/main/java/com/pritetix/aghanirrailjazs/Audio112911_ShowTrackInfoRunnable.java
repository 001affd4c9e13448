/*
 * Runnable that opens Audio112911's track info dialog for an item whose tags are not read: the
 * progress dialog closes, the trackInfo fields take the item's title and description, and artist,
 * album, year and shoutcast are blanked.
 */
package com.pritetix.aghanirrailjazs;

final class Audio112911_ShowTrackInfoRunnable implements Runnable {
    private final Audio112911 audio;
    private final AudioItem item;

    Audio112911_ShowTrackInfoRunnable(Audio112911 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio112911.DIALOG_TRACK_INFO_PROGRESS);
        audio.hideRefreshProgress();
        audio.refreshPlaylistView();
        // Every field is overwritten, so nothing from a previously shown track remains.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshNowPlayingInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio112911.DIALOG_TRACK_INFO);
    }
}
