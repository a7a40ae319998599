/*
 * Checks the Playlist model directly: building a screen's list from its resource arrays, and how
 * advance and previous move the current index under each repeat and shuffle mode.
 */
package com.mivorio.dev842139.app976894;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a list of size FILE tracks at local addresses; the titles double as descriptions, and
     * the shuffle mode is set before build.
     */
    private static Playlist playlist(int size, Playlist.ShuffleMode shuffleMode) {
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://127.0.0.1/track" + i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = "FILE";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Test/playlist_0", "Test");
        builder.shuffleMode = shuffleMode;
        return builder.addTracks(files, titles, titles, types).build();
    }

    @Test
    public void screenBuildsItsListFromResources() {
        Application app = RuntimeEnvironment.getApplication();
        // Audio535918's list, which has no feed, is expected not to be expandable, while
        // Audio536483's is.
        assertFalse(Playlist.isExpandable(app, R.array.Audio535918_track_types, R.array.Audio535918_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Audio536483_track_types, R.array.Audio536483_track_files));

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Audio535918/playlist_0";
        Playlist p = builder.fromResources(app, R.array.Audio535918_track_files, R.array.Audio535918_track_titles,
                R.array.Audio535918_track_descriptions, R.array.Audio535918_track_types).build();
        // Its three entries are expected to be an asset, a downloadable file and a live stream,
        // with no track chosen yet (index -1).
        assertEquals(3, p.size());
        assertEquals("Audio535918", p.folder);
        assertTrue(p.getItem(0).isAsset());
        assertTrue(p.getItem(1).isDownloadable());
        assertTrue(p.getItem(2).mediaType.isLive());
        assertEquals(-1, p.getCurrentIndex());
    }

    @Test
    public void advanceAndPreviousFollowRepeatMode() {
        Playlist p = playlist(3, Playlist.ShuffleMode.SEQUENTIAL);
        p.setCurrentIndex(2);
        // From the last track, a completed track does not move on: advance returns false and the
        // index stays at 2.
        assertFalse(p.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Repeating one track replays it when it completes, but a manual skip from the last track
        // still fails.
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.advance(Playlist.AdvanceReason.MANUAL));

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Repeating all tracks wraps forward from 2 to 0, and previous wraps back from 0 to 2.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        assertTrue(p.previous());
        assertEquals(1, p.getCurrentIndex());
        p.setCurrentIndex(0);
        // Without repeat, previous from the first track fails and leaves the index at 0.
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist p = playlist(8, Playlist.ShuffleMode.SHUFFLE);
        p.setCurrentIndex(5);
        // Shuffling from index 5 must keep 5 first, then visit each of the 8 tracks once until
        // advance returns false.
        p.shuffle();
        List<Integer> order = new ArrayList<>();
        order.add(p.getCurrentIndex());
        while (p.advance(Playlist.AdvanceReason.MANUAL)) {
            order.add(p.getCurrentIndex());
        }
        assertEquals(8, order.size());
        assertEquals(8, new HashSet<>(order).size());
        assertEquals(5, (int) order.get(0));

        // previous walks the same order back; repeating all tracks starts it again
        assertTrue(p.previous());
        // Previous from the eighth shuffled track goes back to the seventh, order[6].
        assertEquals(order.get(6), Integer.valueOf(p.getCurrentIndex()));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.advance(Playlist.AdvanceReason.MANUAL);
        // The first advance returns to the last shuffled track; the next one wraps to the start of
        // the same order, index 5.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(5, p.getCurrentIndex());
    }
}
