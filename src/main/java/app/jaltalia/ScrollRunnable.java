/*
 * Scrolls the view to x 0 and to the activity's trackInfoScrollY, which is read when the runnable
 * runs rather than when it is created.
 */
package app.jaltalia;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable {

    final ScrollView scrollView;
    final Audio40886 activity;

    ScrollRunnable(Audio40886 audio40886, ScrollView scrollview) {
        activity = audio40886;
        scrollView = scrollview;
    }

    @Override
	public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
