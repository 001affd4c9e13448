/*
 * Receives the outcome of one stream track-info download for a fixed Audio112911 and AudioItem
 * pair, passing a result on to the activity's showTrackInfo.
 */
package com.pritetix.aghanirrailjazs;

/**
 * Only MALFORMED_STATUS and NOT_A_STATUS_PAGE keep the uri, in lastBadStatusUri; every other error code
 * is ignored.
 */
final class Audio112911_TrackInfoDownloadListener implements StreamTrackInfoTask.DownloadListener {
    @Override
    public void onError(String uri, int errorCode) {
        switch (errorCode) {
            case StreamTrackInfoTask.MALFORMED_STATUS:
            case StreamTrackInfoTask.NOT_A_STATUS_PAGE:
                // Only the latest such uri is kept; a later error overwrites it.
                audio.lastBadStatusUri = uri;
                break;
        }
    }
    @Override
    public void onTrackResult(TrackEntry trackEntry) {
        // Hands the ready track to the activity together with the item this listener was created
        // for.
        audio.showTrackInfo(item, trackEntry);
    }

    final Audio112911 audio;
    final AudioItem item;
    Audio112911_TrackInfoDownloadListener(Audio112911 audio, AudioItem item) {
        // Activity and item are fixed here, so every result is shown for the item that started the
        // request.
        super();
        this.audio = audio;
        this.item = item;
    }
}
