/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package app.jaltalia;

import android.widget.Toast;

final class AudioErrorRunnableB implements Runnable
{
    final Audio40889 activity;

    AudioErrorRunnableB(final Audio40889 a)
    {
        activity = a;
    }

    @Override
    public final void run()
    {
        // Remove the progress dialog
        activity.removeDialog(3);
        // Toast.show needs a thread with a Looper, so this runnable must run on the UI thread.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
