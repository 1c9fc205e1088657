/*
 * Clicking the dialog button clears the activity's showingTrackInfo flag, so the track info dialog
 * counts as closed.
 */
package app.jaltalia;

import android.content.DialogInterface;

final class DialogOkListener implements DialogInterface.OnClickListener {
	
	final Audio40891 activity;
	
	DialogOkListener(Audio40891 activityRef) {
		this.activity = activityRef;
	}

	public final void onClick(DialogInterface dialog, int which) {
		// dismiss the message dialog
		activity.showingTrackInfo = false;
	}
}
