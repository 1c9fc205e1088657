/*
 * When its dialog is cancelled, it cancels the track-info task with interruption allowed, then
 * clears the pending state and fields and removes dialog 3. With no task, nothing is done and
 * dialog 3 stays.
 */
package app.jaltalia;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener {

    final Audio40886 activity;

    TaskCancelListener(Audio40886 audio40886) {
        activity = audio40886;
    }

    @Override
	public final void onCancel(DialogInterface dialoginterface) {
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            activity.clearTrackInfoPending();
            activity.resetTrackInfo();
            activity.removeDialog(3);
        }
    }
}
