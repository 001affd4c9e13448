/*
 * Single-method callback that hands a tag lookup's result back to its caller.
 */
package com.pritetix.aghanirrailjazs;

/**
 * Gets a file's tags on the main thread; null means none were found or the read failed.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
