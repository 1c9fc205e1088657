/*
 * Shows dialog 2 with only the item's title and description, and leaves artist, album, year and
 * the status block blank. Unlike the callbacks that load info, it clears the pending state before
 * setting the fields, but it still shows the dialog last.
 */
package app.jaltalia;

final class TrackLoadRunnable implements Runnable {

    final AudioItem item;
    final Audio40886 activity;

    TrackLoadRunnable(Audio40886 audio40886, AudioItem audioitem) {
        activity = audio40886;
        item = audioitem;
    }

    @Override
	public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.clearTrackInfoPending();
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.showTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
