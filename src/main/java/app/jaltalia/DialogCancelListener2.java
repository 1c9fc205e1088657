package app.jaltalia;

import android.content.DialogInterface;

final class DialogCancelListener2 implements DialogInterface.OnCancelListener {
	
	final Audio40891 activity;

	DialogCancelListener2(Audio40891 activityRef) {
		this.activity = activityRef;
	}

	/**
	 * Cancelling dialog 2 clears the flag the same way the OK button does.
	 */
	public final void onCancel(DialogInterface dialog) {
		// the track info dialog is no longer shown
		activity.showingTrackInfo = false;
	}
}
