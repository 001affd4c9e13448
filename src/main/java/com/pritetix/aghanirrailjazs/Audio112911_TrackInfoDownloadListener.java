package com.pritetix.aghanirrailjazs;

/**
 * Only statuses -3 and -1 keep msg, in lastBadHtml; every other status is ignored.
 */
final class Audio112911_TrackInfoDownloadListener implements StreamTrackInfoTask.DownloadListener {
    @Override
    public void onError(String msg, int status) {
        switch (status) {
            case -3:
            case -1:
                audio.lastBadHtml = msg;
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
        super();
        this.audio = audio;
        this.item = item;
    }
}
