/*
 * Cancelling the attached dialog stops the activity's downloadTask with interruption, clears
 * pending and shown track-info state, and removes dialog 3.
 */
package app.jaltalia;

import android.content.DialogInterface;

final class AudioCancelTaskListener implements DialogInterface.OnCancelListener
{
    final Audio40887 activity;

    AudioCancelTaskListener(final Audio40887 a)
    {
        activity = a;
    }

    @Override
    public final void onCancel(final DialogInterface di)
    {
        // With no task there is nothing to undo, so the state and dialog 3 are left as they are.
        if (activity.downloadTask != null) {
            activity.downloadTask.cancel(true);
            activity.clearTrackInfoPending();
            activity.resetTrackInfo();
            activity.removeDialog(3);
        }
    }
}
