/*
 * Cancelling the attached dialog stops the activity's trackInfoTask with interruption, clears
 * pending and shown track-info state, and removes dialog 3.
 */
package app.jaltalia;

import android.content.DialogInterface;

final class AudioCancelTaskListenerB implements DialogInterface.OnCancelListener
{
    final Audio40889 activity;

    AudioCancelTaskListenerB(final Audio40889 a)
    {
        activity = a;
    }

    @Override
    public final void onCancel(final DialogInterface di)
    {
        // With no task there is nothing to undo, so the state and dialog 3 are left as they are.
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            activity.clearTrackInfoPending();
            activity.resetTrackInfo();
            activity.removeDialog(3);
        }
    }
}
