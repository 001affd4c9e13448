/*
 * Reads a remote track's tags over the network with MediaMetadataRetriever, reusing
 * AssetTrackInfoTask's tag reading and release, and passes the result to the listener.
 */
package com.pritetix.aghanirrailjazs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's tags from its URL.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public RemoteTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload taking a header map is the one for network URLs; the empty map adds no
            // headers.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return AssetTrackInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            // Any failure yields null, which the listener receives as-is.
            return null;
        } finally {
            // Runs on both paths, so the retriever is always released.
            AssetTrackInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
