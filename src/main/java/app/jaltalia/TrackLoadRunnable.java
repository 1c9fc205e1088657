package app.jaltalia;

/**
 * Shows dialog 2 with only the item's title and description, clearing every tag and stream field.
 */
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
        Audio40886.access$4300(activity);
        // Runs before the fields are set, unlike the metadata callbacks.
        Audio40886.access$5000(activity);
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        Audio40886.access$4600(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
