/*
 * Lists the states a playlist passes through while loading, expanding and saving, plus UNKNOWN.
 */
package com.pritetix.aghanirrailjazs;

/**
 * Progress of a playlist manager. The names are stored in shared preferences and broadcast, so they
 * must not change.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
