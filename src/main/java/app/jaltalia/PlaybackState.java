/*
 * Playback phase kept on a Playlist; the list rows mark Playing differently.
 */
package app.jaltalia;

public enum PlaybackState {
    Preparing, Playing, Paused, Stopped
}
