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
	public final void onError(String html, int code) {
		// Codes -3 and -1 keep the html on the owner as lastHtml. Every other code discards it.
		switch (code) {
			case -3:
			case -1:
				owner.lastHtml = html;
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
