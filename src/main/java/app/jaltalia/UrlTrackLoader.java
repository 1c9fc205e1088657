/*
 * Opens a URL in MediaMetadataRetriever on a background thread and copies its tags into a
 * TrackInfo. The result, or null on failure, goes to the listener on the main thread.
 */
package app.jaltalia;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote audio file in the background and hands them to the listener. */
final class UrlTrackLoader extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    UrlTrackLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty map selects the header-taking overload used for remote URLs, so no extra
            // request headers are sent.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released on both paths, and by then TrackInfo has already copied
            // the tags it needs.
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to read
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onInfoLoaded(info);
    }
}
