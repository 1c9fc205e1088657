/*
 * How Playlist orders its tracks: by index, or in a shuffled order.
 */
package app.jaltalia;

public enum PlaybackOrder {
    SEQUENTIAL, SHUFFLE
}
