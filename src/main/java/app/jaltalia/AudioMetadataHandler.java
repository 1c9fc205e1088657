/*
 * When stream metadata arrives, builds the track-info fields for a stream and opens dialog 2. The
 * title gets the current song appended when there is one. A multi-line summary of the stream
 * status and listener counts goes into trackInfoShoutcast. Artist, album and year are always blank
 * here, and the description comes from the track.
 */
package app.jaltalia;

final class AudioMetadataHandler implements StreamMetadataListener
{
    final Audio40889  activity;
    final AudioItem track;

    AudioMetadataHandler(final Audio40889 a, final AudioItem t)
    {
        activity = a;
        track = t;
    }

    @Override
    public final void onMetadataLoaded(final StreamMetadata metadata)
    {
        // Remove the progress dialog
        activity.removeDialog(3);
        activity.resetTrackInfo();

        // Set the data to be displayed
        if ((metadata == null) || (metadata == StreamMetadata.empty())) {
            activity.trackInfoTitle = track.getTitle();
            activity.trackInfoShoutcast = "";
        } else {
            // Uses the platform line separator, so the line breaks match the device.
            final String nl = System.getProperty("line.separator");

            // Compose the track info data
            if (metadata.getSongTitle().length() > 0) {
                activity.trackInfoTitle = track.getTitle() + nl + nl + metadata.getSongTitle();
            } else {
                activity.trackInfoTitle = track.getTitle();
            }
            // Five lines joined by nl, with no trailing separator: online or offline depending on
            // whether the status is nonzero, current and unique listeners, peak listeners, maximum
            // listeners, and bitrate.
            activity.trackInfoShoutcast = new StringBuilder().append( // 
                    metadata.getStatus() != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline))
                    .append(nl).append( //
                            activity.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()))
                    .append(nl).append( //
                            activity.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())).append(nl).append( //
                            activity.getString(R.string.metadata_max_listeners, metadata.getMaxListeners())).append(nl).append( //
                            activity.getString(R.string.metadata_bitrate, metadata.getBitrate())).toString();
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = track.getDescription();

        activity.showTrackInfoFields();

        activity.showingTrackInfo = true;
        activity.clearTrackInfoPending();

        // Show the dialog
        activity.showDialog(2);
    }
}
