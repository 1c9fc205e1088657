/*
 * Scrolls the given view to x 0 and to the vertical offset saved in the activity's
 * trackInfoScrollY.
 */
package app.jaltalia;

import android.widget.ScrollView;

final class ScrollRunnable2 implements Runnable {
	
	final Audio40891 activity;
	final ScrollView scrollView;
	
	ScrollRunnable2(Audio40891 activityRef, ScrollView scrollViewRef) {
		this.activity = activityRef;
		this.scrollView = scrollViewRef;
	}

	public final void run() {
		// restore the track info scroll position
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
