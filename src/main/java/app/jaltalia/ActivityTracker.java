/*
 * Static lifecycle hooks that activities call from onCreate through onDestroy and on back presses.
 * Every body is empty, so the calls may come in any order and have no effect.
 */
package app.jaltalia;

import android.app.Activity;

/** Stand-in for the activity analytics service: the app sends no analytics, so each call does nothing. */
final class ActivityTracker {
    static void onCreated(Activity activity) {
    }

    static void onStarted() {
    }

    static void onResumed(Activity activity) {
    }

    static void onPaused() {
    }

    static void onPauseActivity(Activity activity) {
    }

    static void onStopped() {
    }

    static void onRestarted() {
    }

    static void onBackPressed(Activity activity) {
    }

    static void onDestroyed(Activity activity) {
    }
}
