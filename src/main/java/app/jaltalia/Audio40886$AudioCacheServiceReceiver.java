/*
 * Broadcast receiver for cache service events. It takes no action on any intent it receives.
 */
package app.jaltalia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio40886$AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio40886 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache broadcasts are currently ignored
    }
}
