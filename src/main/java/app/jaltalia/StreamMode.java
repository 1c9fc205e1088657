/*
 * A choice between two values: ordinal 0 is STREAM and ordinal 1 is DOWNLOAD.
 */
package app.jaltalia;

// How a podcast track is played: streamed from its URL or downloaded first
public enum StreamMode {
    STREAM, DOWNLOAD
}
