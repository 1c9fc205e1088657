/*
 * Callback told a URI and its new cache status.
 */
package app.jaltalia;

interface CacheListener {
    void onStatusChanged(String uri, CacheStatus status);
}
