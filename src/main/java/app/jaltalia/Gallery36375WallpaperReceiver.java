/*
 * When its Gallery36375 screen has a wallpaper request pending, shows a success toast and calls
 * the gallery's onWallpaperSet; any other broadcast is ignored.
 */
package app.jaltalia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

final class Gallery36375WallpaperReceiver extends BroadcastReceiver {
    final Gallery36375 gallery;

    private Gallery36375WallpaperReceiver(Gallery36375 gll) {
        super();

        this.gallery = gll;
    }

    /**
     * The byte argument is unused; it only separates this package-visible constructor from the
     * private one.
     */
    Gallery36375WallpaperReceiver(Gallery36375 buddy, byte tag) {
        this(buddy);
    }

    public final void onReceive(Context c, Intent data) {
        if (this.gallery.wallpaperRequested) {
            Toast.makeText(c, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();

            this.gallery.onWallpaperSet();
        }
    }
}
