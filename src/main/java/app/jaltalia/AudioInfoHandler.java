/*
 * When track info finishes loading, removes dialog 3 and fills the activity's track-info fields
 * from the given track and the loaded info. It then shows those fields, marks the info as showing,
 * clears the pending state and opens dialog 2.
 */
package app.jaltalia;

final class AudioInfoHandler implements TrackInfoListener
{
    final Audio40887 activity;
    final AudioItem   track;

    AudioInfoHandler(final Audio40887 a, final AudioItem t)
    {
        activity = a;
        track = t;
    }

    @Override
    public final void onInfoLoaded(final TrackInfo info)
    {
        // Remove the progress dialog
        activity.removeDialog(3);
        // The reset comes before any field is set, so it cannot wipe the values assigned below.
        activity.resetTrackInfo();

        // Set the data to be displayed
        activity.trackInfoTitle = track.getTitle();
        // A null info still opens the dialog, with only the title and description and with empty
        // artist, album and year.
        if (info != null) {
            activity.trackInfoArtist = info.getArtist();
            activity.trackInfoAlbum = info.getAlbum();
            activity.trackInfoYear = info.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.getDescription();

        activity.showTrackInfoFields();

        activity.showingTrackInfo = true;
        activity.clearTrackInfoPending();

        // Show the dialog
        activity.showDialog(2);
    }
}
