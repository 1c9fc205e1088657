/*
 * Tests Playlist objects made with PlaylistBuilder: detecting feed rows in resource arrays, index
 * movement under each repeat mode and under shuffle, identity as opposed to equality, and a round
 * trip through a Parcel. One helper builds playlists whose file names also serve as titles and
 * descriptions; another records which index each advance lands on.
 */
package app.jaltalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist playlist(String owner, RepeatMode repeatMode, String... files) {
        String[] types = new String[files.length];
        // Types are given in mixed case ("remote", "Asset"); the parcel test's isRemote check
        // relies on the builder accepting them.
        for (int i = 0; i < files.length; i++) types[i] = files[i].startsWith("http") ? "remote" : "Asset";
        return new PlaylistBuilder(context).setPath("Audio40889/p").setOwner(owner).setRepeatMode(repeatMode)
                .addTracks(files, files, files, types).build();
    }

    /**
     * Appends the new index when advance returns true and "-" when it refuses; e.g. OFF with three
     * tracks from a fresh playlist gives "012--".
     */
    private static String advanceAll(Playlist playlist, AdvanceReason reason, int times) {
        StringBuilder visited = new StringBuilder();
        for (int i = 0; i < times; i++) {
            visited.append(playlist.advance(reason) ? playlist.getCurrentIndex() : "-");
        }
        return visited.toString();
    }

    @Test
    public void needsExpansionOnlyWhenARowIsAFeed() {
        assertTrue(Playlist.needsExpansion(context, R.array.Audio40889_track_types, R.array.Audio40889_track_files));
        assertFalse(Playlist.needsExpansion(context, R.array.Audio40886_track_types, R.array.Audio40886_track_files));
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist off = playlist("A", RepeatMode.OFF, "a", "b", "c");
        // With repeat OFF the first advance lands on 0 and advances past the last track are
        // refused; three previous calls then all succeed and end at 0.
        assertEquals("012--", advanceAll(off, AdvanceReason.TRACK_END, 5));
        assertTrue(off.previous());
        assertTrue(off.previous());
        assertTrue(off.previous());
        assertEquals(0, off.getCurrentIndex());

        Playlist one = playlist("A", RepeatMode.ONE_TRACK, "a", "b", "c");
        one.setCurrentIndex(1);
        // ONE_TRACK keeps the current track on TRACK_END, but a MANUAL advance moves on and then
        // stops at the end.
        assertEquals("111", advanceAll(one, AdvanceReason.TRACK_END, 3));
        assertEquals("2-", advanceAll(one, AdvanceReason.MANUAL, 2));

        Playlist all = playlist("A", RepeatMode.ALL_TRACKS, "a", "b", "c");
        // ALL_TRACKS wraps from the last track back to 0, and previous from 0 wraps to the last
        // track.
        assertEquals("01201", advanceAll(all, AdvanceReason.TRACK_END, 5));
        all.setCurrentIndex(0);
        all.previous();
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceAfterTheCurrentOne() {
        Playlist playlist = playlist("A", RepeatMode.OFF, "a", "b", "c", "d", "e", "f");
        playlist.setCurrentIndex(3);
        playlist.setPlaybackOrder(PlaybackOrder.SHUFFLE);
        // With current index 3, advancing until refusal visits five distinct indices and never
        // index 3.
        playlist.shuffle();

        Set<Integer> played = new HashSet<Integer>();
        while (playlist.advance(AdvanceReason.TRACK_END)) {
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(5, played.size());
        assertFalse(played.contains(3));
    }

    @Test
    public void samePlaylistMeansSameIdAndOwner() {
        Playlist playlist = playlist("A", RepeatMode.OFF, "a", "b");
        // Both playlists share the helper's path and owner, so they count as the same playlist
        // even with different tracks, while equals still tells them apart.
        assertTrue(playlist.isSamePlaylist(playlist("A", RepeatMode.OFF, "c")));
        assertFalse(playlist.isSamePlaylist(playlist("B", RepeatMode.OFF, "a", "b")));
        assertFalse(playlist.isSamePlaylist(null));
        assertNotEquals(playlist, playlist("A", RepeatMode.OFF, "c"));
    }

    @Test
    public void parcelRoundTripKeepsTracksAndState() {
        Playlist playlist = playlist("A", RepeatMode.ALL_TRACKS, "a", "http://h/b.mp3");
        playlist.setCurrentIndex(1);
        playlist.setPlaybackOrder(PlaybackOrder.SHUFFLE);
        playlist.setState(PlaybackState.Paused);
        Parcel parcel = Parcel.obtain();
        playlist.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start of what was written.
        parcel.setDataPosition(0);

        Playlist copy = Playlist.CREATOR.createFromParcel(parcel);

        assertEquals(playlist, copy);
        assertEquals(1, copy.getCurrentIndex());
        assertTrue(copy.getItem(1).isRemote());
        assertEquals(RepeatMode.ALL_TRACKS, copy.getRepeatMode());
        assertEquals(PlaybackOrder.SHUFFLE, copy.getPlaybackOrder());
        assertEquals(PlaybackState.Paused, copy.getState());
    }
}
