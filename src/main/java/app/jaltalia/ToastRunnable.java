/*
 * Removes dialog 3 and shows the unable_to_get_track_info message on the Audio40886 as a long
 * toast.
 */
package app.jaltalia;

import android.widget.Toast;

final class ToastRunnable implements Runnable {

    final Audio40886 activity;

    ToastRunnable(Audio40886 audio40886) {
        activity = audio40886;
    }

    @Override
	public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
