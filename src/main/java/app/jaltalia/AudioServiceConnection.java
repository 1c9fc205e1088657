package app.jaltalia;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection
{
    final Audio40889 activity;

    AudioServiceConnection(final Audio40889 m)
    {
        activity = m;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service)
    {
        // We've bound to AudioService, cast the IBinder and get AudioService instance
        final ServiceBinder binder = (ServiceBinder) service;
        // The cast relies on the binder being the app's ServiceBinder.
        activity.audioService = (AudioService) binder.getService();
        activity.serviceBound = true;

        // Setup handling for audio track seek bar
        activity.updateSeekBar();

        activity.resetSeekBar();
        // syncPlaybackControls runs only when the service already reports Paused at bind time.
        if (activity.audioService.getState() == PlaybackState.Paused) {
            activity.syncPlaybackControls();
        }
        // Set playlist for audio service if different
        if ((activity.playlist != null) && (activity.audioService != null)) {
            // Get the playlist loaded by audio service
            final Playlist loadedPlaylist = activity.audioService.getPlaylist();
            // A missing or empty service playlist is replaced by the activity's, then the player
            // is reset and settings are applied.
            if ((loadedPlaylist == null) || (loadedPlaylist.size() == 0)) {
                // No playlist in the service, store ours
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.reset();
                activity.audioService.applySettings(activity.getCurrentIndex());
            } else if (activity.playlist.isSamePlaylist(loadedPlaylist)) {
                // Use the playlist loaded by the service
                activity.playlist = loadedPlaylist;
                activity.audioService.reset();
                activity.audioService.applySettings(activity.getCurrentIndex());
                activity.getCurrentIndex();

                // Refresh the playlist adapter
                final PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(loadedPlaylist);
                }
            }
            activity.getCurrentIndex();
        }

        activity.refreshPlaybackUi();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name)
    {
        // Indicate we have unbound from AudioService
        activity.serviceBound = false;
    }
}
