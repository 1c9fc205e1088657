/*
 * When track tags load, removes dialog 3 and fills the activity's track info from the item's title
 * and description plus the result's artist, album and year. It then marks the info as showing,
 * clears the pending flag and opens dialog 2.
 */
package app.jaltalia;

final class TrackInfoCallback implements TrackInfoListener {
	
	final Audio40891 activity;
	final AudioItem item;
	
	TrackInfoCallback(Audio40891 activityRef, AudioItem itemRef) {
		this.activity = activityRef;
		this.item = itemRef;
	}

	@Override
	public final void onInfoLoaded(TrackInfo result) {
		activity.removeDialog(3);
		
		// clear old data
		activity.resetTrackInfo();
		// update the track info
		activity.trackInfoTitle = item.getTitle();
		
		// A null result blanks the three tag fields, so the dialog still opens with the title.
		if (result != null) {
			activity.trackInfoArtist = result.getArtist();
			activity.trackInfoAlbum = result.getAlbum();
			activity.trackInfoYear = result.getYear();
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = ""; // no metadata available
		activity.trackInfoDescription = item.getDescription();
		activity.showTrackInfoFields();
		activity.showingTrackInfo = true;
		
		activity.clearTrackInfoPending();
		activity.showDialog(2);
	}
}
