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

        Audio40889.access$3700();
        // access$6200 runs only when the service already reports Paused at bind time.
        if (activity.audioService.getState() == PlayerState.Paused) {
            Audio40889.access$6200(activity);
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
                activity.audioService.applySettings(Audio40889.access$4400());
            } else if (activity.playlist.hasSameSource(loadedPlaylist)) {
                // Use the playlist loaded by the service
                activity.playlist = loadedPlaylist;
                activity.audioService.reset();
                activity.audioService.applySettings(Audio40889.access$4400());
                Audio40889.access$4400();

                // Refresh the playlist adapter
                final PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(loadedPlaylist);
                }
            }
            Audio40889.access$4400();
        }

        Audio40889.access$6500(activity);
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name)
    {
        // Indicate we have unbound from AudioService
        activity.serviceBound = false;
    }
}
