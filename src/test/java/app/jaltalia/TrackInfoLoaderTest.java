/*
 * Tests two asynchronous loaders that hand their result to a callback. AssetTrackLoader reads tags
 * from an asset's file descriptor through MediaMetadataRetriever, and StringTrackLoader fetches a
 * status page over HTTP and parses it into StreamMetadata. The local server answers only /7.html
 * with whatever page holds, although the loader is given a /stream URL, so the parsing test passes
 * only if the loader requests that page itself. await idles the main looper so callbacks posted
 * there can run.
 */
package app.jaltalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest {
    private HttpServer server;
    /**
     * Body the server sends, set by each stream test before its loader runs.
     */
    private String page;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", ex -> {
            byte[] body = page.getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "text/html");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            // Closing the exchange ends the response.
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Waits about five seconds for the callback to fill result, idling the main looper each round;
     * returns null on timeout.
     */
    private static <T> T await(AtomicReference<T> result) throws InterruptedException {
        for (int i = 0; i < 500 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    @Test
    public void assetLoaderReturnsTheTagsOfTheTaggedAsset() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio40889/playlist_346611_99921_40889/morning_bell.mp3");
        // Host side: the retriever knows the tags of morning_bell.mp3 (by where it starts in the apk)
        final long start = afd.getStartOffset();
        // Descriptors at the asset's start offset map to the key "morning_bell.mp3", and any other
        // to a unique fd@offset key, so only this asset has the tags added below.
        DataSource.setFileDescriptorTransform((fd, offset) -> offset == start ? "morning_bell.mp3" : fd + "@" + offset);
        DataSource tagged = DataSource.toDataSource("morning_bell.mp3");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Jaltalia Ensemble");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Daybreak Tones");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2014");

        AtomicReference<TrackInfo> loaded = new AtomicReference<TrackInfo>();
        new AssetTrackLoader(loaded::set).execute(afd);
        TrackInfo info = await(loaded);

        assertNotNull(info);
        assertEquals("Jaltalia Ensemble", info.getArtist());
        assertEquals("Daybreak Tones", info.getAlbum());
        assertEquals("2014", info.getYear());
    }

    @Test
    public void streamLoaderParsesTheStatusPage() throws Exception {
        // Comma-separated fields: current listeners, status, peak, max, unique, bitrate, then the
        // title, which keeps its own comma in "Night Tone, live".
        page = "<html><body>3,1,5,32,2,128,Night Tone, live</body></html>";
        AtomicReference<StreamMetadata> loaded = new AtomicReference<StreamMetadata>();
        new StringTrackLoader(loaded::set).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
        StreamMetadata metadata = await(loaded);

        assertEquals(3, metadata.getCurrentListeners());
        assertEquals(1, metadata.getStatus());
        assertEquals(5, metadata.getPeakListeners());
        assertEquals(32, metadata.getMaxListeners());
        assertEquals(2, metadata.getUniqueListeners());
        assertEquals(128, metadata.getBitrate());
        assertEquals("Night Tone, live", metadata.getSongTitle());
    }

    @Test
    public void streamLoaderReportsEmptyMetadataForABadPage() throws Exception {
        page = "<html><body>Server offline</body></html>";
        AtomicReference<StreamMetadata> loaded = new AtomicReference<StreamMetadata>();
        new StringTrackLoader(loaded::set).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");

        // assertSame: the loader must return the shared empty instance, not just an equal one.
        assertSame(StreamMetadata.empty(), await(loaded));
    }
}
