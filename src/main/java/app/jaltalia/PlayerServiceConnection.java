package app.jaltalia;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection implements ServiceConnection {
	
	final Audio40891 activity;
	
	PlayerServiceConnection(Audio40891 activityRef) {
		this.activity = activityRef;
	}

	@Override
	public final void onServiceConnected(ComponentName name,
		IBinder service) {
		// Assumes the bound service hands back a ServiceBinder; any other binder throws
		// ClassCastException here.
		ServiceBinder binder = (ServiceBinder) service;
		// get service
		activity.audioService = (AudioService)binder.getService();
		// bound to service
		activity.serviceBound = true;
		activity.updatePlayerState();
		// reset the seek bar
		activity.resetSeekBar();

		// Only a paused player needs its controls synchronized at bind time.
		if (activity.audioService.getState() == PlaybackState.Paused) {
			// synchronize the controls with the paused player
			activity.syncPlaybackControls();
		}
		
		if (activity.playlist != null && activity.audioService != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			
			// A non-empty service playlist that is the same playlist replaces the activity's own. An
			// empty or null one is replaced by the activity's playlist instead.
			if (servicePlaylist != null && servicePlaylist.size() != 0) {
				if (activity.playlist.isSamePlaylist(servicePlaylist)) {
					// adopt the service's playlist
					activity.playlist = servicePlaylist;
					// notify player service
					activity.audioService.reset();
					activity.audioService.applySettings(activity.getCurrentIndex
						());
					activity.getCurrentIndex();
					
					final PlaylistAdapter adapter = (
						PlaylistAdapter)activity.getListAdapter();
					
					if (adapter != null) {
						// The adapter is pointed at the same adopted instance that the activity
						// now holds.
						adapter.setPlaylist(servicePlaylist);
					}
				}
			} else {
				// assign the main playlist
				activity.audioService.setPlaylist(activity.playlist);
				// notify player service
				activity.audioService.reset();
				activity.audioService.applySettings(activity.getCurrentIndex());
			}
			
			activity.getCurrentIndex();
		}
		
		// update player controls
		activity.refreshPlaybackUi();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// service no longer bound
		activity.serviceBound = false;
	}
}
