/*
 * The callback that ImageCache requests carry; the view's tag must be set to path before the load
 * starts.
 */
package app.jaltalia;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Shows a loaded thumbnail only if the cell still waits for that path; a recycled cell has another
 * tag by then.
 */
final class ImageLoadTask {
    private final ImageView imageView;
    private final String path;

    ImageLoadTask(ImageView imageView, String path) {
        this.imageView = imageView;
        this.path = path;
    }

    void onImageLoaded(BitmapDrawable drawable) {
        if (path.equals(imageView.getTag())) {
            imageView.setImageDrawable(drawable);
            // Clearing the tag makes a repeat delivery for the same path do nothing.
            imageView.setTag(null);
        }
    }
}
