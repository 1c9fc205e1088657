/*
 * Holds one audio screen's tracks and the cursor that next and previous move. advance and previous
 * both walk an order array: the identity order for SEQUENTIAL, or the cached shuffleOrder for
 * SHUFFLE, which is rebuilt when it is missing or its length differs from the track count. equals
 * and hashCode cover identity and contents, while isSamePlaylist checks only id and screen, so a
 * reloaded list with changed tracks still counts as the same playlist. Parceling carries every
 * field, including state and shuffleOrder, and CREATOR must read them in writing order.
 */
package app.jaltalia;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one audio screen with the current index (-1 = none), the playback order and the
 * repeat mode. The id is the playlist's asset path (e.g. "Audio40889/playlist_..."), the folder
 * that holds its ASSET tracks, as with the galleries' "GalleryNNNNN/gallery_..." folders.
 */
public final class Playlist implements Parcelable {

    private final String id;
    private final String activityClassName;
    private final String title;
    private final String description;
    private final List<AudioItem> items;
    /**
     * Index into items, or -1 for none. setCurrentIndex does no range check, so getCurrentItem
     * reads it through hasItem.
     */
    private int currentIndex;
    /**
     * Set only by the constructor and carried through parceling and saving; nothing in this class
     * changes it.
     */
    private int position;
    private PlaybackOrder playbackOrder;
    private RepeatMode repeatMode;
    /**
     * A new playlist starts Stopped; CREATOR overwrites this with the parceled state.
     */
    private PlaybackState state = PlaybackState.Stopped;
    // Track indexes in shuffled order; made when needed
    private int[] shuffleOrder;

    Playlist(String id, String activityClassName, String title, String description, List<AudioItem> items,
            int currentIndex, int position, PlaybackOrder playbackOrder, RepeatMode repeatMode) {
        this.id = id;
        this.activityClassName = activityClassName;
        this.title = title;
        this.description = description;
        this.items = items;
        this.currentIndex = currentIndex;
        this.position = position;
        this.playbackOrder = playbackOrder;
        this.repeatMode = repeatMode;
    }

