/*
 * Contract for per-URI cache bookkeeping: whether a URI is tracked or cached, its status, byte
 * counts, download flag, file and temp paths, and a single listener for status changes.
 */
package app.jaltalia;

interface CacheStore {
    boolean isTracked(String uri);

    String getCacheDirPath();

    CacheStatus getStatus(String uri);

    boolean isCached(String uri);

    String getPath(String uri);

    void setItem(String uri, int bytes, CacheStatus status);

    CacheItem getItem(String uri);

    void setDownloaded(String uri, boolean downloaded);

    void setStatus(String uri, CacheStatus status);

    void setProgress(String uri, int bytes);

    void setListener(CacheListener listener);

    String getTempPath(String uri);

    String getFileName(String uri);

    void setPath(String uri, String path);
}
