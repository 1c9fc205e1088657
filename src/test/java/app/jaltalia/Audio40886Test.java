/*
 * Drives the Audio40886 screen from the launcher's navigation spinner through playback, track info
 * and setting a notification sound. Its remote row is served by a local HttpServer: requests to
 * port 8089 are routed there through AppHost's proxy selector, and the server records each path it
 * serves so tests can count network reads. Each helper performs one user action, then lets
 * AppHost.run deliver services and background results before the assertions.
 */
package app.jaltalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio40886Test {
    private static final String REMOTE = "http://localhost:8089/files/night_tone.mp3";

    /**
     * Synchronized because the server's handler threads add to it while the test thread reads it.
     */
    private final List<String> served = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private ProxySelector defaultProxySelector;
    private AppHost host;
    private Audio40886 screen;
    private List<Intent> startedAtOpening;

    @Before
    public void setUp() throws IOException {
        // The stand-in server's file, served by an in-test server that the arrays' port 8089 is routed to
        final byte[] tone = Files.readAllBytes(Paths.get("stubs/media/night_tone.mp3"));
        // Port 0 lets the system pick a free port, and the proxy selector points port 8089 at
        // whichever port was chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/night_tone.mp3", exchange -> {
            served.add(exchange.getRequestURI().getPath());
            // Sends the whole file with its exact length, so the client reads it to the end.
            exchange.sendResponseHeaders(200, tone.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(tone);
            }
        });
        server.start();
        // Routing is in place before any app code runs, so the first remote read already reaches
        // this server.
        defaultProxySelector = AppHost.routeStandIn(server);

        host = new AppHost();
        // Host side: the platform player reads a remote source over the network
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // This replaces the provider AppHost set. Preparing REMOTE reads its bytes over HTTP,
            // which records one hit on the server, and every source still reports 2000 ms.
            if (source.equals(DataSource.toDataSource(REMOTE))) {
                try (InputStream in = new URL(REMOTE).openStream()) {
                    in.readAllBytes();
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });

        // From the launcher, through the navigation spinner
        Audio40889 launcher = Robolectric.buildActivity(Audio40889.class).setup().get();
        // Selecting entry 1 makes the launcher start Audio40886, and idling delivers the selection
        // callback.
        launcher.getSupportActionBar().setSelectedNavigationItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The started intent is replayed into a new activity, so the screen receives exactly what
        // the launcher sent.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio40886.class.getName(), next.getComponent().getClassName());
        screen = Robolectric.buildActivity(Audio40886.class, next).setup().get();
        // Services requested while the screen opened are captured before run() delivers them.
        startedAtOpening = shadowOf(host.app).getAllStartedServices();
        host.run();
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(defaultProxySelector);
        server.stop(0);
    }

    private void tap(int row) {
        ListView list = screen.getListView();
        // getChildAt counts from the first visible row, so row and position match while the list
        // sits at its top, as it does after opening.
        list.performItemClick(list.getChildAt(row), row, row);
        host.run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Picks an entry of a row's context menu (long press). */
    private void pick(int row, int entry) {
        ListView list = screen.getListView();
        // Robolectric shows the context menu as an AlertDialog, so an entry is picked by index on
        // the latest dialog; below, entry 0 opens track info and entry 2 sets the notification
        // sound.
        list.showContextMenuForChild(list.getChildAt(row));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsItsArraysWithoutItsManager() {
        ListView list = screen.getListView();
        // Three rows come from the screen's own arrays, and row 2 is the remote one.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Evening Hum", ((AudioItem) list.getAdapter().getItem(0)).getTitle());
        assertEquals("Night Tone", ((AudioItem) list.getAdapter().getItem(2)).getTitle());
        assertTrue(((AudioItem) list.getAdapter().getItem(2)).isRemote());
        assertEquals(1, screen.getSupportActionBar().getSelectedNavigationIndex());
        // None of the services started while the screen opened may be its playlist manager.
        for (Intent started : startedAtOpening) {
            assertFalse(started.getComponent().getClassName().endsWith("Audio40886_PlaylistManager"));
        }
    }

    @Test
    public void tapPlaysAndTheControlsDriveTheService() {
        tap(0);
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Evening Hum", text(R.id.track_title));
        // The 2000 ms duration from the media info provider formats as "0:02".
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // The progress runnable follows the position; a drag on the seek bar seeks
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // One second of looper time moves the position to 1000 ms, which shows as "0:01".
        assertEquals("0:01", text(R.id.time_current));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser true makes this count as a drag; progress 100 becomes position 100 ms, which
        // truncates to "0:00".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 100, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, service.getPosition());
        assertEquals("0:00", text(R.id.time_current));

        // Paused, the time blinks
        click(R.id.pause);
        assertEquals(PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // The label toggles every 500 ms: hidden after the first half second, shown again after
        // the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // Next moves to row 1 and prev back to row 0; stop then resets the label to "0:00".
        click(R.id.next);
        assertEquals("Dusk Drone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Evening Hum", service.getTrackTitle());
        click(R.id.stop);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void remoteRowPlaysFromTheServer() {
        tap(2);
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        // A remote row streams, and the server must see exactly one request for its file, the read
        // done while the source is prepared.
        assertTrue(service.isStreaming());
        assertEquals("Night Tone", text(R.id.track_title));
        assertEquals(Collections.singletonList("/files/night_tone.mp3"), served);
    }

    @Test
    public void trackInfoOfTheRemoteRowShowsItsTitleAndDescription() {
        // Picks entry 0 of row 2's context menu, and run() lets the background tag load finish
        // before the dialog is read.
        pick(2, 0);
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Night Tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A tone from the server", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        // The artist row is GONE rather than shown blank for this remote file.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());

        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button closes the dialog, which must clear showingTrackInfo.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void cancellingTrackInfoDropsTheLoader() {
        // Host side: background work waits until the test runs it
        List<Runnable> background = new ArrayList<Runnable>();
        // AsyncTask work is queued in the list instead of running, so the progress dialog can be
        // cancelled before the loader does anything.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        pick(2, 0);
        TrackInfoTask task = screen.trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelled before the queued work runs; afterwards the task must report cancelled, the
        // item must be cleared and the flag must be off.
        progress.cancel();
        background.forEach(Runnable::run);
        host.run();

        assertTrue(task.isCancelled());
        assertEquals(null, screen.trackInfoItem);
        assertFalse(screen.showingTrackInfo);
        // The latest dialog is still the progress dialog, so no track info dialog was opened.
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void remoteRowBecomesTheNotificationSoundFromTheServer() throws Exception {
        SetRingtoneServiceTest.MediaStoreProvider.inserted.clear();
        // Registers the other test's provider under the media authority so the MediaStore insert
        // lands there; its static inserted list is cleared first so this test starts from none.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, "media");
        pick(2, 2);
        host.run();
        // Polls up to 500 times at 10 ms, about 5 s in all, because the default can be set after
        // run() returns.
        for (int i = 0; i < 500 && RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) == null; i++) {
            Thread.sleep(10);
        }

        // The file must be fetched once, copied under its own name into the public notifications
        // directory with the served length, and registered as the default notification sound.
        assertEquals(Collections.singletonList("/files/night_tone.mp3"), served);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "night_tone.mp3");
        assertEquals(new File("stubs/media/night_tone.mp3").length(), copy.length());
        assertEquals(Uri.parse("content://media/external/audio/media/1"),
                RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }
}
