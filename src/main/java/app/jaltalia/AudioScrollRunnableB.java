/*
 * Scrolls the given scroll view to the activity's saved trackInfoScrollY, with the horizontal
 * offset fixed at zero.
 */
package app.jaltalia;

import android.widget.ScrollView;

final class AudioScrollRunnableB implements Runnable
{
    final Audio40889 activity;
    final ScrollView   scrollView;

    AudioScrollRunnableB(final Audio40889 a, final ScrollView v)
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
