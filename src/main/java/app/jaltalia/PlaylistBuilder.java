/*
 * Collects settings through chained setters and tracks through addTracks, then build() copies them
 * into a new Playlist. jobState is shared with whichever thread calls cancelBuildTask, and it
 * gates the loops in addTracks and readFeed. cancelBuildTask also disconnects the feed connection
 * that is open, so a blocked read fails at once rather than at its timeout. A failed feed only
 * sets feedFailed: later rows are still read, and the failure shows when build() returns null.
 */
package app.jaltalia;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Builds a Playlist from the screen's track arrays (files, titles, descriptions, track types).
 * addTracks runs as a job that cancelBuildTask() stops between rows and feed items, and fetches
 * FEED rows (podcast RSS) on the caller's thread; build() gives null when a feed could not be read.
 */
public class PlaylistBuilder {

    /**
     * Starts PAUSED. addTracks moves it to RUNNING, build() to FINISHED and cancelBuildTask to
     * CANCELLED. It is volatile so the loops see a cancel made on another thread.
     */
    volatile JobState jobState = JobState.PAUSED;

    private String id;
    private String activityClassName;
    private String title;
    private String description;
    /**
     * -1 means no current track; build() also turns an out-of-range index into -1.
     */
    private int currentIndex = -1;
    private int position;
    private PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
    private PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    // The feed being fetched, disconnected by cancelBuildTask() to end a blocked read
    private volatile HttpURLConnection connection;
    /**
     * Set by any failed FEED row and never cleared, so every later build() on this builder returns
     * null.
     */
    private boolean feedFailed;

    public PlaylistBuilder(Context context) {
        // The screen's own class name becomes the owner; the id still has to come from setPath.
        this.activityClassName = context.getClass().getName();
    }

    public PlaylistBuilder(String id, String activityClassName) {
        this.id = id;
        this.activityClassName = activityClassName;
    }

    public String getId() {
        return id;
    }

    public PlaylistBuilder setPath(String path) {
        this.id = path;
        return this;
    }

    public PlaylistBuilder setOwner(String activityClassName) {
        this.activityClassName = activityClassName;
        return this;
    }

