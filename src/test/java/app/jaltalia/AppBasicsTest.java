/*
 * Checks four parts of the app under Robolectric that need no playback: the asset content
 * provider, the length-limited file stream, the about dialog and the navigation lookups. Each test
 * builds only what it touches, from the application context.
 */
package app.jaltalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppBasicsTest {
    private static final String ASSET = "Audio40889/playlist_346611_99921_40889/sunrise_chime.mp3";

    @Test
    public void assetProviderQueriesAndOpensAShippedAsset() throws Exception {
        // Registers the provider under the authority the content URIs below use, so the resolver
        // routes them to it.
        Robolectric.setupContentProvider(FileAssetProvider.class, "app.jaltalia.FileAssetProvider");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The expected size comes straight from the asset manager, so the provider's SIZE column
        // and descriptor are compared against the real asset length.
        long length = RuntimeEnvironment.getApplication().getAssets().openFd(ASSET).getLength();
        Uri uri = Uri.parse("content://app.jaltalia.FileAssetProvider/" + ASSET);

        Cursor cursor = resolver.query(uri, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        // DISPLAY_NAME is the last segment of the asset path.
        assertEquals("sunrise_chime.mp3", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        assertEquals(length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        assertEquals("image/jpeg", resolver.getType(uri));

        // Opening for read must give a descriptor with the same length the query reported.
        AssetFileDescriptor fd = resolver.openAssetFileDescriptor(uri, "r");
        assertEquals(length, fd.getLength());
        fd.close();

        Uri missing = Uri.parse("content://app.jaltalia.FileAssetProvider/none/missing.jpg");
        // For a missing asset the query still returns a cursor, but one without a SIZE column, so
        // getColumnIndex gives -1.
        assertEquals(-1, resolver.query(missing, null, null, null, null).getColumnIndex(OpenableColumns.SIZE));
        try {
            resolver.openAssetFileDescriptor(missing, "r");
            fail();
        } catch (FileNotFoundException e) {
            // The exception message is a fixed prefix followed by the full requested URI.
            assertEquals("Unable to open file: " + missing, e.getMessage());
        }
    }

    @Test
    public void aLimitedStreamHoldsTheFileAndLeavesItClosed() throws Exception {
        File file = File.createTempFile("limited", ".bin");
        Files.write(file.toPath(), new byte[] {1, 2, 3, 4});
        // Offset 0 leaves all 4 written bytes available. The loop then requires that no open
        // descriptor in /proc/self/fd resolves to the temp file, so the stream must not keep the
        // file open.
        assertEquals(4, FileUtils.openLimitedStream(file.getPath(), 0).available());
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(file.getCanonicalPath(), fd.getCanonicalPath());
        }
    }

    @Test
    public void aboutDialogShowsTheAppNameAndVersion() {
        // The dialog is shown before its views are looked up, because an AlertDialog builds its
        // content on show().
        AlertDialog dialog = AboutDialogFactory.createAboutDialog(RuntimeEnvironment.getApplication());
        dialog.show();
        TextView version = (TextView) dialog.findViewById(R.id.app_version);
        assertEquals("Version 1.0", version.getText().toString());
        assertEquals("Build 4.0.9/299", ((TextView) dialog.findViewById(R.id.build_version)).getText().toString());
        assertEquals("About Jaltalia", org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void navigationLooksUpTitlesAndClassNames() {
        Context context = RuntimeEnvironment.getApplication();
        // Index 2 is the third entry of the ten-entry navigation list that AppStartTest counts;
        // index 10 is one past the end and yields an empty title.
        assertEquals("Radio and Podcast", NavigationHelper.getActivityTitle(context, 2));
        assertEquals("", NavigationHelper.getActivityTitle(context, 10));
        // Class names are looked up by key, and a key with no entry, such as "Colours", yields an
        // empty string.
        assertEquals("app.jaltalia.Gallery37283", NavigationHelper.getActivityClassName(context, "gallery37283"));
        assertEquals("", NavigationHelper.getActivityClassName(context, "Colours"));
        // The application context is not one of the navigation screens, so its index is -1.
        assertEquals(-1, NavigationHelper.getActivityIndex(context));
    }
}
