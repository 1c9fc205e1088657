/*
 * Worker that drains the image cache's request queue from the front, in order. A request whose
 * bitmap is already cached gets a BitmapDelivery posted to the cache's handler. Otherwise the
 * image is opened from the app's assets by path, decoded, stored in the cache and sent as a
 * DrawableDelivery. Either way, callbacks run through the handler rather than on this thread.
 */
package app.jaltalia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;

final class QueueLoader implements Runnable {

    final ImageCache loader;

    private QueueLoader(ImageCache imagecache) {
        loader = imagecache;
    }

    QueueLoader(ImageCache imagecache, byte byte0) {
        this(imagecache);
    }

    @Override
	public final void run() {
        // Locking on this runnable makes two runs of the same instance drain the queue one after
        // the other.
        synchronized (this) {
            while (loader.queue.size() > 0) {
                ImageRequest request = (ImageRequest) loader.queue.remove(0);
                if (loader.bitmapCache.contains(request.path) && loader.bitmapCache.get(request.path) != null) {
                    // already in memory: deliver it on the handler's thread
                    loader.handler.post(new BitmapDelivery(this, request));
                } else {
                    Context c = null;
                    if (loader.contextRef != null) {
                        c = (Context) loader.contextRef.get();
                    }
                    // If contextRef is null or yields null, the request is dropped without any
                    // callback.
                    if (c != null) {
                        InputStream inputstream;
                        try {
                            inputstream = c.getResources().getAssets().open(request.path);
                            try {
                                Bitmap bmp = ImageHelper.decode(inputstream);
                                String tag = ImageCache.TAG;
                                String message = "Loaded: bmp " + bmp;
                                // A bitmap that fails to decode is neither cached nor delivered,
                                // so that request gets no callback.
                                if (bmp != null) {
                                    loader.bitmapCache.put(request.path, bmp);
                                    BitmapDrawable bmpd = new BitmapDrawable(c.getResources(), bmp);
                                    loader.handler.post(new DrawableDelivery(this, request, bmpd));
                                }
                            } finally {
                                // The stream is closed even when decoding throws.
                                inputstream.close();
                            }
                        } catch (IOException e) {
                            // assets that cannot be read are skipped
                        }
                    }
                }
            }
        }
    }
}
