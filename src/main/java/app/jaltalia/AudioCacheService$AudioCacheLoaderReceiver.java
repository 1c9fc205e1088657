/*
 * Handles results from the cache-loading service, and acts only when a broadcast's filename
 * matches the load that the owning service is waiting for. Results from any other load are
 * dropped. On success the loaded map replaces the service's cache and becomes its current file. On
 * every outcome the service re-announces the result under its own action and clears its loading
 * state, so that a new load can start.
 */
package app.jaltalia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    /**
     * Owning service; this receiver reads and resets its package-private load-tracking fields
     * directly.
     */
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("xq55.jaltalia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("xq55.jaltalia.extra.FILENAME");
            // Comparing with loadingFile ignores results for any load other than the one in
            // flight.
            if(filename != null && filename.equals(service.loadingFile)) {
                service.currentFile = filename;
                service.cache = (AudioCacheMap)intent.getParcelableExtra("xq55.jaltalia.extra.AUDIO_CACHE");
                // A queued request for this file is now met, so it is cleared and the saver
                // receiver will not load the file again.
                if(filename.equals(service.pendingFile)) {
                    service.pendingFile = "";
                }
                service.cache.setListener(new LoadObserver(this));
                service.broadcastLoaded(filename);
                // The loading state is cleared only after the broadcast, and then the next
                // startLoad may begin.
                service.loading = false;
                service.loadingFile = "";
            }
        } else if ("xq55.jaltalia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("xq55.jaltalia.extra.FILENAME");
            if(filename != null && filename.equals(service.loadingFile)) {
                service.broadcastCancelled(filename);
                service.loading = false;
                service.loadingFile = "";
            }
        } else if ("xq55.jaltalia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("xq55.jaltalia.extra.FILENAME");
            if(filename != null && filename.equals(service.loadingFile)) {
                service.broadcastError();
                service.loading = false;
                service.loadingFile = "";
            }
        }
    }
}
