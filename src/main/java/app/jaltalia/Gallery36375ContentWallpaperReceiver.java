/*
 * When its Gallery36375_Content has a wallpaper request pending, shows a success toast and calls
 * the content's onWallpaperSet; any other broadcast is ignored.
 */
package app.jaltalia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

final class Gallery36375ContentWallpaperReceiver extends BroadcastReceiver {
    final Gallery36375_Content content;

    private Gallery36375ContentWallpaperReceiver(Gallery36375_Content gll) {
        super();

        this.content = gll;
    }

    /**
     * The byte argument is unused; it only makes this package-visible constructor distinct from
     * the private one.
     */
    Gallery36375ContentWallpaperReceiver(Gallery36375_Content buddy, byte tag) {
        this(buddy);
    }

    public final void onReceive(Context c, Intent data) {
        if (this.content.wallpaperRequested) {
            Toast.makeText(c, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();

            this.content.onWallpaperSet();
        }
    }
}
