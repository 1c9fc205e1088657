/*
 * Checks that Gallery37283 runs the same grid, pager and wallpaper flow as Gallery36375 but with
 * its own photos, using the helpers from Gallery36375Test.
 */
package app.jaltalia;

import static app.jaltalia.Gallery36375Test.assertWallpaperToast;
import static app.jaltalia.Gallery36375Test.loadedGrid;
import static app.jaltalia.Gallery36375Test.openFromSpinner;
import static app.jaltalia.Gallery36375Test.requestedPhoto;
import static app.jaltalia.Gallery36375Test.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What differs from Gallery36375: its own classes, arrays and asset folder. */
@RunWith(RobolectricTestRunner.class)
public class Gallery37283Test {

    @Test
    public void gridTapAndWallpaperUseThisGallerysPhotos() throws Exception {
        // Position 5 of Gallery36375's spinner must open Gallery37283, just as position 4 of
        // Gallery37283's opens Gallery36375.
        Gallery37283 gallery = openFromSpinner(Gallery36375.class, Gallery37283.class, 5);
        GridView grid = loadedGrid(gallery);
        assertNotNull(((ImageView) grid.getChildAt(2).findViewById(R.id.thumbnail)).getDrawable());

        // Taps the third cell, so the pager must open at index 2 and show that photo's title.
        Gallery37283_Content content = (Gallery37283_Content) tap(gallery, grid, 2, Gallery37283_Content.class);
        ViewPager pager = (ViewPager) content.findViewById(R.id.pager);
        View page = ((Gallery37283ContentPagerAdapter) pager.getAdapter()).getExistingFragment(2).getView();
        assertEquals("Purple", ((TextView) page.findViewById(R.id.photo_title)).getText().toString());

        shadowOf(content).clickMenuItem(R.id.set_wallpaper);
        // The requested URI path must point into this gallery's own asset folder, not
        // Gallery36375's.
        assertEquals("/Gallery37283/gallery_346611_99921_37283/photo_purple.jpg", requestedPhoto(content).getPath());
        assertWallpaperToast(content);
    }
}
