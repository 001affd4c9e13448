/*
 * Runnable that shows an AudioItem's title and description as track info on an Audio112916 owner,
 * then refreshes its views and opens dialog 2.
 */
package com.pritetix.aghanirrailjazs;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio112916 owner;
	final AudioItem item;
	ShowTrackInfoRunnable(Audio112916 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideRefreshSpinner();
		owner.refreshTrackList();
		owner.trackTitle = item.title;
		// Empty strings overwrite any artist, album, year and shoutcast values left from an
		// earlier track.
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.refreshNowPlayingInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
