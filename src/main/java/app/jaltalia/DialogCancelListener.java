/*
 * Clears showingTrackInfo on the Audio40886 when the dialog this listener is attached to is
 * cancelled.
 */
package app.jaltalia;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {

    final Audio40886 activity;

    DialogCancelListener(Audio40886 audio40886) {
        activity = audio40886;
    }

    @Override
	public final void onCancel(DialogInterface dialoginterface) {
        activity.showingTrackInfo = false;
    }
}
