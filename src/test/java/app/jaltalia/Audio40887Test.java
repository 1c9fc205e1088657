/*
 * Drives the Radio and Podcast screen Audio40887 through Robolectric against a local HttpServer
 * that answers /feed.xml with an RSS feed and /7.html with a station status page. Each test
 * reaches the screen the way a user would, through the navigation spinner of the launcher
 * Audio40889, and waits until the adapter holds its three rows before touching playback, the
 * context menu or dialogs. The feedRequests counter lets a test prove that a second launch reads
 * the saved playlist without fetching the feed again. The holdStatus flag and releaseStatus latch
 * let a test keep the status reply pending while it cancels the lookup.
 */
package app.jaltalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Radio and Podcast screen (an ASSET, a STREAM and a FEED row), opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio40887Test {
    /**
     * One item only: its enclosure URL and title are what the third list row is expected to carry
     * after the feed row is expanded.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
            + "<item><title>Episode One</title><enclosure url=\"http://localhost:8089/files/one.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    /**
     * Incremented on the server's handler thread for every /feed.xml hit; compared before and
     * after a second launch to show that launch made no new feed request.
     */
    private final AtomicInteger feedRequests = new AtomicInteger();
    /**
     * The /7.html handler waits on this while holdStatus is set; counting it down lets the held
     * reply go out, and tearDown counts it down again so no handler thread is left waiting.
     */
    private final CountDownLatch releaseStatus = new CountDownLatch(1);
    /**
     * Volatile because the test thread writes it and the server's handler thread reads it.
     */
    private volatile boolean holdStatus;
    private HttpServer server;
    /**
     * The selector that was in place before routing, restored in tearDown so the JVM-wide
     * ProxySelector does not leak into later tests.
     */
    private ProxySelector defaultProxySelector;
    private AppHost host;

    @Before
    public void setUp() throws IOException {
        // Port 0 makes the system choose a free port, and backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            feedRequests.incrementAndGet();
            send(exchange, FEED);
        });
        server.createContext("/7.html", exchange -> {
            try {
                // Without holdStatus the reply goes out at once; with it the handler blocks until
                // the latch opens or 10 seconds pass, and then replies either way.
                if (holdStatus) releaseStatus.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so it is not swallowed; the reply below is still
                // sent.
                Thread.currentThread().interrupt();
            }
            // The numbers and song title in this body are the ones the track info test expects to
            // see in the dialog's status and title text.
            send(exchange, "<html><body>3,1,7,100,5,128,Evening Tune</body></html>");
        });
        server.start();
        // The shipped arrays name the stand-in server at localhost:8089; route that to this server.
        defaultProxySelector = AppHost.routeStandIn(server);
        host = new AppHost();
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(defaultProxySelector);
        // Opening the latch before stop(0) wakes any handler still waiting, since stop(0) does not
        // wait for exchanges to finish.
        releaseStatus.countDown();
        server.stop(0);
    }

    /**
     * The content length is the UTF-8 byte count, not the String length, so the header matches the
     * body even for non-ASCII text; closing the body stream completes the exchange.
     */
    private static void send(com.sun.net.httpserver.HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Calls host.run() until the condition holds or 40 calls have passed, then asserts it, so a
     * condition that never becomes true fails the test instead of hanging it.
     */
    private void until(BooleanSupplier condition) {
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
            host.run();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Starts the launcher and picks "Radio and Podcast" in its navigation spinner. */
    private Audio40887 open() {
        Audio40889 launcher = Robolectric.buildActivity(Audio40889.class).setup().get();
        host.run();
        // Spinner position 2 is expected to start Audio40887; idling the main looper runs the
        // selection callback before the started intent is read.
        launcher.getSupportActionBar().setSelectedNavigationItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio40887.class.getName(), intent.getComponent().getClassName());
        // Building from the launcher's intent gives the screen whatever extras the launcher put on
        // it.
        Audio40887 screen = Robolectric.buildActivity(Audio40887.class, intent).setup().get();
        // The three rows are the asset, the stream and the one expanded feed item; the feed
        // arrives asynchronously, hence the polling wait.
        until(() -> screen.getListAdapter() != null && screen.getListAdapter().getCount() == 3);
        return screen;
    }

    private static String source(Audio40887 screen, int row) {
        return ((AudioItem) screen.getListAdapter().getItem(row)).getSource();
    }

    /**
     * Lets the screen fill a real context menu for the row, passing the row as both position and
     * id, then selects the first entry with the requested group id; no matching entry throws
     * AssertionError so a wrong group fails loudly.
     */
    private static void contextMenu(Audio40887 screen, int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ListView list = screen.getListView();
        screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, row, row));
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no menu group " + group);
    }

    @Test
    public void opensFromTheSpinnerExpandsItsFeedAndLoadsTheSavedPlaylistNextTime() {
        Audio40887 screen = open();

        assertEquals("radio_jingle.mp3", source(screen, 0));
        assertTrue(((AudioItem) screen.getListAdapter().getItem(1)).getStreamMetadata().isLive());
        assertEquals("http://localhost:8089/files/one.mp3", source(screen, 2));
        assertEquals("Episode One", ((AudioItem) screen.getListAdapter().getItem(2)).getTitle());
        assertTrue(new File(screen.getFilesDir(), "Audio40887_playlist.json").exists());
        assertTrue(screen.cacheServiceBound);
        // Snapshot of feed hits after the first launch; the second launch must leave this number
        // unchanged.
        int fetched = feedRequests.get();

        // Built without the launcher's intent, so its rows can come only from the saved playlist
        // file.
        Audio40887 again = Robolectric.buildActivity(Audio40887.class).setup().get();
        until(() -> again.getListAdapter() != null && again.getListAdapter().getCount() == 3);
        assertEquals("http://localhost:8089/files/one.mp3", source(again, 2));
        assertEquals(fetched, feedRequests.get());
    }

    @Test
    public void tapPlaysTheJingleAndTimesSeekAndBlinkFollow() {
        Audio40887 screen = open();
        shadowOf(screen.getListView()).performItemClick(0);
        host.run();

        assertTrue(screen.audioService.isPlaying());
        assertEquals("Radio Jingle", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // The jingle reports a two-second length, shown as m:ss.
        assertEquals("0:02", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Advancing the looper clock by 1000 ms lets the periodic progress updates run; progress
        // is in milliseconds, so at least 1000, and the current time then reads 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(seekBar.getProgress() >= 1000);
        TextView current = (TextView) screen.findViewById(R.id.time_current);
        assertEquals("0:01", current.getText().toString());

        screen.findViewById(R.id.pause).performClick();
        host.run();
        // While paused, the current time view blinks: hidden after 500 ms, shown again after
        // another 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, current.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, current.getVisibility());

        // Seeking to 300 ms moves the service to 300, and the display shows whole seconds, so 300
        // ms reads 0:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 300, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(300, screen.audioService.getPosition());
        assertEquals("0:00", current.getText().toString());

        // Next moves from row 0 to the stream row, whose title is Tone Radio.
        screen.findViewById(R.id.next).performClick();
        host.run();
        assertEquals("Tone Radio", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void streamRowTrackInfoShowsTheStationStatusPage() {
        Audio40887 screen = open();
        // Group 6 is the track info entry here; a ProgressDialog appears first and is replaced
        // once the status page has been read.
        contextMenu(screen, 1, 6);
        until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The expected texts are joined with the platform line separator.
        String nl = System.getProperty("line.separator");
        assertEquals("Tone Radio" + nl + nl + "Evening Tune", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Stream is online" + nl + "Listeners: 3 (5 unique)" + nl + "Peak listeners: 7" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps",
                ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("The live tone station", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());

        // The positive button closes the dialog, and the screen must then clear showingTrackInfo.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void cancellingTheLookupDropsTheStreamTask() {
        // The status reply is held, so the lookup is still in flight when the progress dialog is
        // cancelled.
        holdStatus = true;
        Audio40887 screen = open();
        contextMenu(screen, 1, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertNotNull(screen.downloadTask);

        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Releasing the reply after the cancel lets the late result arrive; host.run() gives it
        // the chance to show a dialog, which it must not do.
        releaseStatus.countDown();
        host.run();

        assertNull(screen.downloadTask);
        assertFalse(progress.isShowing());
        // Same instance: no new dialog was opened by the late result.
        assertTrue(ShadowDialog.getLatestDialog() == progress);
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void theLiveStreamIsNotSetAsAlarm() {
        Audio40887 screen = open();
        // Group 3 is the alarm entry; for the live stream it must only show a toast and start no
        // service.
        contextMenu(screen, 1, 3);

        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }
}
