/*
 * View holder kept in a grid entry's tag, so a recycled entry reuses its thumbnail ImageView.
 */
package app.jaltalia;

import android.widget.ImageView;

final class Gallery37283ThumbnailHolder {
    ImageView thumbnail = null;
}
