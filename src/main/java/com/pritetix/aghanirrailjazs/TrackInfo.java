/*
 * Bare data holder with no logic; callers set and read its fields directly.
 */
package com.pritetix.aghanirrailjazs;

/**
 * A file's tags; any of them may be null.
 */
public class TrackInfo {
    public String artist, album, year;
}
