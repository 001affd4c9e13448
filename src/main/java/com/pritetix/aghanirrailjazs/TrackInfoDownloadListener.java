package com.pritetix.aghanirrailjazs;

final class TrackInfoDownloadListener implements StreamTrackInfoTask.DownloadListener
{
	final Audio112916 owner;
	final AudioItem item;

	TrackInfoDownloadListener(Audio112916 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(String uri, int code) {
		// A malformed or missing status page keeps the uri on the owner as lastBadStatusUri. Every
		// other code discards it.
		switch (code) {
			case StreamTrackInfoTask.MALFORMED_STATUS:
			case StreamTrackInfoTask.NOT_A_STATUS_PAGE:
				owner.lastBadStatusUri = uri;
				break;
			default:
				break;
		}
	}

	@Override
	public final void onTrackResult(TrackEntry trackEntry) {
		owner.showTrackInfo(item, trackEntry);
	}
}
