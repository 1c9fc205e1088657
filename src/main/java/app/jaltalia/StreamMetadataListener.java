/*
 * Receives a stream status reading once its background load completes.
 */
package app.jaltalia;

interface StreamMetadataListener {
    // metadata is StreamMetadata.empty() when the status page could not be read
    void onMetadataLoaded(StreamMetadata metadata);
}
