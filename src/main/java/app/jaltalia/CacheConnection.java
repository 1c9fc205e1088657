/*
 * Links an Audio40886 to the audio cache service. On connect it stores the service, marks it bound
 * and passes "Audio40886_cache.dat" to requestCache. On disconnect it clears the bound flag and
 * the activity's cache state. Both paths end by calling getCurrentIndex.
 */
package app.jaltalia;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheConnection implements ServiceConnection {

    final Audio40886 activity;

    CacheConnection(Audio40886 audio40886) {
        activity = audio40886;
    }

    @Override
	public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        activity.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        activity.cacheServiceBound = true;
        activity.audioCacheService.requestCache("Audio40886_cache.dat");
        activity.getCurrentIndex();
    }

    @Override
	public final void onServiceDisconnected(ComponentName componentname) {
        activity.cacheServiceBound = false;
        activity.clearCacheState();
        Audio40886 audio40886 = activity;
        audio40886.getCurrentIndex();
    }
}
