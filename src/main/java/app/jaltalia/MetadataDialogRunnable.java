/*
 * Shows the track info dialog using only the item's title and description. It removes dialog 3,
 * clears the old info and the pending flag, and blanks artist, album, year and metadata before
 * opening dialog 2.
 */
package app.jaltalia;

final class MetadataDialogRunnable implements Runnable {

	final Audio40891 activity;
	final AudioItem item;

	MetadataDialogRunnable(Audio40891 activityRef, AudioItem itemRef) {
		this.activity = activityRef;
		this.item = itemRef;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		// clear old data
		activity.resetTrackInfo();
		activity.clearTrackInfoPending();

		// update the track info
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = ""; // no metadata available
		activity.trackInfoDescription = item.getDescription();
		activity.showTrackInfoFields();
		activity.showingTrackInfo = true;

		activity.showDialog(2);
	}
}
