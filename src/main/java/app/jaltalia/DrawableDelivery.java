/*
 * Posted runnable that gives a request's callback a drawable built before posting, so no cache
 * lookup happens at run time; requests without a callback are dropped.
 */
package app.jaltalia;

import android.graphics.drawable.BitmapDrawable;

final class DrawableDelivery implements Runnable {

    final QueueLoader owner;
    final ImageRequest request;
    final BitmapDrawable drawable;

    DrawableDelivery(QueueLoader queueloader, ImageRequest imagerequest,
                     BitmapDrawable bmpd) {
        owner = queueloader;
        request = imagerequest;
        drawable = bmpd;
    }

    @Override
	public final void run() {
        if (request.callback != null)
            request.callback.onImageLoaded(drawable);
    }
}
