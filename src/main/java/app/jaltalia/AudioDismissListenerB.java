/*
 * A dialog click handler that only clears showingTrackInfo. It does not dismiss or remove the
 * dialog itself.
 */
package app.jaltalia;

import android.content.DialogInterface;

final class AudioDismissListenerB implements DialogInterface.OnClickListener
{
    final Audio40889 activity;

    AudioDismissListenerB(final Audio40889 a)
    {
        activity = a;
    }

    @Override
    public final void onClick(final DialogInterface di, final int i)
    {
        activity.showingTrackInfo = false;
    }
}
