/*
 * View holder kept in a grid entry's tag, so a recycled entry reuses its thumbnail ImageView.
 */
package app.jaltalia;

import android.widget.ImageView;

final class ThumbnailHolder {
    ImageView thumbnail = null;
}
