/*
 * Relays download progress for one path to a FileDownloader, passing both the caller's running
 * total and the byte count built up through addBytes.
 */
package app.jaltalia;

final class DownloadCallback implements ProgressListener {

    private String path;

    private long bytesDone = 0;

    boolean finished;

    final FileDownloader downloader;

    DownloadCallback(FileDownloader dloader, String p) {
        downloader = dloader;
        path = p;
    }

    /**
     * Stops saving once finished is set, and hands that flag back to the caller.
     */
    public final boolean reportProgress(long totalBytesDone) {

        if (!finished) {
            downloader.saveProgress(path, totalBytesDone, bytesDone);
        }

        return finished;
    }

    public final void addBytes(long incBytesDone) {
        bytesDone += incBytesDone;
    }
}
