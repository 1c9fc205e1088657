/*
 * Posted runnable that passes a bitmap already held in the image cache to a request's callback,
 * looking the bitmap up again by path when it runs.
 */
package app.jaltalia;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

final class BitmapDelivery implements Runnable {

    final QueueLoader owner;
    final ImageRequest request;

    BitmapDelivery(QueueLoader queueloader, ImageRequest imagerequest) {
        owner = queueloader;
        request = imagerequest;
    }

    @Override
	public final void run() {
        if (request.callback != null) {
            // If the cache entry is missing or null by the time this runs, the callback is not
            // called.
            Bitmap bmp = owner.loader.bitmapCache.get(request.path);
            if (bmp != null)
                request.callback.onImageLoaded(new BitmapDrawable(bmp));
        }
    }
}
