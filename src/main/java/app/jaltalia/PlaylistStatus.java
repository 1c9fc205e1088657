/*
 * Steps of loading, expanding and saving a playlist, each with its in-progress, success, error and
 * cancelled values.
 */
package app.jaltalia;

// Stored by name in the managers' SharedPreferences and sent as their EXTRA_STATUS
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
