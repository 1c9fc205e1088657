/*
 * Shows track info with no loaded details. It removes dialog 3, clears the pending state, fills
 * only the track's title and description, leaves the other fields blank, and opens dialog 2.
 */
package app.jaltalia;

final class AudioInfoRunnableB implements Runnable
{
    final Audio40889 activity;
    final AudioItem   track;

    AudioInfoRunnableB(final Audio40889 a, final AudioItem t)
    {
        activity = a;
        track = t;
    }

    @Override
    public final void run()
    {
        // Remove the progress dialog
        activity.removeDialog(3);
        // The reset runs before the assignments below, so the fields hold only what this runnable
        // sets.
        activity.resetTrackInfo();

        activity.clearTrackInfoPending();

        // Set the data to be displayed
        activity.trackInfoTitle = track.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.getDescription();

        activity.showTrackInfoFields();

        // Show the dialog
        activity.showingTrackInfo = true;
        // showingTrackInfo is set before showDialog, so the flag is already true once the dialog
        // is requested.
        activity.showDialog(2);
    }
}
