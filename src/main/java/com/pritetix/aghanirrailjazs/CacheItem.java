/*
 * Mutable per-uri record handed out through CacheRequest, with all fields public.
 */
package com.pritetix.aghanirrailjazs;

/**
 * The cache record of one uri: whether its file is on disk, where, and what is happening to it.
 */
public class CacheItem {
    /** The names go out in the STATUS extra of the cache service's STATUS_CHANGE broadcast. */
    public enum CacheItemState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    /**
     * False on a fresh record, along with state NONE, an empty path and progress 0.
     */
    public boolean cached;
    public CacheItemState state = CacheItemState.NONE;
    /**
     * Empty, not null, until a local path is set.
     */
    public String path = "";
    public int progress;

    /** A fresh record for a uri the cache does not know. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
