/*
 * Fetches a stream server's status page on a background thread and parses its seven
 * comma-separated fields into a StreamMetadata. The result goes to the listener on the main
 * thread, and any network or parse failure yields StreamMetadata.empty() instead.
 */
package app.jaltalia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page, SHOUTcast v1 "/7.html" on the stream's server, in the
 * background: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
final class StringTrackLoader extends TrackInfoTask<String, StreamMetadata> {
    private final StreamMetadataListener listener;

    StringTrackLoader(StreamMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(params[0]), "/7.html").openConnection();
            // SHOUTcast v1 answers other clients with the stream itself
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1;) {
                    page.write(buffer, 0, n);
                }
            }
            // Tags are stripped before splitting, and the limit of 7 keeps any commas inside the
            // song title in the last field. A page with fewer than seven fields, or with a field
            // that is not a number, throws and lands in the catch.
            String[] fields = page.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
            return new StreamMetadata(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]), Integer.parseInt(fields[2]),
                    Integer.parseInt(fields[3]), Integer.parseInt(fields[4]), Integer.parseInt(fields[5]), fields[6]);
        } catch (IOException | RuntimeException e) {
            // Both IOException and RuntimeException are caught, so neither a malformed page nor an
            // unreachable server escapes the task.
            return StreamMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
