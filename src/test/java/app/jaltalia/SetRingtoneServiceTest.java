/*
 * Tests SetRingtoneService against a content provider registered under the "media" authority,
 * which records inserted rows and reports every type as audio. run starts the service with an
 * item, a folder and a ringtone type, then idles the main looper for about five seconds, until a
 * broadcast in the service's namespace shows up, and returns that broadcast's action. The asset
 * test checks the copied file, the inserted row and the default ringtone URI; the stream test
 * checks that nothing was inserted.
 */
package app.jaltalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String FOLDER = "Audio40889/playlist_346611_99921_40889";

    /** Host side: the system's media store, holding what is inserted and typing it as audio. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static so the tests can read rows inserted through the resolver; setUp clears it so each
         * test starts empty.
         */
        static final List<ContentValues> inserted = new ArrayList<ContentValues>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // The id is the row count after the insert, so the first row gets 1, matching
            // ".../media/1" in the asset test.
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // External storage is reported as mounted, so the service can write to the public
        // ringtones directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreProvider.inserted.clear();
        // MediaStore content URIs use the "media" authority, so the service's inserts reach this
        // provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    private String run(AudioItem item, int type) throws InterruptedException {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("xq55.jaltalia.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("xq55.jaltalia.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("xq55.jaltalia.SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // 500 rounds with a 10 ms sleep give about five seconds; null means no matching broadcast
        // arrived.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                // Returns the first broadcast in the service's namespace, in the order they were
                // sent.
                if (sent.getAction().startsWith("xq55.jaltalia.SetRingtoneService.")) return sent.getAction();
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void assetTrackBecomesTheDefaultRingtone() throws Exception {
        AudioItem bell = new AudioItem("morning_bell.mp3", "Morning Bell", "", TrackType.ASSET, null, null, null);

        assertEquals("xq55.jaltalia.SetRingtoneService.RINGTONE_SET", run(bell, RingtoneManager.TYPE_RINGTONE));
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "morning_bell.mp3");
        // The copy has the asset's full length, so the whole asset was copied.
        assertEquals(app.getAssets().openFd(FOLDER + "/morning_bell.mp3").getLength(), copy.length());
        ContentValues values = MediaStoreProvider.inserted.get(0);
        assertEquals(copy.getAbsolutePath(), values.getAsString("_data"));
        assertTrue(values.getAsBoolean("is_ringtone"));
        // The provider gives the first insert id 1, so the default ringtone points at that row.
        assertEquals(Uri.parse("content://media/external/audio/media/1"),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void liveStreamIsRefused() throws Exception {
        AudioItem station = new AudioItem("http://localhost:8089/stream", "Station", "", TrackType.STREAM, null, null, null);

        assertEquals("xq55.jaltalia.SetRingtoneService.ERROR", run(station, RingtoneManager.TYPE_ALARM));
        // The stream is refused before any row is inserted.
        assertTrue(MediaStoreProvider.inserted.isEmpty());
    }
}
