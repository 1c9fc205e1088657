/*
 * When the attached dialog is cancelled, clears the activity's showingTrackInfo flag so the track
 * info no longer counts as shown.
 */
package app.jaltalia;

import android.content.DialogInterface;

final class AudioCancelListenerB implements DialogInterface.OnCancelListener
{
    final Audio40889 activity;

    AudioCancelListenerB(final Audio40889 a)
    {
        activity = a;
    }

    @Override
    public final void onCancel(final DialogInterface di)
    {
        activity.showingTrackInfo = false;
    }
}
