/*
 * A single static creation hook with an empty body. The private constructor keeps the class from
 * being instantiated.
 */
package app.jaltalia;

import android.app.Activity;

/**
 * Stand-in for the analytics activity tracker: the app sends no analytics, so this does nothing.
 */
final class ActivityTracker2 {
    private ActivityTracker2() {
    }

    static void onCreated(Activity activity) {
    }
}
