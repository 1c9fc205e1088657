/*
 * Each run switches the current-time view of an Audio40886 between visible (0) and invisible (4),
 * using wasStopped to know which state comes next.
 */
package app.jaltalia;

final class BlinkRunnable implements Runnable {

    final Audio40886 activity;

    BlinkRunnable(Audio40886 audio40886) {
        activity = audio40886;
    }

    @Override
	public final void run() {
        boolean c = false;
        if (activity.currentTimeView != null) {
            if (activity.wasStopped)
                activity.currentTimeView.setVisibility(0);
            else
                activity.currentTimeView.setVisibility(4);
            // Flips the flag, so the next run applies the opposite visibility; a null view leaves
            // the flag unchanged.
            activity.wasStopped = !activity.wasStopped ? true : c;
        }
    }
}
