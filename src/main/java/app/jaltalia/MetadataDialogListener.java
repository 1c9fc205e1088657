/*
 * When stream metadata arrives, removes dialog 3, clears the old info and rebuilds the activity's
 * track info fields from the item and the metadata. It then marks the info as showing, clears the
 * pending flag and opens dialog 2. With metadata, the title gains the song title and a multi-line
 * status block is built; without it, only the item's title and description are shown.
 */
package app.jaltalia;

final class MetadataDialogListener implements StreamMetadataListener {
	
	final Audio40891 activity;
	final AudioItem item;
	
	MetadataDialogListener(Audio40891 activityRef, AudioItem itemRef) {
		this.activity = activityRef;
		this.item = itemRef;
	}

	@Override
	public final void onMetadataLoaded(StreamMetadata result) {
		activity.removeDialog(3);
			
		// clear old data
		activity.resetTrackInfo();
		
		// Both null and the shared empty instance count as no metadata.
		if (result != null && result != StreamMetadata.empty()) {
			// update the track info
			final String separator = System.getProperty("line.separator");
			
			// An item titled "Radio" with song "Tune" gives "Radio", two line separators, then
			// "Tune"; an empty song title leaves only "Radio".
			if (result.getSongTitle().length() > 0) {
				activity.trackInfoTitle = item.getTitle() + separator + separator +
					result.getSongTitle();
			} else {
				activity.trackInfoTitle = item.getTitle();
			}
			
			// Status 0 reads as offline and any other value as online; listener counts and bitrate
			// follow, one per line.
			activity.trackInfoShoutcast = 
				(result.getStatus() != 0 
				? activity.getString(R.string.metadata_status_online) 
				: activity.getString(R.string.metadata_status_offline)) + separator +
				activity.getString(R.string.metadata_current_listeners, 
				result.getCurrentListeners(), result.getUniqueListeners()) + separator +
				activity.getString(R.string.metadata_peak_listeners, 
				result.getPeakListeners()) + separator +
				activity.getString(R.string.metadata_max_listeners, 
				result.getMaxListeners()) + separator +
				activity.getString(R.string.metadata_bitrate, result.getBitrate());
			
		} else {
			// just display the name
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = ""; // no metadata available
		}
		
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDescription();
		activity.showTrackInfoFields();
		activity.showingTrackInfo = true;
		
		activity.clearTrackInfoPending();
		activity.showDialog(2);
	}
}
