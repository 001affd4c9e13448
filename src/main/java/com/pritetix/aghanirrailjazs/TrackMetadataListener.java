/*
 * Receives track metadata for an AudioItem and shows it on an Audio112916 owner: removes dialog 3,
 * fills the owner's track fields, refreshes its views and opens dialog 2.
 */
package com.pritetix.aghanirrailjazs;

final class TrackMetadataListener implements TrackInfoListener
{
	final Audio112916 owner;
	final AudioItem item;

	TrackMetadataListener(Audio112916 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackMetadata) {
		owner.removeDialog(3);
		owner.hideRefreshSpinner();
		owner.trackTitle = item.title;
		// A null result still opens dialog 2, with empty artist, album and year.
		if (trackMetadata != null) {
			owner.trackArtist = trackMetadata.artist;
			owner.trackAlbum = trackMetadata.album;
			owner.trackYear = trackMetadata.year;
		}
		else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.refreshNowPlayingInfo();
		owner.showingTrackInfo = true;
		// Unlike ShowTrackInfoRunnable, the track list is refreshed after the now-playing info,
		// not before.
		owner.refreshTrackList();
		owner.showDialog(2);
	}
}
