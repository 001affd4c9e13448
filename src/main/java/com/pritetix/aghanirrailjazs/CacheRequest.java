/*
 * Contract of a per-uri store of cache records. It offers lookups by uri or by file path, setters
 * for state, progress, local path and the cached flag, and one listener for status changes.
 */
package com.pritetix.aghanirrailjazs;

/**
 * What a cache of downloaded audio files offers: per-uri status, local path and progress.
 */
public interface CacheRequest {
    CacheItem getItem(String uri);

    String getDirectory();

    void setListener(CacheListener listener);

    boolean contains(String uri);

    boolean isDownloaded(String uri);

    CacheItem.CacheItemState getStatus(String uri);

    String getFilePath(String uri);

    String getSource(String filePath);

    String buildFilePath(String uri);

    void setProgress(String uri, int progress);

    void setItemProgress(String uri, int progress, CacheItem.CacheItemState state);

    void setStatus(String uri, CacheItem.CacheItemState status);

    void setLocalPath(String uri, String path);

    void setCached(String uri, boolean cached);
}
