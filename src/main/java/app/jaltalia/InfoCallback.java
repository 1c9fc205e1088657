package app.jaltalia;

/**
 * Fills the track-info fields from the item's tag data, then shows dialog 2 after removing dialog
 * 3.
 */
final class InfoCallback implements TrackInfoListener {

    final AudioItem item;
    final Audio40886 activity;

    InfoCallback(Audio40886 audio40886, AudioItem audioitem) {
        activity = audio40886;
        item = audioitem;
    }

    @Override
	public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audio40886.access$4300(activity);
        activity.trackInfoTitle = item.getTitle();
        // A null result clears artist, album and year so values from an earlier item never remain.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.getArtist();
            activity.trackInfoAlbum = trackinfo.getAlbum();
            activity.trackInfoYear = trackinfo.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The stream summary is always cleared here.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        Audio40886.access$4600(activity);
        activity.showingTrackInfo = true;
        Audio40886.access$5000(activity);
        activity.showDialog(2);
    }
}
