/*
 * Tests AudioCacheService against a local HTTP server with three answers: a complete audio body,
 * an HTML page under an .mp3 name, and an audio stream that stops after 1000 bytes until the
 * slowRest latch is released. The cache service is created and bound, not run by the system, so
 * the services it starts are delivered by runUntil. runUntil builds FileDownloader,
 * AudioCacheSaver or AudioCacheLoader controllers on first use and feeds them each started intent.
 * The services map, the shared startId counter and the latch are the state the tests and tearDown
 * share. tearDown releases the latch before stopping the server, then destroys every helper
 * service.
 */
package app.jaltalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * 20000 bytes served by /tone.mp3. The download test checks only that the stored file has
     * exactly this length.
     */
    private static final byte[] AUDIO = new byte[20000];

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Holds back the rest of /slow.mp3 after its first 1000 bytes, so a download stays in
     * DOWNLOADING until a test or tearDown counts it down.
     */
    private final CountDownLatch slowRest = new CountDownLatch(1);
    /**
     * Helper service controllers built by runUntil, keyed by class name, so each service is
     * created once and later intents reach the same instance through startCommand.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    /**
     * One increasing start id for the cache service and all helper services, so every startCommand
     * gets a fresh id.
     */
    private int startId;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port. base is built from the port actually bound,
        // after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, AUDIO.length);
            ex.getResponseBody().write(AUDIO);
            ex.close();
        });
        server.createContext("/page.mp3", ex -> {
            byte[] page = "<html>not audio</html>".getBytes("UTF-8");
            // An HTML content type under a name ending in .mp3. The error test expects the service
            // to refuse this answer and keep no file.
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes the response chunked with no declared size, so the client cannot
            // tell the body is unfinished and keeps waiting after the first 1000 bytes.
            ex.sendResponseHeaders(200, 0);
            OutputStream body = ex.getResponseBody();
            body.write(AUDIO, 0, 1000);
            // Flushing pushes the first 1000 bytes to the client, which lets the download reach
            // DOWNLOADING while the rest is held.
            body.flush();
            try {
                // The wait lasts at most 10 seconds. If nothing releases the latch, the full body
                // is still written afterwards.
                slowRest.await(10, TimeUnit.SECONDS);
                body.write(AUDIO);
            } catch (Exception e) {
                // the client has gone
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // The cache service is only created, not started. Binding gives the tests direct access to
        // its methods through ServiceBinder.getService.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        Intent bind = new Intent(app, AudioCacheService.class);
        cache = (AudioCacheService)((ServiceBinder)controller.get().onBind(bind)).getService();
    }

    @After
    public void tearDown() {
        // Releases any waiting slow handler before the server stops, so its thread does not sit
        // out the 10-second wait.
        slowRest.countDown();
        server.stop(0);
        for (ServiceController<? extends Service> c : services.values()) {
            c.destroy();
        }
    }

    private void command(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Delivers the intents the app started to their services, as Android would, until done. */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of about 10 ms each, roughly 10 seconds, before the final assertion
        // fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Intent started;
            // Drains every queued started intent in each round, because a service handling one
            // intent may start another.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                ServiceController<? extends Service> c = services.get(name);
                if (c == null) {
                    // Any class name other than FileDownloader or AudioCacheSaver is built as
                    // AudioCacheLoader.
                    c = name.equals(FileDownloader.class.getName()) ? Robolectric.buildService(FileDownloader.class, started)
                            : name.equals(AudioCacheSaver.class.getName()) ? Robolectric.buildService(AudioCacheSaver.class, started)
                            : Robolectric.buildService(AudioCacheLoader.class, started);
                    services.put(name, c.create());
                }
                c.withIntent(started).startCommand(0, ++startId);
            }
            // Runs work posted to the main thread, such as results handed back from background
            // threads.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives background download threads time to make progress between
            // rounds.
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private Intent download(String uri) {
        Intent intent = new Intent("xq55.jaltalia.AudioCache.action.DOWNLOAD");
        intent.putExtra("xq55.jaltalia.extra.FROM_URI", uri);
        return intent;
    }

    private boolean broadcastSent(String action) {
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) return true;
        }
        return false;
    }

    @Test
    public void downloadStoresTheFileThenAnswersAlreadyInCache() throws Exception {
        final String uri = base + "/tone.mp3";
        command(download(uri));
        runUntil(() -> cache.getStatus(uri) == CacheStatus.DOWNLOADED);

        File file = new File(cache.getPath(uri));
        assertEquals(AUDIO.length, file.length());
        assertTrue(cache.isCached(uri));
        assertTrue(broadcastSent("xq55.jaltalia.AudioCache.broadcast.DOWNLOADED"));

        // A second download of a cached URI must answer ALREADY_IN_CACHE, set READY and start no
        // service. This check relies on runUntil having already drained the intents from the first
        // download.
        command(download(uri));
        assertTrue(broadcastSent("xq55.jaltalia.AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertEquals(CacheStatus.READY, cache.getStatus(uri));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void htmlAnswerEndsInErrorWithoutFile() throws Exception {
        final String uri = base + "/page.mp3";
        command(download(uri));
        // The HTML answer must end in ERROR with neither the file nor its ".part" temporary left
        // behind.
        runUntil(() -> cache.getStatus(uri) == CacheStatus.ERROR);

        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getPath(uri)).exists());
        assertFalse(new File(cache.getPath(uri) + ".part").exists());
    }

    @Test
    public void cancelDuringDownloadEndsCancelled() throws Exception {
        final String uri = base + "/slow.mp3";
        command(download(uri));
        // The slow handler sends only 1000 bytes, so the status is held at DOWNLOADING here.
        runUntil(() -> cache.getStatus(uri) == CacheStatus.DOWNLOADING);

        cache.cancelDownload(uri);
        // Delivers whatever the cancel starts until no started intent is left queued, and requires
        // that the downloader already exists. This way the cancel reaches the downloader while the
        // server is still holding the rest of the body.
        runUntil(() -> services.get(FileDownloader.class.getName()) != null && shadowOf(app).peekNextStartedService() == null);
        // Releasing the rest lets the downloader's blocked read return, so it can notice the
        // cancel and finish as CANCELLED.
        slowRest.countDown();
        runUntil(() -> cache.getStatus(uri) == CacheStatus.CANCELLED);

        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getPath(uri)).exists());
        assertFalse(new File(cache.getPath(uri) + ".part").exists());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheEntry() throws Exception {
        final String uri = base + "/tone.mp3";
        // Builds a cached entry by hand, with no network: an empty file at the temp path, recorded
        // as its path, marked downloaded and DOWNLOADED.
        File file = new File(cache.getTempPath(uri));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        cache.setPath(uri, file.getPath());
        cache.setDownloaded(uri, true);
        cache.setStatus(uri, CacheStatus.DOWNLOADED);

        Intent delete = new Intent("xq55.jaltalia.AudioCache.action.DELETE");
        delete.putExtra("xq55.jaltalia.extra.FROM_URI", uri);
        command(delete);
        // A DELETE is expected to return the entry to READY, not drop it.
        runUntil(() -> cache.getStatus(uri) == CacheStatus.READY);

        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        assertTrue(broadcastSent("xq55.jaltalia.AudioCache.broadcast.DELETED"));
    }

    @Test
    public void requestCacheSavesTheCurrentFileAndLoadsTheRequestedOne() throws Exception {
        final String uri = base + "/tone.mp3";
        // requestCache switches which file in the app's files directory backs the cache entries.
        // The switch completes only after the loader and saver services have run, which runUntil
        // drives.
        cache.requestCache("a.dat");
        runUntil(() -> "a.dat".equals(cache.currentFile));
        cache.setPath(uri, "/x/tone.mp3");
        cache.setDownloaded(uri, true);

        // Switching to b.dat must write a.dat's entries to disk and load b.dat's, which do not
        // track this URI.
        cache.requestCache("b.dat");
        runUntil(() -> "b.dat".equals(cache.currentFile));
        assertTrue(new File(app.getFilesDir(), "a.dat").exists());
        assertFalse(cache.isTracked(uri));

        // Switching back reloads a.dat, restoring the path and downloaded flag set before the
        // first switch.
        cache.requestCache("a.dat");
        runUntil(() -> "a.dat".equals(cache.currentFile));
        assertTrue(cache.isCached(uri));
        assertEquals("/x/tone.mp3", cache.getPath(uri));
    }

    @Test
    public void cacheMapSurvivesParceling() {
        AudioCacheMap map = new AudioCacheMap();
        map.setPath("u", "/p");
        map.setItem("u", 5, CacheStatus.DOWNLOADED);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start of what was written.
        parcel.setDataPosition(0);

        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        assertEquals("/p", copy.getPath("u"));
        assertEquals(CacheStatus.DOWNLOADED, copy.getStatus("u"));
        parcel.recycle();
    }
}