    public PlaylistBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public PlaylistBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    public PlaylistBuilder setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
        return this;
    }

    public PlaylistBuilder setPosition(int position) {
        this.position = position;
        return this;
    }

    public PlaylistBuilder setLoadMode(PlaylistLoadMode loadMode) {
        this.loadMode = loadMode;
        return this;
    }

    public PlaylistBuilder setPlaybackOrder(PlaybackOrder playbackOrder) {
        this.playbackOrder = playbackOrder;
        return this;
    }

    public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    /**
     * Adds the tracks of the given array resources (no FEED rows: those need the PlaylistManager).
     */
    public PlaylistBuilder setResources(Context context, int filesResId, int titlesResId,
            int descriptionsResId, int trackTypesResId) {
        Resources resources = context.getResources();
        // All four arrays are read by row index (see addTracks).
        return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
    }

    /**
     * One track per row; a FEED row becomes one REMOTE track per feed item with an enclosure. A feed
     * that fails makes build() give no playlist.
     */
    public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        // Synchronized with cancelBuildTask, so a cancel already made is not overwritten with
        // RUNNING. Only PAUSED moves to RUNNING, so a cancelled or finished builder adds no rows.
        synchronized (this) {
            if (jobState == JobState.PAUSED) jobState = JobState.RUNNING;
        }
        // files sets the row count, so titles, descriptions and trackTypes need at least as many
        // rows. The state is checked before each row, so a cancel stops between rows.
        for (int i = 0; i < files.length && jobState == JobState.RUNNING; i++) {
            TrackType type = TrackType.parse(trackTypes[i]);
            if (type == TrackType.FEED) {
                try {
                    items.addAll(readFeed(files[i], titles[i], descriptions[i]));
                } catch (Exception e) {
                    Log.w("PlaylistBuilder", "Feed not read: " + files[i], e);
                    feedFailed = true;
                }
            } else {
                // A non-feed row becomes one track with the row's own text; album, artist and year
                // stay null.
                items.add(new AudioItem(files[i], titles[i], descriptions[i], type, null, null, null));
            }
        }
        return this;
    }

    /**
     * The RSS items' enclosures as REMOTE tracks, their title and description entity-decoded, or
     * the row's own where an item has none.
     */
    private List<AudioItem> readFeed(String url, String rowTitle, String rowDescription) throws Exception {
        List<AudioItem> feedItems = new ArrayList<AudioItem>();
        HttpURLConnection feedConnection = (HttpURLConnection) new URL(url).openConnection();
        // 15 s limits for both the connect and each read, so a feed that never answers fails
        // rather than hanging.
        feedConnection.setConnectTimeout(15000);
        feedConnection.setReadTimeout(15000);
        // Published before the request so cancelBuildTask can disconnect it; the finally clears
        // it.
        connection = feedConnection;
        try {
            // getResponseCode sends the request and waits for the reply. Any status but 200 counts
            // as a failed feed.
            if (feedConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + feedConnection.getResponseCode());
            }
            InputStream stream = feedConnection.getInputStream();
            // Parses the whole body into a DOM and takes every item element in document order, at
            // any depth.
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream)
                    .getElementsByTagName("item");
            // jobState is checked for each item. A cancel ends the loop and keeps the items read
            // so far.
            for (int i = 0; i < nodes.getLength() && jobState == JobState.RUNNING; i++) {
                Element item = (Element) nodes.item(i);
                NodeList enclosures = item.getElementsByTagName("enclosure");
                // Only the first enclosure's url is used. An item with no enclosure, or with an
                // empty url, is skipped.
                String source = enclosures.getLength() > 0 ? ((Element) enclosures.item(0)).getAttribute("url") : "";
                if (source.length() > 0) {
                    feedItems.add(new AudioItem(source, childText(item, "title", rowTitle),
                            childText(item, "description", rowDescription), TrackType.REMOTE, null, null, null));
                }
            }
        } finally {
            // Cleared first, so a later cancelBuildTask leaves a finished connection alone.
            connection = null;
            feedConnection.disconnect();
        }
        return feedItems;
    }

    private static String childText(Element element, String tagName, String fallback) throws IOException {
        NodeList nodes = element.getElementsByTagName(tagName);
        // Only the first matching descendant counts; its text is entity-decoded and then trimmed.
        String text = nodes.getLength() > 0 ? decodeEntities(nodes.item(0).getTextContent()).trim() : "";
        // Example: an item whose description is blank or only whitespace gets the row's
        // description.
        return text.length() > 0 ? text : fallback;
    }

    // RSS text often holds HTML entities escaped once more (&amp;eacute;), left over by the XML parser
    private static String decodeEntities(String text) throws IOException {
        // EntityDecodingReader does the decoding; this loop copies its output one read() at a time
        // until -1.
        Reader reader = new EntityDecodingReader(new StringReader(text));
        StringBuilder decoded = new StringBuilder();
        for (int c = reader.read(); c != -1; c = reader.read()) {
            decoded.append((char) c);
        }
        return decoded.toString();
    }

    public Playlist build() {
        // Only a RUNNING job becomes FINISHED; a cancelled or never-started builder keeps its
        // state.
        if (jobState == JobState.RUNNING) jobState = JobState.FINISHED;
        if (feedFailed) return null;
        // Example: currentIndex 5 with 3 tracks becomes -1, so the Playlist starts with no current
        // track.
        int index = currentIndex >= 0 && currentIndex < items.size() ? currentIndex : -1;
        // The list is copied, so tracks added to the builder later do not reach the built
        // Playlist.
        return new Playlist(id, activityClassName, title, description, new ArrayList<AudioItem>(items),
                index, position, playbackOrder, repeatMode);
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

    /**
     * Synchronized with the state switch at the start of addTracks.
     */
    public synchronized void cancelBuildTask() {
        jobState = JobState.CANCELLED;
        HttpURLConnection feedConnection = connection;
        // The field is read once into a local because readFeed may clear it at the same moment.
        // The disconnect makes a blocked read throw, and addTracks records that as a failed feed,
        // so a cancel during a fetch also makes build() return null.
        if (feedConnection != null) feedConnection.disconnect();
    }
}
