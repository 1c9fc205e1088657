/*
 * Describes one immutable track and carries it between components as a Parcelable. There are two
 * kinds of sameness: isSameTrack compares only the source, while equals and hashCode compare all
 * seven fields. isAsset, isRemote, isDownloadable and getStreamMetadata all decide from the type
 * alone.
 */
package app.jaltalia;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playlist track. The source is an asset file name (under the playlist's folder) for ASSET,
 * or a URL for REMOTE and STREAM; it is also the track's cache key.
 */
public final class AudioItem implements Parcelable {

    /**
     * Shared placeholder returned by empty(); its album, artist and year are null.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET, null, null, null);
    /**
     * A single StreamMetadata instance is handed out for every STREAM track.
     */
    private static final StreamMetadata LIVE = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    private final String source;
    private final String title;
    private final String description;
    private final TrackType type;
    private final String album;
    private final String artist;
    private final String year;

    public AudioItem(String source, String title, String description, TrackType type,
            String album, String artist, String year) {
        this.source = source;
        this.title = title;
        this.description = description;
        this.type = type;
        this.album = album;
        this.artist = artist;
        this.year = year;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Same track: both present and with the same source.
     */
    public static boolean isSameTrack(AudioItem item1, AudioItem item2) {
        // Two nulls are never the same track, and items with equal sources but different titles
        // still are.
        return item1 != null && item2 != null && EqualityUtils.equalObjects(item1.source, item2.source);
    }

    public String getSource() {
        return source;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public TrackType getType() {
        return type;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getYear() {
        return year;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isRemote() {
        // STREAM counts as remote here, but isDownloadable is true for REMOTE alone.
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    // The source is a URL worth showing and sharing
    public boolean isNamed() {
        return isRemote();
    }

    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    public StreamMetadata getStreamMetadata() {
        return type == TrackType.STREAM ? LIVE : StreamMetadata.empty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Any object that is not an AudioItem, null included, is unequal.
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return EqualityUtils.equalObjects(source, other.source)
                && EqualityUtils.equalObjects(title, other.title)
                && EqualityUtils.equalObjects(description, other.description)
                && type == other.type
                && EqualityUtils.equalObjects(album, other.album)
                && EqualityUtils.equalObjects(artist, other.artist)
                && EqualityUtils.equalObjects(year, other.year);
    }

    @Override
    public int hashCode() {
        // Starts from 17 and folds in exactly the fields that equals compares, in constructor
        // order.
        int hash = HashCodeUtils.appendHash(17, source);
        hash = HashCodeUtils.appendHash(hash, title);
        hash = HashCodeUtils.appendHash(hash, description);
        hash = HashCodeUtils.appendHash(hash, type);
        hash = HashCodeUtils.appendHash(hash, album);
        hash = HashCodeUtils.appendHash(hash, artist);
        return HashCodeUtils.appendHash(hash, year);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the reads in createFromParcel; the type is sent by name, so a
        // null type throws here.
        dest.writeString(source);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow the write order: source,
            // title, description, type, album, artist, year.
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
