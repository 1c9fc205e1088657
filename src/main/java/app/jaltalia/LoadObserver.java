/*
 * Relays each cache status change to the service as a broadcast, reaching it through the
 * receiver's service field.
 */
package app.jaltalia;

final class LoadObserver implements CacheListener {
    private final AudioCacheService$AudioCacheLoaderReceiver receiver;

    LoadObserver(AudioCacheService$AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChanged(String uri, CacheStatus status) {
        receiver.service.broadcastStatusChange(uri, status);
    }
}
