/*
 * Fills the track-info fields of an Audio40886 from loaded track info and shows dialog 2. Title
 * and description always come from the audio item, and the status block is always empty. Artist,
 * album and year come from the track info, or are blank when it is null.
 */
package app.jaltalia;

final class InfoCallback implements TrackInfoListener {

    final AudioItem item;
    final Audio40886 activity;

    InfoCallback(Audio40886 audio40886, AudioItem audioitem) {
        activity = audio40886;
        item = audioitem;
    }

    @Override
	public final void onInfoLoaded(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.getTitle();
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.getArtist();
            activity.trackInfoAlbum = trackinfo.getAlbum();
            activity.trackInfoYear = trackinfo.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.showTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.clearTrackInfoPending();
        activity.showDialog(2);
    }
}
