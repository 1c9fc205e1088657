/*
 * Exercises Audio40891, opened from the launcher's spinner at position 3, against a local
 * HttpServer whose root context records every request path and answers /feed.xml with FEED and any
 * other path with the TONE bytes. Tests check the list's three titles and the saved playlist file,
 * playback of the remote row through AudioService, the track info dialog and its cancellation, and
 * the alarm copy written to the public alarms directory. The recorded paths show whether a second
 * launch fetched the feed again and whether the alarm action downloaded the remote file.
 */
package app.jaltalia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Audio40891: an ASSET, a REMOTE and a FEED row, its own helpers and its own PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class Audio40891Test {
    /**
     * The source of row 1 and the key under which the track info test registers tags.
     */
    private static final String NIGHT_TONE = "http://localhost:8089/files/night_tone.mp3";
    /**
     * Served for every path except the feed; the alarm test compares the copied file to it byte
     * for byte.
     */
    private static final byte[] TONE = {'I', 'D', '3', 4, 0, 0, 1, 2, 3};
    /**
     * The enclosure's declared length of 9 equals TONE.length, the number of bytes the server
     * sends for that file.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
            + "<item><title>Episode One</title><description>The first</description>"
            + "<enclosure url=\"http://localhost:8089/files/late_echo.mp3\" type=\"audio/mpeg\" length=\"9\"/></item>"
            + "</channel></rss>";

    /**
     * Synchronized because the server's handler thread appends while the test thread reads it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private ProxySelector defaultProxySelector;
    private AppHost host;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context catches every path, so each request is recorded before it is answered.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            byte[] body = path.equals("/feed.xml") ? FEED.getBytes("UTF-8") : TONE;
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The shipped arrays name the stand-in server at localhost:8089; route that to this server.
        defaultProxySelector = AppHost.routeStandIn(server);
        host = new AppHost();
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(defaultProxySelector);
        server.stop(0);
    }

    /** Starts the launcher and picks Audio40891 in its navigation spinner. */
    private Audio40891 open() {
        Audio40889 launcher = Robolectric.buildActivity(Audio40889.class).setup().get();
        host.run();
        launcher.getSupportActionBar().setSelectedNavigationItem(3);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // Built from the launcher's intent, followed by a single host.run() to let the list load.
        Audio40891 screen = Robolectric.buildActivity(Audio40891.class, intent).setup().get();
        host.run();
        return screen;
    }

    private static List<String> titles(Audio40891 screen) {
        List<String> titles = new ArrayList<String>();
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((AudioItem) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    /** Long-presses a row and picks the context menu entry with the given title. */
    private static void pick(Audio40891 screen, int row, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, screen.getListView(), new AdapterView.AdapterContextMenuInfo(null, row, row));
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().equals(screen.getString(title))) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no menu entry " + screen.getString(title));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void itsManagerExpandsTheFeedRowSavesAndLoadsItBack() {
        Audio40891 screen = open();

        assertEquals(Arrays.asList("Podcast Intro", "Night Tone", "Episode One"), titles(screen));
        // The manager saved the expanded list to the app's files directory.
        assertTrue(new File(screen.getFilesDir(), "Audio40891_playlist.json").exists());
        // Snapshot of feed fetches; the second launch must leave this count unchanged and show the
        // same titles.
        int fetched = Collections.frequency(requests, "/feed.xml");

        Audio40891 again = Robolectric.buildActivity(Audio40891.class).setup().get();
        host.run();
        assertEquals(titles(screen), titles(again));
        assertEquals(fetched, Collections.frequency(requests, "/feed.xml"));
    }

    @Test
    public void tappingTheRemoteRowPlaysItWithTimesSeekAndPause() {
        Audio40891 screen = open();
        // The test talks to the running service directly for position and state.
        AudioService service = host.service(AudioService.class);

        shadowOf(screen.getListView()).performItemClick(1);
        host.run();
        assertEquals(NIGHT_TONE, service.getCurrentItem().getSource());
        assertTrue(service.isPlaying());
        assertEquals("Night Tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // One second of looper time moves progress past 1000 ms, shown as 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(screen.getWindow().getDecorView(), R.id.time_current));

        // Seeking to 500 ms sets the service position to 500; whole seconds make it read 0:00.
        shadowOf(screen.seekBar).getOnSeekBarChangeListener().onProgressChanged(screen.seekBar, 500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, service.getPosition());
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        host.run();
        assertEquals(PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoOfTheRemoteRowShowsItsTags() {
        // Tags are registered under the remote URL before the screen opens.
        ShadowMediaMetadataRetriever.addMetadata(NIGHT_TONE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Night Owls");
        ShadowMediaMetadataRetriever.addMetadata(NIGHT_TONE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2013");
        Audio40891 screen = open();

        pick(screen, 1, R.string.audio_context_menu_track_info);
        host.run();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View info = dialog.findViewById(R.id.scrollview);
        assertEquals("Night Tone", text(info, R.id.title_text));
        assertEquals("Night Owls", text(info, R.id.artist_text));
        assertEquals("2013", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());

        // Closing with the positive button must clear showingTrackInfo.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void cancellingTrackInfoStopsItsTask() {
        Audio40891 screen = open();
        List<Runnable> held = new ArrayList<Runnable>();
        // AsyncTask work is queued in held instead of run, so the lookup cannot finish before the
        // cancel.
        ShadowPausedAsyncTask.overrideExecutor(held::add);

        pick(screen, 1, R.string.audio_context_menu_track_info);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();

        // The cancel must clear syncTask at once, while the queued work has not yet run.
        assertNull(screen.syncTask);
        assertFalse(progress.isShowing());
        // Running the queued work afterwards and letting the host run shows that a late result
        // opens no new dialog.
        for (Runnable task : held) {
            task.run();
        }
        host.run();
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void alarmFromTheRemoteRowIsFetchedFromTheServer() throws IOException {
        // Registers a test MediaStore provider under the media authority, which the alarm action
        // needs in order to record the copied file.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, "media");
        Audio40891 screen = open();

        pick(screen, 1, R.string.audio_context_menu_alarm_sound);
        host.run();

        // The remote file was fetched from the server, and the copy in the alarms directory holds
        // exactly the served bytes.
        assertTrue(requests.contains("/files/night_tone.mp3"));
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "night_tone.mp3");
        assertArrayEquals(TONE, Files.readAllBytes(copy.toPath()));
    }
}
