/*
 * Reconciles the cache service's per-track metadata with storage and playback state off the UI
 * thread, then refreshes the list if anything changed. doInBackground walks the player's playlist,
 * clears stale downloaded flags, restarts queued downloads and copies the bound audio service's
 * state onto the current track, returning whether any metadata changed. onPostExecute notifies the
 * list adapter only after an uncancelled run that changed something. The player fields are read
 * from the background thread.
 */
package app.jaltalia;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask<Object,Object,Object> {

    /**
     * Set by the caller before execute; doInBackground dereferences it without a null check.
     */
    Audio40889 player;
	
	@Override
	protected final Object doInBackground(Object[] args) {
		boolean changed = false;
		
		if (player.playlist != null && player.cacheService != null) {
			final boolean mounted = FileUtils.isExternalStorageReadable();
			final boolean writable = FileUtils.isExternalStorageWritable();
			
			if (player.audioService != null) { // sync with player service
				// matched is true only when the service holds this same playlist; otherwise
				// activeItem is AudioItem.empty() and the PLAYING/STREAMING reset below applies to
				// every tracked item.
				final boolean matched = player.playlist.isSamePlaylist(player.
					audioService.getPlaylist());
				final AudioItem activeItem = matched ? player.audioService.
					getCurrentItem() : AudioItem.empty();
				final int size = player.playlist.size();
				
				for (int idx = 0; idx < size && !isCancelled(); ++idx) {
					final AudioItem item = player.playlist.getItem(idx);
					
					if (item != null) {
						final String address = item.getSource();
						final boolean active = AudioItem.isSameTrack(item, activeItem);
						
						// check cache metadata
						if (player.cacheService.isTracked(address)) {
							final CacheItem ci =
								player.cacheService.getItem(address);
														
							// The downloaded flag is kept only while storage is mounted and
							// isCached agrees; otherwise it is cleared.
							if (ci.isDownloaded() && !(mounted && 
									player.isCached(address))) {
								// reset outdated availability status
								player.cacheService.setDownloaded(address, 
									false);
								changed = true;
							}
							
							final CacheStatus status = ci.getStatus();
							
							// QUEUED is tested first, so a queued item never reaches the STOPPED
							// reset; restarting a download does not set changed.
							if (writable && status == 
									CacheStatus.QUEUED) {
								// kick pending download task
								if (item.isDownloadable() && item.isRemote()) {
									player.cacheService.download(item.getSource(), 
										false, false);
								}
							} else if ((status == CacheStatus.PLAYING || 
									status == CacheStatus.STREAMING) && !(matched 
									&& active)) {
								// fix inconsistent status
								player.cacheService.setStatus(address,
									CacheStatus.STOPPED);
								changed = true;
							}
						}
						
						// Runs after the stale-status reset, so the current track ends with the
						// service's state: a paused service gives PAUSED, and a service neither
						// playing nor paused leaves the status as stored.
						if (matched && active) {
							// update the status of the current track
							if (player.audioService.isPlaying()) {
								if (player.audioService.isStreaming()) {
									player.cacheService.setStatus(address,
									    CacheStatus.STREAMING);
									changed = true;
								} else {
									player.cacheService.setStatus(address,
									    CacheStatus.PLAYING);
									changed = true;
								}
							} else if (player.audioService.isPaused()) {
								player.cacheService.setStatus(address,
								    CacheStatus.PAUSED);
								changed = true;
							}
						}
					}				
				}
			}
			else { // no player service bound
				// Without a service only downloaded flags are checked; playback statuses keep
				// their stored values.
				final int size = player.playlist.size();
				
				for (int idx = 0; idx < size && !isCancelled(); ++idx) {
					final AudioItem item = player.playlist.getItem(idx);
					
					if (item != null) {
						final String address = item.getSource();
						
						if (player.cacheService.isTracked(address)) {
							final CacheItem ci = player.cacheService.getItem(
								address);
							
							if (ci.isDownloaded() && !(mounted && 
									player.isCached(address))) {
								// reset outdated availability status
								player.cacheService.setDownloaded(address, 
									false);
								changed = true;
							}
						}
					}		
				}
			}
		}
			
		return new Boolean(changed);
	}
	
	@Override
	protected final void onCancelled() {
		
	}
	
	@Override
	protected final void onPostExecute(Object result) {
		Boolean changed = (Boolean)result;
				
		if (!isCancelled() && changed) {
			// update the layout
			final BaseAdapter adapter = (BaseAdapter)
				player.getListAdapter();
			
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
