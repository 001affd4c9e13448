/*
 * Checks how Playlist moves its current index: advancing and stepping back at either end of a
 * three-track list under each repeat mode, and a shuffle that starts at the current track and
 * visits every track exactly once. The lists hold numbered asset files, which serve as their own
 * titles and descriptions.
 */
package com.pritetix.aghanirrailjazs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The cursor rules of Playlist: repeat modes at either end of the list, and shuffle. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(int size) {
        String[] files = new String[size], types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = i + ".mp3";
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder("Audio112911/p", "P").addTracks(files, files, files, types).build();
    }

    /**
     * Uses three tracks with index 2 as the last, so the result shows what each repeat mode does
     * at the end of the list.
     */
    private static int advanceFromLast(Playlist.RepeatMode mode, Playlist.AdvanceReason reason) {
        Playlist p = playlist(3);
        p.repeatMode = mode;
        p.setCurrentIndex(2);
        p.advance(reason);
        return p.getCurrentIndex();
    }

    private static int previousFromFirst(Playlist.RepeatMode mode) {
        Playlist p = playlist(3);
        p.repeatMode = mode;
        p.setCurrentIndex(0);
        p.previous();
        return p.getCurrentIndex();
    }

    @Test
    public void theEndsOfTheListFollowTheRepeatMode() {
        // OFF ends the list (-1); ALL_TRACKS wraps to 0; ONE_TRACK keeps 2 when the track
        // completes but a manual skip still moves to 0; stepping back from 0 stays at 0 under OFF
        // and wraps to 2 under ALL_TRACKS.
        assertEquals(-1, advanceFromLast(Playlist.RepeatMode.OFF, Playlist.AdvanceReason.MANUAL));
        assertEquals(0, advanceFromLast(Playlist.RepeatMode.ALL_TRACKS, Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, advanceFromLast(Playlist.RepeatMode.ONE_TRACK, Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, advanceFromLast(Playlist.RepeatMode.ONE_TRACK, Playlist.AdvanceReason.MANUAL));
        assertEquals(0, previousFromFirst(Playlist.RepeatMode.OFF));
        assertEquals(2, previousFromFirst(Playlist.RepeatMode.ALL_TRACKS));
    }

    @Test
    public void shufflePlaysEveryItemOnceFromTheCurrentOne() {
        Playlist p = playlist(20);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(7);
        p.shuffle();
        List<Integer> played = new ArrayList<>();
        // The loop stops at -1, the end of the shuffled order, or after 21 entries, so an order
        // that cycled could not hang the test.
        for (int i = p.getCurrentIndex(); i != -1 && played.size() <= 20; i = p.getCurrentIndex()) {
            played.add(i);
            p.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
        }
        // Starting at 7 with 20 entries that are all distinct means each of the 20 tracks played
        // once.
        assertEquals(7, (int) played.get(0));
        assertEquals(20, played.size());
        assertEquals(20, new HashSet<>(played).size());
    }
}
