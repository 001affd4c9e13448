/*
 * Holds one stream's status counters in public mutable int fields next to a fixed song title, and
 * keeps one shared instance for absent data.
 */
package com.pritetix.aghanirrailjazs;

/**
 * A stream's statistics from its status page; bitrate is in kbps and online != 0 means up.
 */
public class TrackEntry {
    private static final TrackEntry EMPTY = new TrackEntry("");

    public int online, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private final String songTitle;

    TrackEntry(String songTitle) {
        // A null title is stored as an empty string, so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The one "no data" entry; the screens compare with it by reference. */
    public static TrackEntry empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
