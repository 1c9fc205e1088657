/*
 * Attaches an Audio40886 to the playback service and reconciles their playlists. On connect it
 * stores the service, refreshes the seek bar and syncs the controls if playback is paused. If the
 * two playlists match, the activity adopts the service's playlist; if the service has none, the
 * activity hands over its own. It ends by refreshing the playback UI.
 */
package app.jaltalia;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackConnection implements ServiceConnection {

    final Audio40886 activity;

    PlaybackConnection(Audio40886 audio40886) {
        activity = audio40886;
    }

    @Override
	public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        activity.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        activity.serviceBound = true;
        activity.updateSeekBar();
        Audio40886.resetSeekBar();
        if (activity.audioService.getState() == PlaybackState.Paused) {
            activity.syncPlaybackControls();
        }
        if (activity.playlist != null && activity.audioService != null) {
            Playlist playlist = activity.audioService.getPlaylist();
            // A non-empty service playlist takes precedence. If it is the same as ours, the activity
            // adopts it and repoints the list adapter.
            if (playlist != null && playlist.size() != 0) {
                // When the service holds a different non-empty playlist, neither side's playlist
                // is changed here.
                if (activity.playlist.isSamePlaylist(playlist)) {
                    activity.playlist = playlist;
                    // After either hand-over the service is reset and then given the settings for
                    // the activity's current index.
                    activity.audioService.reset();
                    activity.audioService.applySettings(activity.getCurrentIndex());
                    activity.getCurrentIndex();
                    PlaylistAdapter playlistadapter = (PlaylistAdapter)activity.getListAdapter();
                    if (playlistadapter != null)
                        playlistadapter.setPlaylist(playlist);
                }
            } else {
                // the service has no playlist yet: hand it ours
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.reset();
                activity.audioService.applySettings(activity.getCurrentIndex());
            }
            Audio40886 audio40886 = activity;
            audio40886.getCurrentIndex();
        }
        activity.refreshPlaybackUi();
    }

    @Override
	public final void onServiceDisconnected(ComponentName componentname) {
        // Only the bound flag is cleared; the stored service reference is left in place.
        activity.serviceBound = false;
    }
}
