/*
 * Thin BitmapFactory wrappers; loadImage decodes on the calling thread at full size and sets the
 * result straight on the view.
 */
package app.jaltalia;

import android.graphics.Bitmap;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;

final class ImageHelper {

    /**
     * Null when the stream holds no image BitmapFactory can read.
     */
    static Bitmap decode(InputStream inputStream) {
        return BitmapFactory.decodeStream(inputStream);
    }

    static void loadImage(ImageView imageView, Resources resources, int drawableId) {
        imageView.setImageBitmap(BitmapFactory.decodeResource(resources, drawableId));
    }
}
