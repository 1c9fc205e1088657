/*
 * Tests AudioService by binding it for direct calls and driving it with start intents through
 * send, which idles the main looper after each intent. ShadowMediaPlayer reports every data source
 * as a one-second track, so preparation and completion run on the main looper as test time
 * advances. Playlists are built from the first two rows of the Audio40889 arrays. The tests check
 * the order of state broadcasts, the effect of the transport actions, what follows a track's end
 * under each repeat mode, and shuffle order.
 */
package app.jaltalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private int startId;

    @Before
    public void setUp() {
        // Host side: every data source is a playable one-second track
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(AudioService.class).create();
        // The bind intent carries the START action and names AudioService explicitly.
        Intent bind = new Intent("xq55.jaltalia.audio.action.START", null, app, AudioService.class);
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).getService();
    }

    // The screen's two ASSET rows of its arrays, as its playlist holds them
    private Playlist playlist(RepeatMode mode) {
        Resources res = app.getResources();
        return new PlaylistBuilder("Audio40889/playlist_346611_99921_40889", "app.jaltalia.Audio40889")
                .setRepeatMode(mode)
                .addTracks(rows(res, R.array.Audio40889_track_files), rows(res, R.array.Audio40889_track_titles),
                        rows(res, R.array.Audio40889_track_descriptions), rows(res, R.array.Audio40889_track_types))
                .build();
    }

    private static String[] rows(Resources res, int id) {
        // Arrays.copyOf keeps only the first two rows, and pads with null if the array is shorter.
        return Arrays.copyOf(res.getStringArray(id), 2);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index sends no TRACK_INDEX extra, for actions that act on the current track.
        if (index >= 0) intent.putExtra("xq55.jaltalia.extra.TRACK_INDEX", index);
        controller.withIntent(intent).startCommand(0, ++startId);
        // Idling runs player callbacks and broadcasts before the caller asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> statesBroadcast() {
        List<String> states = new ArrayList<String>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("xq55.jaltalia.broadcast.STATE_CHANGED".equals(sent.getAction())) {
                // Every state broadcast must be limited to this app's package.
                assertEquals(app.getPackageName(), sent.getPackage());
                states.add(sent.getStringExtra("xq55.jaltalia.extra.STATE"));
            }
        }
        return states;
    }

    @Test
    public void playOfAnAssetTrackBroadcastsPreparingThenPlaying() {
        Playlist playlist = playlist(RepeatMode.OFF);
        service.setPlaylist(playlist);
        service.reset();
        send(service.getPlayAction(), 1);

        // Exactly two broadcasts, in this order. Any extra state broadcast fails the test.
        assertEquals(Arrays.asList("Preparing", "Playing"), statesBroadcast());
        assertTrue(service.isPlaying());
        assertEquals("Sunrise Chime", service.getTrackTitle());
        assertEquals(1000, service.getDuration());
        assertEquals(PlaybackState.Playing, playlist.getState());
    }

    @Test
    public void pauseStopNextAndPrevChangeStateAndCurrentItem() {
        Playlist playlist = playlist(RepeatMode.OFF);
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);

        send(service.getPauseAction(), -1);
        assertEquals(PlaybackState.Paused, service.getState());
        // Next from index 0 moves to index 1 (sunrise_chime.mp3) and plays, even though playback
        // was paused.
        send(service.getNextAction(), -1);
        assertEquals("sunrise_chime.mp3", service.getCurrentItem().getSource());
        assertTrue(service.isPlaying());
        send(service.getPrevAction(), -1);
        assertEquals("morning_bell.mp3", service.getCurrentItem().getSource());
        send(service.getStopAction(), -1);
        assertEquals(PlaybackState.Stopped, service.getState());
        // Stop drops the current track: hasTrack is false and the position becomes -1.
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
    }

    private String afterTrackEnd(RepeatMode mode, int index) {
        service.setPlaylist(playlist(mode));
        service.reset();
        send(service.getPlayAction(), index);
        // Advancing 1000 ms matches the track duration, so completion fires and the service
        // chooses what follows. The helper returns the playing source, or the state name if
        // nothing plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return service.isPlaying() ? service.getCurrentItem().getSource() : service.getState().name();
    }

    @Test
    public void trackEndMovesOnByRepeatMode() {
        // With two tracks: OFF from index 0 moves to 1; OFF from 1, the last, stops; ONE_TRACK
        // from 1 replays 1; ALL_TRACKS from 1 wraps to 0.
        assertEquals("sunrise_chime.mp3", afterTrackEnd(RepeatMode.OFF, 0));
        assertEquals("Stopped", afterTrackEnd(RepeatMode.OFF, 1));
        assertEquals("sunrise_chime.mp3", afterTrackEnd(RepeatMode.ONE_TRACK, 1));
        assertEquals("morning_bell.mp3", afterTrackEnd(RepeatMode.ALL_TRACKS, 1));
    }

    @Test
    public void aTrackChosenInShuffleModeHasTheOtherFollowIt() {
        // Ten runs alternate the chosen index between 0 and 1, each with a fresh shuffle, so the
        // result must not depend on the shuffled order.
        for (int chosen = 0; chosen < 10; chosen++) {
            Playlist playlist = playlist(RepeatMode.OFF);
            playlist.setPlaybackOrder(PlaybackOrder.SHUFFLE);
            playlist.shuffle();
            service.setPlaylist(playlist);
            service.reset();
            send(service.getPlayAction(), chosen % 2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

            assertTrue(service.isPlaying());
            // With two tracks, once the chosen one ends the other must play next: index 1 - chosen
            // % 2, so choosing 0 ends at 1.
            assertEquals(1 - chosen % 2, playlist.getCurrentIndex());
        }
    }
}
