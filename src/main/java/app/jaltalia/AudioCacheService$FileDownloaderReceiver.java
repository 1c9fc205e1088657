/*
 * Relays events from the file downloader into the shared cache: it updates the entry's status by
 * source URI and, for some outcomes, re-broadcasts under the service's own actions. Each branch
 * ignores URIs that the cache does not track, so only entries already in the map are touched. A
 * DOWNLOADING intent passes the first test and then falls through the following chain without a
 * match, so at most one branch acts on any intent.
 */
package app.jaltalia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    /**
     * Owning service; its cache field is read and written directly here.
     */
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("xq55.jaltalia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String uri = intent.getStringExtra("xq55.jaltalia.extra.FROM_URI");
            // Results are keyed by source URI rather than by a single in-flight name, because each
            // download reports its own URI.
            if(uri != null && uri.length() > 0 && service.cache.isTracked(uri)) {
                String filename = intent.getStringExtra("xq55.jaltalia.extra.TO_PATH");
                service.cache.setStatus(uri, CacheStatus.DOWNLOADING);
                service.broadcastDownloading(uri, filename);
            }
        }
        if ("xq55.jaltalia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            final String uri = intent.getStringExtra("xq55.jaltalia.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && service.cache.isTracked(uri)) {
                String filename = intent.getStringExtra("xq55.jaltalia.extra.TO_PATH");
                // The downloaded flag and the DOWNLOADED status are both set before clients hear
                // of the finished file.
                service.cache.setDownloaded(uri, true);
                service.cache.setStatus(uri, CacheStatus.DOWNLOADED);
                // Autoplay comes back from the downloader as download() passed it, so listeners
                // learn whether playback was requested.
                boolean autoplay = intent.getBooleanExtra("xq55.jaltalia.extra.AUTOPLAY", false);
                service.broadcastDownloaded(uri, filename, autoplay);
            }
        } else if ("xq55.jaltalia.FileDownloader.broadcast.CANCELLED".equals(action)) {
            // Cancellation only updates the status; unlike the other outcomes, no broadcast is
            // sent from here.
            String uri = intent.getStringExtra("xq55.jaltalia.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && service.cache.isTracked(uri)) {
                service.cache.setStatus(uri, CacheStatus.CANCELLED);
            }
        } else if ("xq55.jaltalia.FileDownloader.broadcast.ERROR".equals(action)) {
            String uri = intent.getStringExtra("xq55.jaltalia.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && service.cache.isTracked(uri)) {
                service.cache.setStatus(uri, CacheStatus.ERROR);
                String err = intent.getStringExtra("xq55.jaltalia.extra.ERROR_MESSAGE");
                // With a message, the error broadcast names the URI. Without one, a generic error
                // with an empty FILE extra is sent instead.
                if (err != null && err.length() > 0) {
                    service.broadcastErrorMessage(uri, err);
                } else {
                    service.broadcastError();
                }
            }
        }
    }
}
