/*
 * Mutable entry for one cached path that starts empty: status NONE, not downloaded, zero progress.
 */
package app.jaltalia;

final class CacheItem {
    String path = "";
    CacheStatus status = CacheStatus.NONE;
    boolean downloaded;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }

    CacheStatus getStatus() {
        return status;
    }

    boolean isDownloaded() {
        return downloaded;
    }
}
