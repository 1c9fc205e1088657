/*
 * Background task that reads an asset's tags. It points a MediaMetadataRetriever at the asset's
 * byte range, wraps the retriever in a TrackInfo, and hands the result to the listener on the UI
 * thread. The result is null if the data can't be read. The caller opens the AssetFileDescriptor
 * and passes it as the single parameter, and the task closes it.
 */
package app.jaltalia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset file in the background and hands them to the listener. */
final class AssetTrackLoader extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetTrackLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the asset's own slice is read, given by its start offset and length, because
            // the descriptor may point into a larger file.
            retriever.setDataSource(params[0].getFileDescriptor(), params[0].getStartOffset(), params[0].getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on every path, so the retriever and the descriptor are released whether or not
            // reading succeeded. A failure to close is ignored.
            try {
                retriever.release();
                params[0].close();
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
