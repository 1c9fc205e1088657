/*
 * Keeps decoded bitmaps by asset path and bounds the cache by their pixel bytes, not by how many
 * entries it holds.
 */
package app.jaltalia;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Bitmaps by asset path, sized in bytes.
 */
final class BitmapLruCache extends LruCache<String, Bitmap> {

    BitmapLruCache(int maxBytes) {
        super(maxBytes);
    }

    boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    protected int sizeOf(String path, Bitmap bitmap) {
        // Row bytes times height: a bitmap with 400 bytes per row and 100 rows counts 40000 bytes
        // against maxBytes.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
}
