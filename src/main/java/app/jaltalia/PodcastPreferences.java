/*
 * Podcast stream mode; the context is ignored and the answer is always STREAM.
 */
package app.jaltalia;

import android.content.Context;

/** Podcast playback settings; the app has no settings screen, so tracks are always streamed. */
final class PodcastPreferences {
    static StreamMode getPlayerType(Context context) {
        return StreamMode.STREAM;
    }
}
