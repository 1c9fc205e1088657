/*
 * Tells a playlist why it is moving on. Audio40886 passes MANUAL when its next button is used
 * without a matching service playlist.
 */
package app.jaltalia;

// MANUAL: the user asked for the next track; TRACK_END: the current track finished playing
public enum AdvanceReason {
    MANUAL, TRACK_END
}
