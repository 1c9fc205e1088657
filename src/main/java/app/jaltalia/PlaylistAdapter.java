/*
 * Feeds a Playlist to a list view. getCount and getItem read the playlist, and getView fills each
 * row's text1 and text2. setPlaylist swaps the list and notifies the view so every row redraws.
 */
package app.jaltalia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/** The rows of an audio screen's list: each track's title and description, the current one marked. */
final class PlaylistAdapter extends BaseAdapter {
    private final LayoutInflater inflater;

    private final int rowLayoutId;

    private Playlist playlist;

    PlaylistAdapter(Context context, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null playlist shows as an empty list.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is passed in; otherwise inflates the layout given to
        // the constructor.
        View row = convertView != null ? convertView : inflater.inflate(rowLayoutId, parent, false);
        AudioItem item = getItem(position);
        // A null or empty title falls back to the track's source.
        String title = item.getTitle() != null && item.getTitle().length() > 0 ? item.getTitle() : item.getSource();
        if (playlist.isCurrent(position)) {
            // The current row gets one prefix mark while Playing and another mark in every other
            // state.
            title = (playlist.getState() == PlaybackState.Playing ? "\u25B6 " : "\u25A0 ") + title;
        }
        ((TextView) row.findViewById(android.R.id.text1)).setText(title);
        ((TextView) row.findViewById(android.R.id.text2)).setText(item.getDescription());
        return row;
    }
}
