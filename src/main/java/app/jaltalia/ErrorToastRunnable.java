/*
 * Removes dialog 3, then shows a long toast saying the track info could not be retrieved.
 */
package app.jaltalia;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {

	final Audio40891 activity;

	ErrorToastRunnable(Audio40891 activityRef) {
		this.activity = activityRef;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
		    Toast.LENGTH_LONG).show();
	}
}
