/*
 * Each run flips the current-time view between visible and invisible using the activity's
 * blinkVisible flag, and does nothing while that view is null.
 */
package app.jaltalia;

import android.view.View;

final class BlinkRunnable2 implements Runnable {
	
	final Audio40891 activity;

	BlinkRunnable2(Audio40891 activityRef) {
		this.activity = activityRef;
	}

	@Override
	public final void run() {
		// toggle the visibility of the current track time field
		if (activity.currentTimeView != null) {
			if (activity.blinkVisible) {
				activity.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				activity.currentTimeView.setVisibility(View.INVISIBLE);
			}

			// The flag is flipped after it is applied, so it always holds the state the next run
			// will set.
			activity.blinkVisible = !activity.blinkVisible;
		}
	}
}
