/*
 * parse trims and upper-cases with Locale.US, so " feed " gives FEED; an unknown name makes
 * valueOf throw IllegalArgumentException.
 */
package app.jaltalia;

import java.util.Locale;

// Values of the *_track_types arrays: an asset file, a remote audio file, a live stream, a podcast feed
public enum TrackType {
    ASSET, REMOTE, STREAM, FEED;

    static TrackType parse(String name) {
        return valueOf(name.trim().toUpperCase(Locale.US));
    }
}
