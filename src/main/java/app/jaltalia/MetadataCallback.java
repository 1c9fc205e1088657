/*
 * Fills the track-info fields of an Audio40886 from stream metadata for one audio item and then
 * shows dialog 2. It removes dialog 3 and resets the old fields first. When there is metadata, it
 * builds a title and a multi-line status block from it. Artist, album and year are always blanked
 * and the description is taken from the item, before the info is marked as showing and the pending
 * state is cleared.
 */
package app.jaltalia;

final class MetadataCallback implements StreamMetadataListener {

    final AudioItem item;
    final Audio40886 activity;

    MetadataCallback(Audio40886 audio40886, AudioItem audioitem) {
        activity = audio40886;
        item = audioitem;
    }

    @Override
	public final void onMetadataLoaded(StreamMetadata streammetadata) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // Only the very instance from StreamMetadata.empty() is treated as empty, because the
        // check is by reference; like null, it leaves only the item title and no status block.
        if (streammetadata == null || streammetadata == StreamMetadata.empty()) {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        } else {
            String s = System.getProperty("line.separator");
            String s1;
            // A non-empty song title is placed after the item title with a blank line between
            // them, so "Radio" and "Tune" become "Radio", an empty line, then "Tune".
            if (streammetadata.getSongTitle().length() > 0)
                s1 = (new StringBuilder())
                        .append(item.getTitle())
                        .append(s)
                        .append(s)
                        .append(streammetadata.getSongTitle())
                        .toString();
            else
                s1 = item.getTitle();
            activity.trackInfoTitle = s1;
            // A status of 0 gives the offline string and any other value gives the online one;
            // five lines follow one another with the platform separator, and the listener line
            // shows current and unique counts together.
            activity.trackInfoShoutcast = (new StringBuilder())
                    .append(streammetadata.getStatus() == 0 ? activity.getString(R.string.metadata_status_offline) : activity.getString(R.string.metadata_status_online))
                    .append(s)
                    .append(activity.getString(R.string.metadata_current_listeners, new Object[] {Integer.valueOf(streammetadata.getCurrentListeners()), Integer.valueOf(streammetadata.getUniqueListeners())}))
                    .append(s)
                    .append(activity.getString(R.string.metadata_peak_listeners, new Object[] {Integer.valueOf(streammetadata.getPeakListeners())}))
                    .append(s)
                    .append(activity.getString(R.string.metadata_max_listeners, new Object[] {Integer.valueOf(streammetadata.getMaxListeners())}))
                    .append(s)
                    .append(activity.getString(R.string.metadata_bitrate, new Object[] {Integer.valueOf(streammetadata.getBitrate())})).toString();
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
