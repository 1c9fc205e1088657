/*
 * Holds one reading of a stream's seven status fields as immutable values. A single shared EMPTY
 * instance marks that no reading was made, and isLive tells it apart by reference, never by its
 * field values.
 */
package app.jaltalia;

/**
 * A live stream's status page (SHOUTcast v1 /7.html: CURRENTLISTENERS, STREAMSTATUS, PEAKLISTENERS,
 * MAXLISTENERS, UNIQUELISTENERS, BITRATE, SONGTITLE). empty() stands for "no metadata" and is
 * compared by identity; every other instance belongs to a live stream.
 */
public final class StreamMetadata {

    /**
     * With all-zero fields EMPTY looks like a silent stream, but only this exact object counts as
     * not live.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int status;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    public StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as an empty string, so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * A reading that parsed to all zeros with no title is still a new object and so still reports
     * live; only the instance from empty() reports false.
     */
    public boolean isLive() {
        return this != EMPTY;
    }

    public int getCurrentListeners() {
        return currentListeners;
    }

    public int getStatus() {
        return status;
    }

    public int getPeakListeners() {
        return peakListeners;
    }

    public int getMaxListeners() {
        return maxListeners;
    }

    public int getUniqueListeners() {
        return uniqueListeners;
    }

    public int getBitrate() {
        return bitrate;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
