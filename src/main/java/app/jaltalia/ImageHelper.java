package app.jaltalia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

final class ImageHelper {

    /**
     * Null when the stream holds no image BitmapFactory can read.
     */
    static Bitmap decode(InputStream inputStream) {
        return BitmapFactory.decodeStream(inputStream);
    }
}
