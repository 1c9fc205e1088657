/*
 * Receives the results of SetRingtoneService, which Audio40886 starts from setAsRingtone. Both the
 * success and the error actions are matched, but neither changes anything on screen.
 */
package app.jaltalia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio40886$SetRingtoneReceiver extends BroadcastReceiver {

    final Audio40886 activity;

    public Audio40886$SetRingtoneReceiver(Audio40886 audio) {
        activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("xq55.jaltalia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // Nothing to do once the ringtone has been set
        } else if ("xq55.jaltalia.SetRingtoneService.ERROR".equals(action)) {
            // Errors are not reported here
        }
    }
}
