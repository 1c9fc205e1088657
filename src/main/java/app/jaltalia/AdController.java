/*
 * Static hooks for ad setup, activity lifecycle and session events, all with empty bodies. Callers
 * may invoke them at any point and in any order. The private constructor stops instances being
 * made.
 */
package app.jaltalia;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad SDK: the app shows no ads, so every hook does nothing.
 */
final class AdController {
    private AdController() {
    }

    static void setupAds(Activity activity, LinearLayout layout, AdPosition position) {
    }

    static void onActivityBackPressed(Activity activity) {
    }

    static void onActivityPause(Activity activity) {
    }

    static void onActivityResume(Activity activity) {
    }

    static void onActivityDestroy(Activity activity) {
    }

    static void onSessionStart() {
    }

    static void onSessionPause() {
    }

    static void onSessionStop() {
    }
}
