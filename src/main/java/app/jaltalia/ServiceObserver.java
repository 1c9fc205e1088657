/*
 * Passes each cache status change for a uri on to the AudioCacheService's broadcastStatusChange.
 */
package app.jaltalia;

final class ServiceObserver implements CacheListener {
    private final AudioCacheService service;

    ServiceObserver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String uri, CacheStatus status) {
        service.broadcastStatusChange(uri, status);
    }
}
