/*
 * Robolectric tests for the Gallery36375 grid and its content pager, plus static helpers that
 * Gallery37283Test reuses. The flow they follow: another screen's navigation spinner opens the
 * gallery; background loads fill the grid thumbnails; a tap starts the content activity with the
 * tapped position; its ViewPager shows that photo. A menu item or a long press starts a chooser
 * around an ACTION_ATTACH_DATA request. A later WALLPAPER_CHANGED broadcast shows a toast only if
 * this screen made that request.
 */
package app.jaltalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Gallery36375Test {

    /** Opens the gallery from another screen's navigation spinner, as a user would. */
    static <T extends Activity> T openFromSpinner(Class<? extends Activity> from, Class<T> to, int position) {
        // setup runs the activity through create, start and resume. The activity is then cast to
        // SherlockActivity to reach its action bar.
        Activity start = Robolectric.buildActivity(from).setup().get();
        ((com.actionbarsherlock.app.SherlockActivity) start).getSupportActionBar().setSelectedNavigationItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        // Rebuilds the target activity from the intent actually started, so it receives whatever
        // extras the spinner put in.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(to.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(to, next).setup().get();
    }

    /** Idles the main looper until the background loads have reached every thumbnail. */
    static GridView loadedGrid(Activity gallery) throws InterruptedException {
        GridView grid = (GridView) gallery.findViewById(R.id.grid);
        // At most 200 rounds of 10 ms, about 2 seconds. The grid is returned either way, and
        // callers assert on what it shows.
        for (int i = 0; i < 200 && !allShown(grid); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return grid;
    }

    private static boolean allShown(GridView grid) {
        // Fewer children than adapter items means some cells are not yet laid out.
        if (grid.getChildCount() < grid.getAdapter().getCount()) {
            return false;
        }
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((ImageView) grid.getChildAt(i).findViewById(R.id.thumbnail)).getDrawable() == null) {
                return false;
            }
        }
        return true;
    }

    static Activity tap(Activity gallery, GridView grid, int position, Class<? extends Activity> content) {
        // The position is passed as the item id as well.
        grid.performItemClick(grid.getChildAt(position), position, position);
        Intent next = shadowOf(gallery).getNextStartedActivity();
        assertEquals(content.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(content, next).setup().get();
    }

    static View page(Activity content, int position) {
        ViewPager pager = (ViewPager) content.findViewById(R.id.pager);
        // getExistingFragment reaches only pages the adapter has already built, so the page must
        // have been shown or idled into place first.
        return ((Gallery36375ContentPagerAdapter) pager.getAdapter()).getExistingFragment(position).getView();
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void gridShowsAThumbnailPerIndexFile() throws Exception {
        Gallery36375 gallery = openFromSpinner(Gallery37283.class, Gallery36375.class, 4);
        GridView grid = loadedGrid(gallery);

        // Three index files give three cells.
        assertEquals(3, grid.getChildCount());
        ImageView thumbnail = (ImageView) grid.getChildAt(1).findViewById(R.id.thumbnail);
        assertNotNull(thumbnail.getDrawable());
        // A cell whose thumbnail has been shown is expected to have its tag cleared.
        assertNull(thumbnail.getTag());
        assertEquals(gallery.thumbnailSize, thumbnail.getLayoutParams().width);
    }

    @Test
    public void tapOpensThePagerAtThatPhotoAndSwipingMovesOn() throws Exception {
        Gallery36375 gallery = Robolectric.buildActivity(Gallery36375.class).setup().get();
        Activity content = tap(gallery, loadedGrid(gallery), 1, Gallery36375_Content.class);

        ViewPager pager = (ViewPager) content.findViewById(R.id.pager);
        // The pager opens at the tapped index, 1, not at the first photo.
        assertEquals(1, pager.getCurrentItem());
        View page = page(content, 1);
        assertEquals("Blue Lake", text(page, R.id.photo_title));
        assertEquals("A still lake on a clear morning.", text(page, R.id.photo_caption));
        assertNotNull(((ImageView) page.findViewById(R.id.photo)).getDrawable());

        // Setting the current item stands in for a swipe. Idling lets the adapter build page 2
        // before it is read.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Golden Dunes", text(page(content, 2), R.id.photo_title));
    }

    /** The "Set as" request the system's wallpaper app gets: the photo, readable through the URI. */
    static Uri requestedPhoto(Activity screen) {
        // The chooser wraps the ATTACH_DATA request in EXTRA_INTENT, and its data URI is the
        // photo.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        return attach.getData();
    }

    static void assertWallpaperToast(Activity screen) {
        // The system's broadcast once its wallpaper app has set the photo.
        screen.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Wallpaper set successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contentMenuSetsTheShownPhotoAsWallpaper() throws Exception {
        // index_position 2 opens the content screen at the third photo.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Gallery36375_Content.class).putExtra("index_position", 2);
        ActivityController<Gallery36375_Content> controller = Robolectric.buildActivity(Gallery36375_Content.class, intent).setup();
        Gallery36375_Content content = controller.get();

        shadowOf(content).clickMenuItem(R.id.set_wallpaper);
        // The toast is still expected after the screen has been paused and stopped, as happens
        // while the chooser is in front.
        controller.pause().stop();
        Uri photo = requestedPhoto(content);
        assertEquals("photo_dunes.jpg", photo.getLastPathSegment());
        // The URI must be readable through the content resolver and decode to a bitmap 480 pixels
        // wide.
        InputStream in = content.getContentResolver().openInputStream(photo);
        assertEquals(480, BitmapFactory.decodeStream(in).getWidth());
        in.close();

        assertWallpaperToast(content);
        // The request flag is cleared once the toast has shown, so a later wallpaper change shows
        // no toast.
        assertFalse(content.wallpaperRequested);
    }

    @Test
    public void longPressInTheGridSetsThatPhotoAsWallpaper() throws Exception {
        Gallery36375 gallery = Robolectric.buildActivity(Gallery36375.class).setup().get();
        GridView grid = loadedGrid(gallery);

        // Calls the long-click listener directly for cell 0, which should request photo_hills.jpg.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        assertEquals("photo_hills.jpg", requestedPhoto(gallery).getLastPathSegment());

        assertWallpaperToast(gallery);
        assertFalse(gallery.wallpaperRequested);
    }

    @Test
    public void wallpaperChangedElsewhereShowsNoToast() {
        Gallery36375 gallery = Robolectric.buildActivity(Gallery36375.class).setup().get();

        // No wallpaper request was made here, so this broadcast must not produce a toast.
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void lateThumbnailIsNotShownInARecycledCell() {
        ImageView cell = new ImageView(RuntimeEnvironment.getApplication());
        // The task loads thumb_hills while the cell's tag is then changed to thumb_lake, as a
        // recycled cell would be. The late image must not be applied.
        ImageLoadTask task = new ImageLoadTask(cell, "Gallery36375/gallery_346611_99921_36375/thumb_hills.jpg");
        cell.setTag("Gallery36375/gallery_346611_99921_36375/thumb_lake.jpg");

        task.onImageLoaded(new android.graphics.drawable.BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)));
        assertNull(cell.getDrawable());
    }
}
