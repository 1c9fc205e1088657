/*
 * Load modes for PlaylistBuilder; AUTOMATIC is the only one and the builder's default.
 */
package app.jaltalia;

public enum PlaylistLoadMode {
    AUTOMATIC
}
