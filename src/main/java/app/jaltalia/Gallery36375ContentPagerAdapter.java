/*
 * Supplies a ViewPager with one PhotoViewerFragment per entry of the gallery's photo-file string
 * array, taking titles and captions from parallel arrays at the same index. instantiateItem
 * records each page it returns in a map of weak references keyed by position. getExistingFragment
 * reads that map and destroyItem clears its entries, so the owning Gallery36375_Content can reach
 * live pages without keeping them alive. New pages are built with the content's current visible
 * and displayOption values.
 */
package app.jaltalia;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public final class Gallery36375ContentPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Keys are boxed positions. Values are weak references, so the map never stops a fragment from
     * being collected.
     */
    private Map fragmentRefs = new HashMap();

    final Gallery36375_Content content;

    public Gallery36375ContentPagerAdapter(Gallery36375_Content content, FragmentManager fm) {
        super(fm);
        this.content = content;
    }

    /**
     * Null when the position was never instantiated, when destroyItem cleared it, or when the
     * fragment has been collected.
     */
    public final Fragment getExistingFragment(int position) {
        WeakReference fragmentRef = (WeakReference) this.fragmentRefs.get(position);
        return fragmentRef == null ? null : (Fragment) fragmentRef.get();
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object image) {
        super.destroyItem(container, position, image);
        // The entry stays in the map with a cleared reference, so getExistingFragment returns null
        // for it until instantiateItem stores a new one.
        WeakReference fragmentRef = (WeakReference) this.fragmentRefs.get(position);
        if (fragmentRef != null) {
            fragmentRef.clear();
        }
    }

    public final int getCount() {
        // The count comes from the files array alone. The titles and captions arrays must be at
        // least as long, or getItem throws ArrayIndexOutOfBoundsException at the extra positions.
        return this.content.getResources().getStringArray(R.array.Gallery36375_photo_files).length;
    }

    public final Fragment getItem(int position) {
        PhotoViewerFragment result = null;

        Resources resources = this.content.getResources();
        if (resources != null) {
            String[] photoFiles = resources.getStringArray(R.array.Gallery36375_photo_files);
            String[] photoTitles = resources.getStringArray(R.array.Gallery36375_photo_titles);
            String[] photoDescriptions = resources.getStringArray(R.array.Gallery36375_photo_captions);

            if (photoFiles != null && photoTitles != null && photoDescriptions != null  ) {
                // File names are relative to a fixed asset folder, e.g. entry "p1.jpg" becomes
                // "Gallery36375/gallery_346611_99921_36375/p1.jpg".
                String pathToFile = "Gallery36375/gallery_346611_99921_36375/" + photoFiles[position];
                result = PhotoViewerFragment.newInstance(pathToFile, photoTitles[position], photoDescriptions[position], this.content.visible, this.content.displayOption);
            }
        }

        return result;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        String viewArgs = "instantiateItem: pos " + position + " visible: " + this.content.visible;

        // The superclass can return an existing or restored fragment without calling getItem, so
        // the weak map is refreshed here on every call, not only when a page is created.
        Object fragment = super.instantiateItem(container, position);
        if (fragment != null) {
            PhotoViewerFragment f = (PhotoViewerFragment) fragment;
            WeakReference fragmentRef = (WeakReference) this.fragmentRefs.get(position);
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
            this.fragmentRefs.put(position, new WeakReference(f));
        }

        return fragment;
    }
}
