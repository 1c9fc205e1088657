/*
 * Receives the result of a FileTask delete. On success it marks the URI not downloaded and READY
 * before broadcasting the deletion. On failure it broadcasts a file error.
 */
package app.jaltalia;

final class DeleteCallback {
    private final AudioCacheService service;
    private final String uri, path;

    DeleteCallback(AudioCacheService service, String uri, String path) {
        this.service = service;
        this.uri = uri;
        this.path = path;
    }

    void onComplete(boolean deleted) {
        if (deleted) {
            service.setDownloaded(uri, false);
            service.setStatus(uri, CacheStatus.READY);
            service.broadcastDeleted(uri, path);
        } else {
            service.broadcastErrorFile(uri);
        }
    }
}
