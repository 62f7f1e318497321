/*
 * Checks how Playlist moves through its tracks: next and previous under each repeat mode and
 * advance reason, and stepping through shuffleOrder. It also checks that an order which is not a
 * permutation of the track indexes is rebuilt, and that isSame compares ids only. Each test builds
 * a five-track playlist with a null context.
 */
package com.qualaro.alsharaoui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules playback rests on: moving through a playlist, its shuffle order, isSame. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Manual skips and track ends follow different repeat rules, so each test passes the reason
     * explicitly.
     */
    private static final Playlist.AdvanceReason MANUAL = Playlist.AdvanceReason.MANUAL;
    private static final Playlist.AdvanceReason ENDED = Playlist.AdvanceReason.TRACK_ENDED;

    private static Playlist playlist(String id, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        // A null context is enough here because the tracks come from arrays, with null titles,
        // descriptions and types.
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.id = id;
        builder.shuffleMode = shuffle;
        builder.repeatMode = repeat;
        builder.setTracks(new String[] {"a.wav", "b.wav", "c.wav", "d.wav", "e.wav"}, null, null, null);
        return builder.build();
    }

    private static Playlist playlist(Playlist.RepeatMode repeat) {
        return playlist("p", Playlist.ShuffleMode.SEQUENTIAL, repeat);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // With OFF, the first previous returns 0 and the next one returns -1 at the start; next
        // returns -1 past the end. A -1 leaves the index unchanged.
        Playlist off = playlist(Playlist.RepeatMode.OFF);
        assertEquals(0, off.previous());
        assertEquals(-1, off.previous());
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(3);
        assertEquals(4, off.next(ENDED));
        assertEquals(-1, off.next(MANUAL));
        assertEquals(4, off.getCurrentIndex());

        // ONE_TRACK replays the current track when it ends, but previous still wraps from 0 to 4
        // and a manual next wraps from 4 to 0.
        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK);
        assertEquals(0, one.next(ENDED));
        assertEquals(0, one.next(ENDED));
        assertEquals(4, one.previous());
        assertEquals(0, one.next(MANUAL));

        // ALL_TRACKS wraps both ways: 4 to 0 on a track end, then 0 back to 4 and on to 3.
        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(4);
        assertEquals(0, all.next(ENDED));
        assertEquals(4, all.previous());
        assertEquals(3, all.previous());
    }

    @Test
    public void shuffleModeMovesThroughAPermutationAndRemakesOneThatDoesNotFit() {
        Playlist playlist = playlist("p", Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        List<Integer> order = playlist.shuffleOrder;
        List<Integer> sorted = new ArrayList<>(order);
        Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), sorted);
        // The first next returns order[0], so five manual nexts visit order[0] to order[4]; a
        // sixth wraps to order[0], and previous then goes back to order[4].
        for (int i = 0; i < 5; i++) {
            assertEquals(order.get(i).intValue(), playlist.next(MANUAL));
        }
        assertEquals(order.get(0).intValue(), playlist.next(ENDED));
        assertEquals(order.get(4).intValue(), playlist.previous());

        // An order that is too short and repeats 0 is replaced on the next call by a full
        // permutation of 0 to 4.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(0, 0, 1));
        playlist.next(MANUAL);
        sorted = new ArrayList<>(playlist.shuffleOrder);
        Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), sorted);

        // SEQUENTIAL ignores shuffleOrder, so from index 1 the next index is 2 even though the
        // order runs backwards.
        playlist.shuffleOrder = Arrays.asList(4, 3, 2, 1, 0);
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(1);
        assertEquals(2, playlist.next(MANUAL));
    }

    @Test
    public void isSameComparesIds() {
        Playlist playlist = playlist("Audio159150/playlist_0", Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        // Different ids are not the same; the same id with null modes is the same; null is never
        // the same; two null ids match, but a null id does not match a set one.
        assertFalse(playlist.isSame(playlist(Playlist.RepeatMode.OFF)));
        assertTrue(playlist.isSame(playlist("Audio159150/playlist_0", null, null)));
        assertFalse(playlist.isSame(null));
        assertTrue(playlist(null, null, null).isSame(playlist(null, null, null)));
        assertFalse(playlist(null, null, null).isSame(playlist));
    }
}
