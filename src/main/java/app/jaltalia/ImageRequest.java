/*
 * Pairs a queued asset path with the task that shows its bitmap.
 */
package app.jaltalia;

final class ImageRequest {
    final String path;
    final ImageLoadTask callback;

    ImageRequest(String path, ImageLoadTask callback) {
        this.path = path;
        this.callback = callback;
    }
}
