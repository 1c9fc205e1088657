/*
 * Holds one shared instance that maps asset paths to decoded bitmaps in a byte-bounded LRU. On a
 * hit, load answers at once. On a miss, it appends an ImageRequest to queue and submits a
 * QueueLoader to a single-thread executor, so loads run one at a time in submission order.
 */
package app.jaltalia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide cache of asset bitmaps. Misses are queued and decoded by a QueueLoader on one worker
 * thread; results are delivered on the main thread.
 */
final class ImageCache {
    static final String TAG = "ImageCache";

    private static ImageCache instance;

    /**
     * Synchronized because load adds from the caller's thread while the worker runs QueueLoader
     * tasks built with this cache.
     */
    final List queue = Collections.synchronizedList(new ArrayList());

    /**
     * An eighth of the heap limit: a 64 MB maximum gives an 8 MB budget, counted in the bytes
     * BitmapLruCache assigns.
     */
    final BitmapLruCache bitmapCache = new BitmapLruCache((int) (Runtime.getRuntime().maxMemory() / 8));

    final Handler handler = new Handler(Looper.getMainLooper());

    WeakReference contextRef;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    static synchronized ImageCache from(Context context) {
        if (instance == null) {
            instance = new ImageCache();
        }
        // Replaced on every call with the application context, which lives as long as the process.
        instance.contextRef = new WeakReference(context.getApplicationContext());
        return instance;
    }

    /**
     * Returns the drawable at once when the bitmap is in memory; otherwise queues the load and
     * returns null, and the callback gets the drawable later.
     */
    BitmapDrawable load(String path, ImageLoadTask callback) {
        Bitmap bmp = bitmapCache.get(path);
        if (bmp != null) {
            return new BitmapDrawable(((Context) contextRef.get()).getResources(), bmp);
        }
        queue.add(new ImageRequest(path, callback));
        // One task per miss, so a path requested twice before it loads is queued twice.
        worker.execute(new QueueLoader(this, (byte) 0));
        return null;
    }
}
