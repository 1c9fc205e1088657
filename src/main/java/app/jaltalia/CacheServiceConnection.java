/*
 * On connect, stores the bound cache service in the activity, marks it bound, asks it to load the
 * stored metadata file and recomputes the current index. On disconnect, clears the bound flag and
 * the activity's cache state, then recomputes the index.
 */
package app.jaltalia;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
	
	final Audio40891 activity;
	
	CacheServiceConnection(Audio40891 activityRef) {
		this.activity = activityRef;
	}

	@Override
	public final void onServiceConnected(ComponentName name,
		IBinder service) {
		ServiceBinder binder = (ServiceBinder)service;
		// get service
		activity.cacheService = (AudioCacheService)binder.getService();
		// bound to service
		activity.cacheServiceBound = true;
		// request stored metadata
		activity.cacheService.requestCache("Audio40891_cache.dat");
		activity.getCurrentIndex();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// service no longer bound
		activity.cacheServiceBound = false;
		activity.clearCacheState();
		activity.getCurrentIndex();
	}

}
