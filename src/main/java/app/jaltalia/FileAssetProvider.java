/*
 * Serves files bundled in the app's assets through content URIs, using the URI path without its
 * leading slash as the asset name. onCreate caches the AssetManager that openAssetFile,
 * openTypedAssetFile and query share, so it must run before them. The open methods return the
 * asset's file descriptor, while query opens the asset only to read its length. Every result is
 * labelled as a JPEG image, and delete, insert and update change nothing.
 */
package app.jaltalia;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {
    private AssetManager assets;

    /**
     * Builds the error text from an app string resource with the URI filled in, shared by every
     * failed open.
     */
    private static String unableToOpenMessage(Uri uri) {
        return AndromoAcraApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        assets = getContext().getAssets();
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        String filename = uri.getPath();
        // Strips the leading slash, so "/img/a.jpg" becomes "img/a.jpg"; an empty path becomes
        // null and is rejected below.
        filename = filename.isEmpty() ? null : filename.substring(1);
        if (filename == null) {
            throw new FileNotFoundException(unableToOpenMessage(uri));
        }

        try {
            // openFd throws IOException for assets stored compressed in the package, which
            // surfaces here as FileNotFoundException.
            return assets.openFd(filename);
        } catch (IOException e) {
            throw new FileNotFoundException(unableToOpenMessage(uri));
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        String filename = uri.getPath();
        // Same path mapping as openAssetFile; the MIME filter and options are ignored.
        filename = filename.isEmpty() ? null : filename.substring(1);
        if (filename == null) {
            throw new FileNotFoundException(unableToOpenMessage(uri));
        }

        try {
            return assets.openFd(filename);
        } catch (IOException e) {
            throw new FileNotFoundException(unableToOpenMessage(uri));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String filename = uri.getPath();
        filename = filename.isEmpty() ? null : filename.substring(1);

        // Size stays 0 when the path is empty, the asset cannot be opened, or its length is zero,
        // and that drops the size column below.
        long size = 0;
        if (filename != null) {
            try {
                AssetFileDescriptor fd = assets.openFd(filename);
                if (fd != null) {
                    size = fd.getLength();
                    fd.close();
                }
            } catch (IOException e) {
            }
        }

        // The size column is only reported when the asset length is known
        boolean showSize = size != 0;
        // Each row array must match the chosen column order, hence the two branches.
        MatrixCursor cursor = new MatrixCursor(showSize ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA} : new String[]{OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA});
        if (showSize) {
            // Name and data both take the last path segment, e.g. "a.jpg" for "/img/a.jpg".
            cursor.addRow(
                    new Object[]{uri.getLastPathSegment(), size, "image/jpeg", uri.getLastPathSegment()});
        } else {
            cursor.addRow(new Object[]{uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment()});
        }

        return cursor;
    }

    /**
     * Reports zero rows changed, like delete, since assets are read-only.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
