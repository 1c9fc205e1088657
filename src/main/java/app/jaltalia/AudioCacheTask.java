package app.jaltalia;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that syncs cache entries with storage and player state. It returns whether
 * anything changed, so the list is refreshed only then.
 */
final class AudioCacheTask extends AsyncTask
{
    Audio40887 activity;

    @Override
    protected final Object doInBackground(final Object[] p1)
    {
        boolean updated = false;

        // Validate that we have needed parts to work with
        if ((activity.playlist == null) || (activity.audioCacheService == null)) {
            if (activity.playlist != null) {
                final AudioCacheService acs = activity.audioCacheService;
            }
            return new Boolean(updated);
        }

        // Determine if external storage is available
        final boolean readOk = FileUtils.isExternalStorageReadable();
        final boolean writeOk = FileUtils.isExternalStorageWritable();

        if (activity.audioService != null) {
            // Determine if playlist is loaded and the current track
            final boolean playlistLoaded = activity.playlist.isSameAs(activity.audioService.getPlaylist());
            // When another playlist is loaded, an empty item stands in as current, so no item here
            // matches it.
            final AudioItem currentTrack = playlistLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
            // Loop through playlist to update caching status for cached files
            final int count = activity.playlist.size();
            // Cancellation is checked before each item so an abandoned pass stops early.
            for (int i = 0; (i < count) && (!isCancelled()); i++) {
                final AudioItem item = activity.playlist.getItem(i);
                if (item != null) {
                    final String fileName = item.getSource();
                    final boolean isCurrent = AudioItem.isSameTrack(item, currentTrack);

                    if (activity.audioCacheService.isTracked(fileName)) {
                        final CacheItem cachedItem = activity.audioCacheService.getItem(fileName);

                        // An entry flagged as cached keeps the flag only if storage is readable
                        // and the isCached check passes for its file. Entries not flagged
                        // cached are never changed here.
                        final boolean keepFile = !cachedItem.isDownloaded() || (readOk && activity.isCached(fileName));
                        if (!keepFile) {
                            activity.audioCacheService.setDownloaded(fileName, false);
                            updated = true;
                        }

                        final CacheStatus status = cachedItem.getStatus();

                        // A queued track starts downloading only with writable storage and a
                        // downloadable remote item.
                        if (writeOk && (status == CacheStatus.QUEUED)) {
                            // Start the download of a queued track
                            if (item.isDownloadable() && item.isRemote()) {
                                activity.audioCacheService.download(item.getSource(), false, false);
                            }
                        } else if ((status == CacheStatus.PLAYING) || (status == CacheStatus.STREAMING)) {
                            // A leftover PLAYING or STREAMING status falls back to STOPPED once
                            // this track is no longer the current one.
                            if (!playlistLoaded || !isCurrent) { // another track is now being played/streamed
                                activity.audioCacheService.setStatus(fileName, CacheStatus.STOPPED);
                                updated = true;
                            }
                        }
                    }

                    // Check for state changes for currently played track
                    if (playlistLoaded && isCurrent) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(fileName, CacheStatus.STREAMING);
                                updated = true;
                            } else {
                                activity.audioCacheService.setStatus(fileName, CacheStatus.PLAYING);
                                updated = true;
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(fileName, CacheStatus.PAUSED);
                            updated = true;
                        }
                    }
                }
            }
        } else {
            // No audio service available to check current play

            // Loop through playlist to update caching status for cached files
            final int count = activity.playlist.size();
            // Without the audio service, only stale cached flags are cleared; play statuses stay
            // as they are.
            for (int i = 0; (i < count) && (!isCancelled()); i++) {
                final AudioItem item = activity.playlist.getItem(i);
                if (item != null) {
                    final String fileName = item.getSource();
                    if (activity.audioCacheService.isTracked(fileName)) {
                        final CacheItem cachedItem = activity.audioCacheService.getItem(fileName);

                        final boolean keepFile = !cachedItem.isDownloaded() || (readOk && activity.isCached(fileName));
                        if (!keepFile) {
                            activity.audioCacheService.setDownloaded(fileName, false);
                            updated = true;
                        }
                    }
                }
            }
        }

        return new Boolean(updated);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(final Object p1)
    {
        final boolean updated = ((Boolean) p1).booleanValue();

        // Only update if we're not cancelled, something has changed, and list view is loaded up
        if (!isCancelled() && updated) {
            final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
