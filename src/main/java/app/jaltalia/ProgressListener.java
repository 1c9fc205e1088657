/*
 * Callback for byte progress, given as running totals or as increments.
 */
package app.jaltalia;

interface ProgressListener {
    boolean reportProgress(long totalBytesDone);

    void addBytes(long incBytesDone);
}
