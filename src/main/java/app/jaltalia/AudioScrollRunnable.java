/*
 * Scrolls the given scroll view to the activity's saved trackInfoScrollY, with the horizontal
 * offset fixed at zero.
 */
package app.jaltalia;

import android.widget.ScrollView;

final class AudioScrollRunnable implements Runnable
{
    final Audio40887  activity;
    final ScrollView scrollView;

    AudioScrollRunnable(final Audio40887 a, final ScrollView v)
    {
        activity = a;
        scrollView = v;
    }

    @Override
    public final void run()
    {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
