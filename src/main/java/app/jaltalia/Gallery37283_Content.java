/*
 * Shows the Gallery37283 photos full screen in a ViewPager, starting at the "index_position" extra
 * or at page 0 without it. The action bar is configured with true instead of the grid's false, and
 * it has no spinner. The set_wallpaper item passes the current page to requestWallpaper, which
 * builds the same provider URI as the grid and opens a chooser. A wallpaper-changed receiver lives
 * from onCreate to onDestroy.
 */
package app.jaltalia;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Photo pager opened at the extra "index_position"; the menu offers the shown photo to be set as
 * wallpaper.
 */
public class Gallery37283_Content extends SherlockFragmentActivity {

    boolean visible = true;
    ImageView.ScaleType displayOption = ImageView.ScaleType.FIT_CENTER;
    /**
     * Raised by requestWallpaper and lowered only by onWallpaperSet.
     */
    boolean wallpaperRequested = false;
    private ViewPager pager;
    private Gallery37283ContentWallpaperReceiver wallpaperReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gallery_content);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            NavigationHelper.configureActionBar(ab, true);
        }

        // Kept in a field because onOptionsItemSelected later reads its current page.
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new Gallery37283ContentPagerAdapter(this, getSupportFragmentManager()));
        // Called after setAdapter, since a ViewPager moves to a page only once it has an adapter
        // with pages.
        pager.setCurrentItem(getIntent().getIntExtra("index_position", 0));

        // Registered for the activity's whole life: the wallpaper is set while another app is in front.
        wallpaperReceiver = new Gallery37283ContentWallpaperReceiver(this, (byte) 0);
        registerReceiver(wallpaperReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));
    }

    /**
     * Offers the photo to the system's "Set as" apps through FileAssetProvider; the wallpaper
     * receiver toasts when the system reports the change.
     */
    private void requestWallpaper(int position) {
        // The page index picks the file name directly, so pages and array entries must be in the
        // same order.
        String[] photoFiles = getResources().getStringArray(R.array.Gallery37283_photo_files);
        // Same scheme as the grid: page 2 maps to the third name in the array, under
        // gallery_346611_99921_37283/.
        Uri uri = Uri.parse("content://" + getPackageName() + ".FileAssetProvider/Gallery37283/gallery_346611_99921_37283/" + photoFiles[position]);
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        intent.setDataAndType(uri, "image/jpeg");
        intent.putExtra("mimeType", "image/jpeg");
        // The read grant lets the chosen app read the photo through the provider.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Raised before startActivity, so a broadcast that arrives while the chooser is in front
        // finds it set.
        wallpaperRequested = true;
        startActivity(Intent.createChooser(intent, getString(R.string.set_as_wallpaper)));
    }

    /**
     * Only this method lowers the request flag.
     */
    void onWallpaperSet() {
        wallpaperRequested = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Id 0 is the about dialog; other ids go to the superclass.
            case 0:
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        // Both menus go into the same Menu, so set_wallpaper appears alongside the default items.
        inflater.inflate(R.menu.gallery_content_options_menu, menu);
        inflater.inflate(R.menu.default_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // set_wallpaper is handled here; any other id goes to NavigationHelper, then to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.set_wallpaper:
                // Uses the page on screen at the moment of the tap.
                requestWallpaper(pager.getCurrentItem());
                break;
            default:
                if (!NavigationHelper.handleMenuItem(this, item)) {
                    result = super.onOptionsItemSelected(item);
                }
                break;
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with registerReceiver in onCreate; a receiver left registered after destroy is
        // reported as leaked.
        unregisterReceiver(wallpaperReceiver);
    }
}