    /**
     * True when a row of the track types array is a FEED, which only the PlaylistManager can expand.
     */
    static boolean needsExpansion(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        // Stops at the shorter of the two arrays, so a types row that has no matching files row is
        // never checked.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // A single FEED row is enough to need expansion.
            if (TrackType.parse(types[i]) == TrackType.FEED) return true;
        }
        return false;
    }

    // Playlist keeps no static state to clear
    static void clearState() {
    }

    public String getId() {
        return id;
    }

    public String getActivityClassName() {
        return activityClassName;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getFolder() {
        return id;
    }

    public int size() {
        return items.size();
    }

    /**
     * Both -1 and a stale index past the end give false.
     */
    public boolean hasItem(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return items.get(index);
    }

    // The item's cache key
    public String getItemName(int index) {
        return items.get(index).getSource();
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /**
     * Linear search for the first track whose source matches; -1 when none does.
     */
    public int indexOf(String source) {
        for (int i = 0; i < items.size(); i++) {
            if (EqualityUtils.equalObjects(source, items.get(i).getSource())) return i;
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public boolean isCurrent(int index) {
        // The -1 check means a missing track never counts as current, even when currentIndex is -1
        // too.
        return index != -1 && index == currentIndex;
    }

    /**
     * Null when there is no current track or the index is out of range.
     */
    public AudioItem getCurrentItem() {
        return hasItem(currentIndex) ? items.get(currentIndex) : null;
    }

    public int getPosition() {
        return position;
    }

    public PlaybackOrder getPlaybackOrder() {
        return playbackOrder;
    }

    public void setPlaybackOrder(PlaybackOrder playbackOrder) {
        this.playbackOrder = playbackOrder;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public PlaybackState getState() {
        return state;
    }

    public void setState(PlaybackState state) {
        this.state = state;
    }

    /**
     * New shuffled order, starting with the current track so that the others all follow it.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Collections.shuffle uses its default random source, so each call gives a new order.
        Collections.shuffle(order);
        // Example: with 4 tracks and currentIndex 2, a shuffled [3,2,0,1] becomes [2,3,0,1].
        // advance then moves through the other tracks and reaches 2 again only after the whole
        // list.
        if (hasItem(currentIndex)) {
            // Integer.valueOf makes this remove(Object). remove(int) would instead drop whatever
            // sits at that position.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = order.get(i);
        }
    }

    /**
     * Moves to the next track in playback order. At a track's end ONE_TRACK keeps the current track;
     * after the last track ALL_TRACKS starts again from the first, otherwise nothing moves.
     * Returns whether there is a track to play.
     */
    public boolean advance(AdvanceReason reason) {
        // An empty list has nothing to play, and order() would give an empty array.
        if (items.isEmpty()) return false;
        // Only a natural track end repeats the track. Any other reason moves on, even in
        // ONE_TRACK.
        if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && hasItem(currentIndex)) {
            return true;
        }
        int[] order = order();
        // With no current track, orderPosition gives -1, so next is 0 and playback starts at the
        // first track of the order.
        int next = orderPosition(order) + 1;
        // Example: 3 tracks, SEQUENTIAL, at index 2, so next is 3. ALL_TRACKS wraps to 0; OFF and
        // ONE_TRACK return false and leave currentIndex at 2.
        if (next >= order.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            next = 0;
        }
        currentIndex = order[next];
        return true;
    }

    /**
     * Moves to the previous track in playback order; before the first track ALL_TRACKS goes to the
     * last, otherwise the first stays. Returns whether there is a track to play.
     */
    public boolean previous() {
        if (items.isEmpty()) return false;
        int[] order = order();
        // With no current track this is -2, which the check below handles like -1.
        int previous = orderPosition(order) - 1;
        if (previous < 0) {
            // Example: 5 tracks, at the start of the order. ALL_TRACKS goes to order[4]; other
            // modes stay on order[0]. Both return true.
            previous = repeatMode == RepeatMode.ALL_TRACKS ? order.length - 1 : 0;
        }
        currentIndex = order[previous];
        return true;
    }

    private int[] order() {
        if (playbackOrder == PlaybackOrder.SHUFFLE) {
            // This checks only the length, not the contents. The cached order is reused while the
            // track count stays the same, and reshuffled when it is null or the count changes.
            if (shuffleOrder == null || shuffleOrder.length != items.size()) shuffle();
            return shuffleOrder;
        }
        // SEQUENTIAL builds a fresh identity array on every call; it is never cached.
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    // Where the current track sits in the order; -1 when there is none
    private int orderPosition(int[] order) {
        // Searches the order array, not items, so in SHUFFLE the result is the place in the
        // shuffled sequence.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) return i;
        }
        return -1;
    }

    /**
     * Same playlist: the same id of the same screen, whatever its tracks and state.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Title, description, tracks and all playback fields are ignored here.
        return other != null && EqualityUtils.equalObjects(id, other.id)
                && EqualityUtils.equalObjects(activityClassName, other.activityClassName);
    }

    // Same contents (see equals)
    public boolean equalsPlaylist(Playlist other) {
        return equals(other);
    }

    /**
     * Checks reference identity, which is stricter than both equals and isSamePlaylist.
     */
    public boolean isSameAs(Playlist other) {
        return this == other;
    }

    /**
     * Equal contents: id, screen, title, description and tracks (not the playback state).
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Playlist)) return false;
        Playlist other = (Playlist) o;
        // currentIndex, position, playback order, repeat mode, state and shuffleOrder are left
        // out, so moving through tracks changes neither equality nor the hash.
        return isSamePlaylist(other)
                && EqualityUtils.equalObjects(title, other.title)
                && EqualityUtils.equalObjects(description, other.description)
                && items.equals(other.items);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal playlists get equal hashes. The
        // tracks are passed as an array.
        int hash = HashCodeUtils.appendHash(17, id);
        hash = HashCodeUtils.appendHash(hash, activityClassName);
        hash = HashCodeUtils.appendHash(hash, title);
        hash = HashCodeUtils.appendHash(hash, description);
        return HashCodeUtils.appendHash(hash, items.toArray());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(activityClassName);
        dest.writeString(title);
        dest.writeString(description);
        // CREATOR reads this list back with AudioItem.CREATOR.
        dest.writeTypedList(items);
        dest.writeInt(currentIndex);
        dest.writeInt(position);
        // Enums are written by name, so CREATOR's valueOf must find the same constant names.
        dest.writeString(playbackOrder.name());
        dest.writeString(repeatMode.name());
        dest.writeString(state.name());
        // A null shuffleOrder is written too and comes back null, so order() reshuffles on first
        // use.
        dest.writeIntArray(shuffleOrder);
    }

    public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads follow writeToParcel's write
            // order exactly.
            Playlist playlist = new Playlist(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.createTypedArrayList(AudioItem.CREATOR), in.readInt(), in.readInt(),
                    PlaybackOrder.valueOf(in.readString()), RepeatMode.valueOf(in.readString()));
            // state and shuffleOrder are not constructor parameters, so they are set afterwards,
            // still in write order.
            playlist.state = PlaybackState.valueOf(in.readString());
            playlist.shuffleOrder = in.createIntArray();
            return playlist;
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };
}
