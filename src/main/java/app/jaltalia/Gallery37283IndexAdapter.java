/*
 * Grid adapter showing one thumbnail per entry of the gallery's index-file string array. getView
 * inflates a new entry or reuses a recycled one, keeping its ImageView in a
 * Gallery37283ThumbnailHolder tag, then asks the shared ImageCache for the image. A cached
 * drawable is shown at once; otherwise the view is left to the ImageLoadTask handed to the cache.
 * While an image is pending, the ImageView's tag holds that image's path.
 */
package app.jaltalia;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

public final class Gallery37283IndexAdapter extends BaseAdapter {
	
	private ImageCache imageLoader = null;
	
    final Gallery37283 gallery;

    private final LayoutInflater inflater;

    int indexFilesResId = R.array.Gallery37283_photo_index_files;

    Resources resources;

    String[] indexFiles;

    private Context context;

    public Gallery37283IndexAdapter(Gallery37283 gallery, Context cx) {
        super();
        this.gallery = gallery;

        this.resources = this.gallery.getResources();
        // The index list is read once here, so getCount and getView reflect the resources as they
        // were at construction.
        this.indexFiles = this.resources.getStringArray(this.indexFilesResId);

        this.context = cx;
        this.inflater = LayoutInflater.from(cx);
        imageLoader = ImageCache.from(cx);
        
    }

    public final int getCount() {
        int ret = 0;
        ret = this.indexFiles.length;
        return ret;
    }

    /**
     * No item objects are exposed; callers work with positions, which also serve as item ids.
     */
    public final Object getItem(int position) {
        return null;
    }

    public final long getItemId(int position) {
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {

        View linear_layout = null;
        // A negative position yields a null view.
        if (position >= 0) {
            // if it's not recycled, initialize some attributes
            if (convertView == null) {
                if (this.inflater != null) {

                    linear_layout = this.inflater.inflate(R.layout.index_grid_entry, parent, false);

                    if (linear_layout != null) {
                        Gallery37283ThumbnailHolder holder = new Gallery37283ThumbnailHolder();
                        holder.thumbnail = (ImageView) linear_layout.findViewById(R.id.thumbnail);
                        // Size is set only when an entry is inflated, as a
                        // thumbnailSize-by-thumbnailSize square; recycled entries keep the size
                        // they were created with.
                        holder.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(this.gallery.thumbnailSize, this.gallery.thumbnailSize));

                        linear_layout.setTag(holder);
                    }

                }
            } else {
                linear_layout = convertView;
            }
            
            if (linear_layout != null) {
            	
            	// A recycled view still carries the holder set when it was inflated, so the
            	// findViewById lookup is not repeated.
            	Gallery37283ThumbnailHolder holder = (Gallery37283ThumbnailHolder) linear_layout.getTag();
            	
            	// 그러고나서 별개 기능인 비트맵 불러오기를 수행한다.
                if (holder != null) {
                    if (holder.thumbnail != null) {
                    	String display_path = "Gallery37283/gallery_346611_99921_37283/" + this.indexFiles[position];
                    	
                    	ImageLoadTask loadTask = new ImageLoadTask(holder.thumbnail, display_path);
                    	
                    	// Tags the view with the path it now expects. On a cache hit the tag is
                    	// cleared below, so a non-null tag means the image is still pending.
                    	holder.thumbnail.setTag(display_path);
                    	BitmapDrawable ld = this.imageLoader.load(display_path, loadTask);
                    	
                    	if(ld != null) {
                    		holder.thumbnail.setImageDrawable(ld);
                    		holder.thumbnail.setTag(null);
                    	}

                    }
                }
            	
            }

        }

        
        return linear_layout;
    }

}
