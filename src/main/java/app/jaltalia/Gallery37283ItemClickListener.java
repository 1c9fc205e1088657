/*
 * Opens Gallery37283_Content for the tapped grid cell, passing the cell's position as the
 * "index_position" extra.
 */
package app.jaltalia;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

final class Gallery37283ItemClickListener implements AdapterView.OnItemClickListener {
    final Gallery37283 gallery;

    Gallery37283ItemClickListener(Gallery37283 gallery) {
        this.gallery = gallery;
    }

    public final void onItemClick(AdapterView parent, View v, int position, long id) {
        try {
            // The class is found by its name string, so if that string stops matching a class the
            // empty catch makes the tap do nothing.
            Class content = Class.forName("app.jaltalia.Gallery37283_Content");
            Intent intent = new Intent(gallery, content);
            // If the content activity is already in the task, the activities above it are closed
            // rather than a second copy being stacked on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("index_position", position);

            gallery.startActivity(intent);

        } catch (ClassNotFoundException e) {
            

        }
    }
}
