/*
 * Applies playlist-manager results to the Audio40887 screen. A loaded or expanded playlist
 * replaces the screen's playlist and is given the repeat and shuffle choices stored in
 * preferences. It is then handed to the audio service, and the list and mode icons are redrawn. A
 * failed load starts an expansion, and an expansion error only hides the refresh spinner. Whether
 * the service is also reset onto the new playlist is decided by comparing against the old playlist
 * before it is replaced.
 */
package app.jaltalia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio40887$PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio40887 activity;
	
    public Audio40887$PlaylistManagerReceiver(Audio40887 audio) {
    	activity = audio;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("xq55.jaltalia.Audio40887.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        	// observable is true when the service has no playlist or holds the screen's old
        	// playlist. It must be computed before activity.playlist is replaced below.
        	boolean observable = false;
        	if (activity.audioService != null) {
        		Playlist servicePlaylist = activity.audioService.getPlaylist();
        		if (servicePlaylist == null || servicePlaylist.isSamePlaylist(activity.playlist)) {
        			observable = true;
        		}
        	}

        	// The stored modes are read first so they overwrite whatever modes the incoming
        	// playlist carries.
        	RepeatMode mRepeatMode = activity.getRepeatMode();
        	PlaybackOrder mPlaylistMode = activity.getPlaylistMode();
        	
        	Playlist expandedPlaylist = intent.getParcelableExtra("xq55.jaltalia.PlaylistManager.extra.PLAYLIST");
        	if (expandedPlaylist != null) {
        		activity.playlist = expandedPlaylist;
        		activity.playlist.setRepeatMode(mRepeatMode);
        		activity.playlist.setPlaybackOrder(mPlaylistMode);

        		// syncServicePlaylist carries the service's current track and state into the new
        		// playlist before the service receives it.
        		activity.syncServicePlaylist(activity.playlist);

        		activity.refreshListAdapter(activity.getListView());
            	activity.updateShuffleIcon(activity.getPlaylistMode());
            	activity.updateRepeatIcon(activity.getRepeatMode());

            	// Only the loaded branch saves here; the expanded branch does not, because
            	// expandPlaylist asks the manager to save after expanding.
            	activity.savePlaylist();

        		if (observable) {
        			activity.audioService.setPlaylist(activity.playlist);
        			activity.audioService.reset();
        		}
        		activity.updateSeekBar();

        		// A paused service keeps the elapsed-time ticker stopped.
        		if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Paused) {
        			if (activity.positionTicker != null) {
        				activity.positionTicker.stop();
        			}
        		}
            }
        } else if ("xq55.jaltalia.Audio40887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        	// With no stored playlist to load, the playlist is rebuilt from resources through an
        	// expand request.
        	activity.expandPlaylist();
        } else if ("xq55.jaltalia.Audio40887.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        	boolean observable = false;
        	if (activity.audioService != null) {
        		Playlist servicePlaylist = activity.audioService.getPlaylist();
        		if (servicePlaylist == null || servicePlaylist.isSamePlaylist(activity.playlist)) {
        			observable = true;
        		}
        	}

        	RepeatMode mRepeatMode = activity.getRepeatMode();
        	PlaybackOrder mPlaylistMode = activity.getPlaylistMode();
        	
            Playlist expandedPlaylist = intent.getParcelableExtra("xq55.jaltalia.PlaylistManager.extra.PLAYLIST");
        	if (expandedPlaylist != null) {
        		activity.playlist = expandedPlaylist;
        		activity.playlist.setRepeatMode(mRepeatMode);
        		activity.playlist.setPlaybackOrder(mPlaylistMode);

        		activity.syncServicePlaylist(activity.playlist);
        		
        		activity.refreshListAdapter(activity.getListView());
            	activity.updateShuffleIcon(activity.getPlaylistMode());
            	activity.updateRepeatIcon(activity.getRepeatMode());
       		
        		if (observable) {
        			activity.audioService.setPlaylist(activity.playlist);
        			activity.audioService.reset();
        		}
            }
        	// The spinner is hidden even when the intent carried no playlist.
        	activity.hideRefreshProgress();
        } else if ("xq55.jaltalia.Audio40887.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do once the playlist has been saved
        } else if ("xq55.jaltalia.Audio40887.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status extra is an enum name. Only ERROR_EXPANDING acts; other or unknown
            // statuses are ignored.
            String statusString = intent.getStringExtra("xq55.jaltalia.PlaylistManager.extra.STATUS");
            if (statusString != null) {
            	PlaylistStatus status = parseStatus(statusString);
            	if (status != null) {
            		switch (status) {
            		case ERROR_EXPANDING:
            			activity.hideRefreshProgress();
            			break;
            		}
            	}
            }
        }
    }

    /**
     * Unknown names give null. The caller has already checked for null, which valueOf would reject
     * with NullPointerException.
     */
    private static PlaylistStatus parseStatus(String statusString) {
        try {
            return PlaylistStatus.valueOf(statusString);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
