/*
 * On cancel, if a sync task exists, cancels it with interruption, clears the pending request and
 * the old info, and removes dialog 3.
 */
package app.jaltalia;

import android.content.DialogInterface;

// retrieve cancel requests for progress indicators
final class TaskCancelListener2 implements DialogInterface.OnCancelListener {
	
	final Audio40891 activity;
	
	TaskCancelListener2(Audio40891 activityRef) {
		this.activity = activityRef;
	}

	public final void onCancel(DialogInterface dialog) {
		if (activity.syncTask != null) {
			activity.syncTask.cancel(true);
			activity.clearTrackInfoPending();
			activity.resetTrackInfo();
			activity.removeDialog(3);
		}
	}
}
