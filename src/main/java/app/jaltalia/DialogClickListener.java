/*
 * Any button press on the dialog this listener is attached to clears showingTrackInfo on the
 * Audio40886, whichever button it was.
 */
package app.jaltalia;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {

    final Audio40886 activity;

    DialogClickListener(Audio40886 audio40886) {
        activity = audio40886;
    }

    @Override
	public final void onClick(DialogInterface dialoginterface, int i) {
        activity.showingTrackInfo = false;
    }
}
