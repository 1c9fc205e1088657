/*
 * What Playlist.advance and previous do at the ends of the order.
 */
package app.jaltalia;

public enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
