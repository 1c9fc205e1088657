/*
 * Links an Audio40887 to the audio cache service. Connecting stores the service, marks it bound
 * and passes "Audio40887_cache.dat" to requestCache, a name separate from the Audio40886 one.
 * Disconnecting clears the bound flag and the activity's cache state. Both paths then call
 * getCurrentIndex.
 */
package app.jaltalia;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class SecondCacheConnection implements ServiceConnection {

    final Audio40887 activity;

    SecondCacheConnection(Audio40887 audio40886) {
        activity = audio40886;
    }

    @Override
	public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        activity.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        activity.cacheServiceBound = true;
        activity.audioCacheService.requestCache("Audio40887_cache.dat");
        activity.getCurrentIndex();
    }

    @Override
	public final void onServiceDisconnected(ComponentName componentname) {
        activity.cacheServiceBound = false;
        activity.clearCacheState();
        Audio40887 audio40886 = activity;
        activity.getCurrentIndex();
    }
}
