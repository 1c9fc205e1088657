/*
 * Each run flips the activity's current-time view between visible and invisible, using
 * trackInfoPending as the flag, so repeated runs make it blink.
 */
package app.jaltalia;

import android.view.View;

final class AudioBlinkRunnable implements Runnable
{
    final Audio40889 activity;

    AudioBlinkRunnable(final Audio40889 p)
    {
        activity = p;
    }

    @Override
    public final void run()
    {
        // Make sure our view wasn't released
        if (activity.currentTimeView != null) {
            // Toggle the view's visibility
            if (activity.trackInfoPending) {
                activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            // The flag is flipped after the view is set, so the next run picks the opposite state.
            // While the view is null the flag stays unchanged.
            activity.trackInfoPending = !activity.trackInfoPending;
        }
    }
}
