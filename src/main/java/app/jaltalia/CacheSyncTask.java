/*
 * Runs in the background to bring the cache service's per-track metadata in line with external
 * storage and the audio service, then refreshes the list on the UI thread. doInBackground goes
 * through the activity's playlist, clears downloaded flags that storage no longer backs, restarts
 * queued remote downloads and writes the current track's playback status. It returns a Boolean
 * telling whether any metadata changed. onPostExecute redraws the list only for an uncancelled run
 * with changes. The activity's fields are read from the worker thread.
 */
package app.jaltalia;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask extends AsyncTask<Object,Object,Object> {

    /**
     * Must be assigned before execute; doInBackground uses it with no null check.
     */
    Audio40891 activity;
	
	@Override
	protected final Object doInBackground(Object[] args) {
		boolean changed = false;
		
		if (activity.playlist != null && activity.cacheService != null) {
			final boolean mounted = FileUtils.isExternalStorageReadable();
			final boolean writable = FileUtils.isExternalStorageWritable();
			
			if (activity.audioService != null) { // sync with player service
				// When the service holds a different playlist, activeItem is AudioItem.empty() and
				// matched is false, so every tracked PLAYING or STREAMING item is reset to
				// STOPPED.
				final boolean matched = activity.playlist.isSamePlaylist(activity.
					audioService.getPlaylist());
				final AudioItem activeItem = matched ? 
					activity.audioService.getCurrentItem() : AudioItem.empty();
				final int size = activity.playlist.size();
				
				for (int idx = 0; idx < size && !isCancelled(); ++idx) {
					final AudioItem item = activity.playlist.getItem(idx);
					
					if (item != null) {
						final String address = item.getSource();
						final boolean active = AudioItem.isSameTrack(item, activeItem);
						
						// check cache metadata
						if (activity.cacheService.isTracked(address)) {
							final CacheItem ci = activity.cacheService.getItem(
								address);
														
							// The downloaded flag survives only while storage is mounted and
							// isCached agrees; otherwise it is cleared.
							if (ci.isDownloaded() && !(mounted && 
									activity.isCached(address))) {
								// reset outdated availability status
								activity.cacheService.setDownloaded(address, 
									false);
								changed = true;
							}
							
							final CacheStatus status = ci.getStatus();
							
							// Because QUEUED is checked first, a queued item is never reset to
							// STOPPED; kicking a download leaves changed untouched.
							if (writable && status == 
									CacheStatus.QUEUED) {
								// kick pending download task
								if (item.isDownloadable() && item.isRemote()) {
									activity.cacheService.download(item.getSource(), 
										false, false);
								}
							} else if ((status == CacheStatus.PLAYING || 
									status == CacheStatus.STREAMING) && !(matched 
									&& active)) {
								// fix inconsistent status
								activity.cacheService.setStatus(address,
									CacheStatus.STOPPED);
								changed = true;
							}
						}
						
						// Applied after the stale-status reset, so the service's state wins for
						// the current track: a playing stream gives STREAMING, and a service
						// neither playing nor paused changes nothing.
						if (matched && active) {
							// update the status of the current track
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(address,
									    CacheStatus.STREAMING);
									changed = true;
								} else {
									activity.cacheService.setStatus(address,
									    CacheStatus.PLAYING);
									changed = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(address,
								    CacheStatus.PAUSED);
								changed = true;
							}
						}
					}				
				}
			}
			else { // no player service bound
				// Without a bound audio service only the downloaded flags are reconciled; statuses
				// stay as stored.
				final int size = activity.playlist.size();
				
				for (int idx = 0; idx < size && !isCancelled(); ++idx) {
					final AudioItem item = activity.playlist.getItem(idx);
					
					if (item != null) {
						final String address = item.getSource();
						
						if (activity.cacheService.isTracked(address)) {
							final CacheItem ci = activity.cacheService.getItem(
								address);
							
							if (ci.isDownloaded() && !(mounted && 
									activity.isCached(address))) {
								// reset outdated availability status
								activity.cacheService.setDownloaded(address, 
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
				activity.getListAdapter();
			
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
