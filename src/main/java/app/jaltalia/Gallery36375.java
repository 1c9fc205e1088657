/*
 * Shows the Gallery36375 photos as a thumbnail grid under an action bar whose spinner switches
 * between the app's activities. Taps go to Gallery36375ItemClickListener. Long presses come back
 * here, where requestWallpaper builds a content URI for the photo at that grid position and opens
 * a chooser. The wallpaper-changed receiver is registered in onCreate and unregistered in
 * onDestroy, so those two calls stay paired. onWallpaperSet lowers the flag that requestWallpaper
 * raises.
 */
package app.jaltalia;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * Thumbnail grid with a navigation spinner. A tap opens the photo pager; a long press offers the
 * photo to be set as wallpaper.
 */
public class Gallery36375 extends SherlockActivity implements AdapterView.OnItemLongClickListener {

    /**
     * -1 means not looked up yet; onCreate then asks NavigationHelper for this activity's spinner
     * position, and onStart reselects it.
     */
    int themeIndex = -1;
    /**
     * Thumbnail edge in pixels, read from gallery_thumbnail_size in onCreate and only valid after
     * it.
     */
    int thumbnailSize;
    /**
     * Raised by requestWallpaper and lowered only by onWallpaperSet.
     */
    boolean wallpaperRequested = false;
    private Gallery36375WallpaperReceiver wallpaperReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gallery_index);

        // The lookup runs only while the field still holds its -1 default.
        if (themeIndex == -1) {
            themeIndex = NavigationHelper.getActivityIndex(this);
        }

        ActionBar ab = getSupportActionBar();
        // getSupportActionBar can return null, for a theme without an action bar; then no spinner
        // is set up.
        if (ab != null) {
            NavigationHelper.configureActionBar(ab, false);
            NavigationHelper.setupNavigationSpinner(ab, themeIndex);
        }

        thumbnailSize = getResources().getDimensionPixelSize(R.dimen.gallery_thumbnail_size);

        GridView grid = (GridView) findViewById(R.id.grid);
        grid.setAdapter(new Gallery36375IndexAdapter(this, this));
        grid.setOnItemClickListener(new Gallery36375ItemClickListener(this));
        grid.setOnItemLongClickListener(this);

        // Registered for the activity's whole life: the wallpaper is set while another app is in front.
        wallpaperReceiver = new Gallery36375WallpaperReceiver(this, (byte) 0);
        registerReceiver(wallpaperReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));
    }

    /**
     * Returning true consumes the long press, so the grid does not also deliver an item click for
     * the same touch.
     */
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        requestWallpaper(position);
        return true;
    }

    /**
     * Offers the photo to the system's "Set as" apps through FileAssetProvider; the wallpaper
     * receiver toasts when the system reports the change.
     */
    private void requestWallpaper(int position) {
        // position indexes this array directly, so the grid must list photos in the array's order;
        // a position past its end throws ArrayIndexOutOfBoundsException.
        String[] photoFiles = getResources().getStringArray(R.array.Gallery36375_photo_files);
        Uri uri = Uri.parse("content://" + getPackageName() + ".FileAssetProvider/Gallery36375/gallery_346611_99921_36375/" + photoFiles[position]);
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        intent.setDataAndType(uri, "image/jpeg");
        intent.putExtra("mimeType", "image/jpeg");
        // The read grant lets the app the user picks open this content URI through the provider.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Raised before startActivity, so it is already set if the wallpaper broadcast arrives
        // while another app is in front.
        wallpaperRequested = true;
        // createChooser shows the app list every time instead of using a default handler.
        startActivity(Intent.createChooser(intent, getString(R.string.set_as_wallpaper)));
    }

    /**
     * Only this method resets the request flag.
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
        // Only the shared default options menu is added here.
        getSupportMenuInflater().inflate(R.menu.default_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true when NavigationHelper handled the item; otherwise the superclass decides.
        boolean result = true;
        if (!NavigationHelper.handleMenuItem(this, item)) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start so the spinner reselects this activity after returning.
        NavigationHelper.selectNavigationItem(getSupportActionBar(), themeIndex);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with registerReceiver in onCreate; Android reports a receiver left registered
        // after destroy as leaked.
        unregisterReceiver(wallpaperReceiver);
    }
}
