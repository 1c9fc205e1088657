/*
 * Background pass that brings the cache service's entries for the activity's playlist in line with
 * external storage and current playback, and returns whether any entry changed. doInBackground
 * walks the playlist one item at a time and stops early on cancel. onPostExecute refreshes the
 * list adapter only when something changed and the task was not cancelled. The activity field must
 * be set before execute, because doInBackground reads it without a null check.
 */
package app.jaltalia;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStateTask extends AsyncTask {

    /**
     * Owning activity; its playlist and services are read from the worker thread during
     * doInBackground.
     */
    Audio40886 activity;

    @Override
	protected final Object doInBackground(Object[] aobj) {
        boolean flag1 = false;
        // Without a playlist or a cache service nothing is checked and the result is false.
        if (activity.playlist != null && activity.audioCacheService != null) {
            boolean flag2 = FileUtils.isExternalStorageReadable();
            boolean flag3 = FileUtils.isExternalStorageWritable();
            if (activity.audioService != null) {
                // flag4 is true when the activity shows the service's playlist; only then is the
                // service's current item compared with each entry, otherwise AudioItem.empty() is
                // compared.
                boolean flag4 = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem audioitem;
                if (flag4)
                    audioitem = activity.audioService.getCurrentItem();
                else
                    audioitem = AudioItem.empty();
                int i = activity.playlist.size();
                flag1 = false;
            	// isCancelled is checked before each item, so a cancelled run returns the changes
            	// made up to that point.
            	for(int j = 0; j < i && !isCancelled(); j++)
                {
                    AudioItem audioitem1 = activity.playlist.getItem(j);
                    if(audioitem1 != null)
                    {
                        String s = audioitem1.getSource();
                        boolean flag7 = AudioItem.isSameTrack(audioitem1, audioitem);
                        if(activity.audioCacheService.isTracked(s))
                        {
                            CacheItem cacheitem = activity.audioCacheService.getItem(s);
                            // entries marked downloaded that fail the storage check are reset
                            if(cacheitem.isDownloaded() && !(flag2 && activity.isCached(s)))
                            {
                                activity.audioCacheService.setDownloaded(s, false);
                                flag1 = true;
                            }
                            CacheStatus cachestatus = cacheitem.getStatus();
                            // A queued entry starts a download only when storage is writable and
                            // the item is both remote and downloadable.
                            if(flag3 && cachestatus == CacheStatus.QUEUED)
                            {
                            	if(audioitem1.isDownloadable() && audioitem1.isRemote())
                            	{
                            		activity.audioCacheService.download(audioitem1.getSource(), false, false);
                            	}
                            }
                            else
                            if((cachestatus == CacheStatus.PLAYING || cachestatus == CacheStatus.STREAMING) && (!flag4 || !flag7))
                            {
                                // A PLAYING or STREAMING entry is set to STOPPED unless it is the
                                // service's current track in the same playlist.
                                activity.audioCacheService.setStatus(s, CacheStatus.STOPPED);
                                flag1 = true;
                            }
                        }
                        // The service's current track in the same playlist takes its status from
                        // the service, whether tracked or not: STREAMING or PLAYING while playing,
                        // PAUSED when paused, and no change otherwise.
                        if(flag4 && flag7)
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setStatus(s, CacheStatus.STREAMING);
                                    flag1 = true;
                                } else
                                {
                                    activity.audioCacheService.setStatus(s, CacheStatus.PLAYING);
                                    flag1 = true;
                                }
                            } else
                            if(activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(s, CacheStatus.PAUSED);
                                flag1 = true;
                            }
                    }
                }

            } else
            {
                // With no playback service only the downloaded-flag check runs, and only for
                // entries the cache service tracks.
                int k = activity.playlist.size();
                flag1 = false;
                for(int l = 0; l < k && !isCancelled(); l++)
                {
                    AudioItem audioitem2 = activity.playlist.getItem(l);
                    if(audioitem2 != null)
                    {
                        String s1 = audioitem2.getSource();
                        if(activity.audioCacheService.isTracked(s1) && activity.audioCacheService.getItem(s1).isDownloaded() && !(flag2 && activity.isCached(s1)))
                        {
                            activity.audioCacheService.setDownloaded(s1, false);
                            flag1 = true;
                        }
                    }
                }
            }
        } else
        {
            flag1 = false;
        }
        // True if any setDownloaded or setStatus call was made; starting a download alone does not
        // count as a change.
        return new Boolean(flag1);
    }

    @Override
	protected final void onCancelled() {}

    @Override
	protected final void onPostExecute(Object obj) {
        Boolean boolean1 = (Boolean)obj;
        if (!isCancelled())
        {
            if (boolean1.booleanValue())
            {
                // If the adapter is null the changed entries are not redrawn.
                BaseAdapter baseadapter = (BaseAdapter)activity.getListAdapter();
                if (baseadapter != null) {
                    baseadapter.notifyDataSetChanged();
                }
            }
        }
    }
}
