/*
 * Stores one Playlist as a single JSON object. writeToFile writes the playlist given to the
 * constructor with the current time. readFromFile loads the whole file into memory, rebuilds the
 * tracks and the Playlist, and leaves the saved id and timestamp in package fields. Both methods
 * move jobState from PAUSED to RUNNING and then to FINISHED or FAILED, checking for a cancel where
 * stopping is still possible. State and shuffle order are not saved, so a restored playlist starts
 * Stopped and reshuffles on demand.
 */
package app.jaltalia;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes a Playlist as JSON in the app's private files, with the time it was saved.
 * The PlaylistManager cancels it by setting jobState to CANCELLED.
 */
public class PlaylistSerializer {

    /**
     * volatile so the read loop sees a cancel set by another thread.
     */
    volatile JobState jobState = JobState.PAUSED;
    /**
     * Set at construction only when a playlist is passed in; readFromFile overwrites it from the
     * file.
     */
    String id;
    // When the file was written (ms)
    long timestamp;
    private Playlist playlist;

    public PlaylistSerializer() {
    }

    public PlaylistSerializer(Playlist playlist) {
        this.playlist = playlist;
        this.id = playlist.getId();
    }

    /**
     * Throws FileNotFoundException when there is no such file, and IOException when it is no
     * playlist. A cancel during the read leaves no playlist.
     */
    public void readFromFile(Context context, String filename) throws IOException {
        // Opened before start(), so a missing file throws FileNotFoundException while the job is
        // still PAUSED.
        InputStream in = context.openFileInput(filename);
        start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            // Reads 4 KB chunks into memory and checks for a cancel between chunks.
            for (int count = in.read(buffer); count != -1 && !isCancelled(); count = in.read(buffer)) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // A cancelled read returns quietly and leaves playlist as it was, null for a new
        // serializer, so callers must check isCancelled.
        if (isCancelled()) return;
        try {
            // Decoded as UTF-8, the same charset writeToFile uses.
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            // id, timestamp, tracks, source, type, currentIndex, position, playbackOrder and
            // repeatMode are required; the getters throw when one is missing. The opt values fall
            // back to null when absent.
            id = json.getString("id");
            timestamp = json.getLong("timestamp");
            List<AudioItem> items = new ArrayList<AudioItem>();
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // An unknown type name makes valueOf throw IllegalArgumentException, which the
                // catch below reports as not a playlist.
                items.add(new AudioItem(track.getString("source"), track.optString("title", null),
                        track.optString("description", null), TrackType.valueOf(track.getString("type")),
                        track.optString("album", null), track.optString("artist", null), track.optString("year", null)));
            }
            // currentIndex is kept as saved; Playlist reads it through hasItem.
            playlist = new Playlist(id, json.optString("activityClassName", null), json.optString("title", null),
                    json.optString("description", null), items, json.getInt("currentIndex"), json.getInt("position"),
                    PlaybackOrder.valueOf(json.getString("playbackOrder")), RepeatMode.valueOf(json.getString("repeatMode")));
            finish(JobState.FINISHED);
        } catch (JSONException | IllegalArgumentException e) {
            // FAILED is set only if the job is still RUNNING, so a cancel made meanwhile is kept.
            finish(JobState.FAILED);
            // Wrapping gives callers one exception type for any unreadable file.
            throw new IOException("Not a playlist: " + filename, e);
        }
    }

    // The playlist read by readFromFile or given to the constructor
    public Playlist getPlaylist(Context context) {
        return playlist;
    }

    public void writeToFile(Context context, String filename) throws IOException {
        start();
        try {
            // Taken when the write starts, and kept in the field even if the write fails later.
            timestamp = System.currentTimeMillis();
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("timestamp", timestamp);
            json.put("activityClassName", playlist.getActivityClassName());
            json.put("title", playlist.getTitle());
            json.put("description", playlist.getDescription());
            json.put("currentIndex", playlist.getCurrentIndex());
            json.put("position", playlist.getPosition());
            json.put("playbackOrder", playlist.getPlaybackOrder().name());
            json.put("repeatMode", playlist.getRepeatMode().name());
            JSONArray tracks = new JSONArray();
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.getItem(i);
                JSONObject track = new JSONObject();
                track.put("source", item.getSource());
                // JSONObject.put with a null value removes the key, so null fields are left out
                // and readFromFile's optString brings them back as null.
                track.put("title", item.getTitle());
                track.put("description", item.getDescription());
                track.put("type", item.getType().name());
                track.put("album", item.getAlbum());
                track.put("artist", item.getArtist());
                track.put("year", item.getYear());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            // Last point to cancel; after this the file is written in full. InterruptedIOException
            // is an IOException, so callers see it like a failed write while jobState stays
            // CANCELLED.
            if (isCancelled()) throw new InterruptedIOException("Cancelled");
            // MODE_PRIVATE replaces any earlier file with this name.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            finish(JobState.FINISHED);
        } catch (JSONException e) {
            finish(JobState.FAILED);
            throw new IOException(e);
        }
    }

    private void start() {
        // Only a PAUSED job starts. A serializer cancelled beforehand still enters the method but
        // stops at its first cancel check.
        if (jobState == JobState.PAUSED) jobState = JobState.RUNNING;
    }

    private void finish(JobState state) {
        // Only a RUNNING job takes the final state, so CANCELLED is never overwritten.
        if (jobState == JobState.RUNNING) jobState = state;
    }

    public boolean isRunning() {
        return jobState == JobState.RUNNING;
    }

    public boolean isPaused() {
        return jobState == JobState.PAUSED;
    }

    public boolean isCancelled() {
        return jobState == JobState.CANCELLED;
    }

    public boolean hasFailed() {
        return jobState == JobState.FAILED;
    }
}
