/*
 * Exercises the per-screen playlist manager services end to end under Robolectric. Each test
 * registers a receiver for one screen's broadcasts, starts a manager service with an action
 * intent, and polls the main looper until the expected broadcast arrives. A local HTTP server
 * answers every feed request with one fixed RSS document, and two flags let a test hold that
 * response or fail it with another status. setUp starts the server and swaps the default proxy
 * selector; tearDown restores the selector, releases any held request and stops the server, so
 * each test gets a fresh server. Action, broadcast and extra names are all built from strings, so
 * a misspelt name makes await time out rather than fail to compile.
 */
package app.jaltalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key, as in EXTRA + "FILENAME"; these keys must match the ones the
     * manager services read and write.
     */
    private static final String EXTRA = "xq55.jaltalia.PlaylistManager.extra.";
    /**
     * The first item's title and description are entity-escaped twice, so they still hold entities
     * after XML parsing; the expand test expects "Tom & Jerry’s tone" and "A <low> hum", meaning
     * the manager decodes that second layer. The second item has only an enclosure, yet the expand
     * test expects its track title to be "Tone Podcast".
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
            + "<item><title>Tom &amp;amp; Jerry&amp;#8217;s tone</title><description>A &amp;lt;low&amp;gt; hum</description>"
            + "<enclosure url=\"http://localhost:8089/files/a.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><enclosure url=\"http://localhost:8089/files/b.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "</channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order; await removes from the front, so each await consumes exactly
     * one broadcast and checks that it is the expected one.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    /**
     * Counted down once the feed handler runs, so the cancel test knows that expansion has
     * actually reached the network.
     */
    private final CountDownLatch feedRequested = new CountDownLatch(1);
    /**
     * Blocks the feed response while holdFeed is set; tearDown counts it down so a held handler
     * finishes even if the test never released it.
     */
    private final CountDownLatch releaseFeed = new CountDownLatch(1);
    /**
     * Volatile because the test thread writes these flags and the server's handler thread reads
     * them.
     */
    private volatile boolean holdFeed;
    /**
     * Status sent with the feed; the failure test sets 500, and the same RSS body is still sent,
     * so the manager has to go by the status.
     */
    private volatile int feedStatus = 200;
    private HttpServer server;
    private ProxySelector defaultProxySelector;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, and the socket listens on loopback only.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            feedRequested.countDown();
            try {
                // Waits at most ten seconds, so a held request still gets its response eventually
                // if nothing releases it.
                if (holdFeed) releaseFeed.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and still sends the response below.
                Thread.currentThread().interrupt();
            }
            byte[] body = FEED.getBytes("UTF-8");
            // The body length is known before sending, so the response goes out with a fixed
            // Content-Length.
            exchange.sendResponseHeaders(feedStatus, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The shipped arrays name the stand-in server at localhost:8089; route that to this server.
        defaultProxySelector = AppHost.routeStandIn(server);
    }

    @After
    public void tearDown() {
        // Puts back the selector saved in setUp, so routing to this server does not carry over
        // into later tests.
        ProxySelector.setDefault(defaultProxySelector);
        // Releases a handler still held by holdFeed before the server is stopped.
        releaseFeed.countDown();
        server.stop(0);
    }

    /**
     * One receiver per call, never unregistered; all receivers share the received list, but each
     * filter names only its own screen's actions.
     */
    private void listen(String screen) {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction("xq55.jaltalia." + screen + ".PlaylistManager.broadcast." + b);
        }
        // An intent matches a filter only if the filter has every category the intent carries, so
        // this also admits broadcasts sent with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * The intent has no component; start supplies the service class through
     * Robolectric.buildService.
     */
    private static Intent request(String screen, String action) {
        return new Intent("xq55.jaltalia." + screen + ".PlaylistManager.action." + action);
    }

    /**
     * Array ids are looked up by name, e.g. for "Audio40889" the files array is
     * app.jaltalia:array/Audio40889_track_files; getIdentifier returns 0 when no such array
     * exists.
     */
    private static Intent expandRequest(String screen, Playlist playlist) {
        Intent intent = request(screen, "EXPAND");
        Context context = RuntimeEnvironment.getApplication();
        String prefix = "app.jaltalia:array/" + screen + "_track_";
        intent.putExtra(EXTRA + "PLAYLIST", playlist);
        intent.putExtra(EXTRA + "FILES_RES_ID", context.getResources().getIdentifier(prefix + "files", null, null));
        intent.putExtra(EXTRA + "TITLES_RES_ID", context.getResources().getIdentifier(prefix + "titles", null, null));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", context.getResources().getIdentifier(prefix + "descriptions", null, null));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", context.getResources().getIdentifier(prefix + "types", null, null));
        // After expanding, the manager saves to this name, which the LOAD requests and the failure
        // test's file check then use.
        intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /**
     * For "Audio40889", substring(5) gives "40889", so the path becomes
     * "Audio40889/playlist_346611_99921_40889", the folder the expand test asserts.
     */
    private static Playlist skeleton(String screen) {
        return new PlaylistBuilder(RuntimeEnvironment.getApplication())
                .setPath(screen + "/playlist_346611_99921_" + screen.substring(5))
                .setOwner("app.jaltalia." + screen).build();
    }

    /**
     * Polls for up to ten seconds, idling the main looper each round so broadcasts sent from the
     * service's worker are delivered, and fails at once if the first broadcast has a different
     * action.
     */
    private Intent await(String screen, String broadcast) throws InterruptedException {
        String action = "xq55.jaltalia." + screen + ".PlaylistManager.broadcast." + broadcast;
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!received.isEmpty()) {
                Intent intent = received.remove(0);
                assertEquals(action, intent.getAction());
                return intent;
            }
        }
        fail("no broadcast " + action);
        return null;
    }

    private static <T extends Service> ServiceController<T> start(Class<T> service, Intent intent) {
        // Runs onCreate, then onStartCommand with flags 0 and start id 1; the cancel test sends
        // its second command with start id 2 on the same controller.
        return Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    /**
     * Saves a two-track playlist (one asset, one remote, current index 1) under filename and waits
     * for PLAYLIST_SAVED, so a LOAD test starts from a file it has just written.
     */
    private Playlist saved(String screen, String filename) throws InterruptedException {
        Playlist playlist = new PlaylistBuilder(app).setPath(screen + "/p").setOwner("app.jaltalia." + screen)
                .setTitle("Saved").setCurrentIndex(1)
                .addTracks(new String[] {"a.mp3", "http://h/b.mp3"}, new String[] {"A", "B"},
                        new String[] {"a", "b"}, new String[] {"ASSET", "REMOTE"}).build();
        Intent save = request(screen, "SAVE").putExtra(EXTRA + "PLAYLIST", playlist).putExtra(EXTRA + "FILENAME", filename);
        start(Audio40889_PlaylistManager.class, save);
        await(screen, "PLAYLIST_SAVED");
        return playlist;
    }

    @Test
    public void loadOfAFreshFileBroadcastsThePlaylist() throws Exception {
        listen("Audio40889");
        Playlist playlist = saved("Audio40889", "fresh.json");

        start(Audio40889_PlaylistManager.class, request("Audio40889", "LOAD").putExtra(EXTRA + "FILENAME", "fresh.json"));

        Playlist loaded = await("Audio40889", "PLAYLIST_LOADED").getParcelableExtra(EXTRA + "PLAYLIST");
        assertEquals(playlist, loaded);
        // The restored current index is checked on its own, alongside equality.
        assertEquals(1, loaded.getCurrentIndex());
    }

    @Test
    public void loadOfAStaleFileReportsStale() throws Exception {
        listen("Audio40889");
        saved("Audio40889", "stale.json");
        // Makes the file at least 5 ms old, so with MAX_AGE_MILLISECS set to 1 the file is already
        // too old when LOAD runs.
        Thread.sleep(5);

        start(Audio40889_PlaylistManager.class, request("Audio40889", "LOAD")
                .putExtra(EXTRA + "FILENAME", "stale.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));

        assertEquals("STALE", await("Audio40889", "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadOfAMissingFileReportsNotFound() throws Exception {
        listen("Audio40889");

        start(Audio40889_PlaylistManager.class, request("Audio40889", "LOAD").putExtra(EXTRA + "FILENAME", "none.json"));

        assertEquals("NOT_FOUND", await("Audio40889", "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandTurnsTheFeedIntoTracksSavesAndLoadsBackEqual() throws Exception {
        listen("Audio40889");

        start(Audio40889_PlaylistManager.class, expandRequest("Audio40889", skeleton("Audio40889")));

        Playlist expanded = await("Audio40889", "PLAYLIST_EXPANDED").getParcelableExtra(EXTRA + "PLAYLIST");
        List<String> sources = new ArrayList<String>();
        for (int i = 0; i < expanded.size(); i++) sources.add(expanded.getItem(i).getSource());
        // The two asset tracks from the screen's resource arrays come first, followed by the
        // feed's enclosures in feed order.
        assertEquals(Arrays.asList("morning_bell.mp3", "sunrise_chime.mp3",
                "http://localhost:8089/files/a.mp3", "http://localhost:8089/files/b.mp3"), sources);
        assertTrue(expanded.getItem(0).isAsset());
        assertTrue(expanded.getItem(2).isDownloadable());
        assertEquals("Tom & Jerry\u2019s tone", expanded.getItem(2).getTitle());
        assertEquals("A <low> hum", expanded.getItem(2).getDescription());
        // The second feed item has no title, and its track gets "Tone Podcast".
        assertEquals("Tone Podcast", expanded.getItem(3).getTitle());
        assertEquals("Audio40889/playlist_346611_99921_40889", expanded.getFolder());
        // SAVE_AFTER_EXPANDING makes PLAYLIST_SAVED follow PLAYLIST_EXPANDED.
        await("Audio40889", "PLAYLIST_SAVED");

        start(Audio40889_PlaylistManager.class, request("Audio40889", "LOAD").putExtra(EXTRA + "FILENAME", "Audio40889_playlist.json"));
        assertEquals(expanded, await("Audio40889", "PLAYLIST_LOADED").getParcelableExtra(EXTRA + "PLAYLIST"));
    }

    @Test
    public void aFeedThatFailsIsReportedAndNothingIsSaved() throws Exception {
        // Every feed request in this test gets status 500, for all three screens.
        feedStatus = 500;
        for (String screen : new String[] {"Audio40889", "Audio40887", "Audio40891"}) {
            listen(screen);
            // The manager class is looked up by name, so one loop can drive a different class for
            // each screen.
            start(Class.forName("app.jaltalia." + screen + "_PlaylistManager").asSubclass(Service.class),
                    expandRequest(screen, skeleton(screen)));
            assertEquals(screen, "ERROR_EXPANDING", await(screen, "ERROR").getStringExtra(EXTRA + "STATUS"));
            // No file under the expand request's filename shows that nothing was saved after the
            // failure.
            assertFalse(screen, app.getFileStreamPath(screen + "_playlist.json").exists());
        }
    }

    @Test
    public void cancelDuringExpansionReportsCancelledExpanding() throws Exception {
        listen("Audio40889");
        // The feed handler now blocks until released, which keeps expansion in progress.
        holdFeed = true;
        ServiceController<Audio40889_PlaylistManager> controller =
                start(Audio40889_PlaylistManager.class, expandRequest("Audio40889", skeleton("Audio40889")));
        // Waits until the request has reached the server, so the cancel lands during expansion
        // rather than before it starts.
        assertTrue(feedRequested.await(10, TimeUnit.SECONDS));

        // A second start command to the same service instance, this time carrying CANCEL.
        controller.withIntent(request("Audio40889", "CANCEL")).startCommand(0, 2);

        assertEquals("CANCELLED_EXPANDING", await("Audio40889", "ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveOfNoPlaylistReportsErrorSaving() throws Exception {
        listen("Audio40889");

        // No PLAYLIST extra is given, so there is nothing to save.
        start(Audio40889_PlaylistManager.class, request("Audio40889", "SAVE").putExtra(EXTRA + "FILENAME", "x.json"));

        assertEquals("ERROR_SAVING", await("Audio40889", "ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void theOtherScreensManagersExpandSaveAndLoad() throws Exception {
        List<Class<? extends Service>> managers = Arrays.<Class<? extends Service>>asList(
                Audio40886_PlaylistManager.class, Audio40887_PlaylistManager.class, Audio40891_PlaylistManager.class);
        for (Class<? extends Service> manager : managers) {
            // The first ten characters of the class name, e.g. "Audio40886" from
            // "Audio40886_PlaylistManager".
            String screen = manager.getSimpleName().substring(0, 10);
            listen(screen);
            start(manager, expandRequest(screen, skeleton(screen)));
            Playlist expanded = await(screen, "PLAYLIST_EXPANDED").getParcelableExtra(EXTRA + "PLAYLIST");
            assertNotNull(expanded);
            await(screen, "PLAYLIST_SAVED");

            start(manager, request(screen, "LOAD").putExtra(EXTRA + "FILENAME", screen + "_playlist.json"));
            assertEquals(screen, expanded, await(screen, "PLAYLIST_LOADED").getParcelableExtra(EXTRA + "PLAYLIST"));
        }
    }
}
