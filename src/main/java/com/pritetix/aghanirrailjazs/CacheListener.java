/*
 * Callback for per-uri cache status changes, carrying the new state.
 */
package com.pritetix.aghanirrailjazs;

/**
 * Told whenever a cache item's status is set.
 */
public interface CacheListener {
    void onStatusChanged(String uri, CacheItem.CacheItemState status);
}
