/*
 * Receives a TrackInfo once a background tag load completes.
 */
package app.jaltalia;

interface TrackInfoListener {
    // info is null when the tags could not be read
    void onInfoLoaded(TrackInfo info);
}
