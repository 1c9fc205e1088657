package app.jaltalia;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheServiceConnection implements ServiceConnection
{
    final Audio40889 activity;

    AudioCacheServiceConnection(final Audio40889 m)
    {
        activity = m;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service)
    {
        // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
        final ServiceBinder binder = (ServiceBinder) service;
        activity.cacheService = (AudioCacheService) binder.getService();
        // Binding the cache service sets audioServiceActive, not serviceBound.
        activity.audioServiceActive = true;

        // Set the default filename
        activity.cacheService.requestCache("Audio40889_cache.dat");

        activity.getCurrentIndex();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name)
    {
        // Indicate we have unbound from AudioCacheService
        activity.audioServiceActive = false;

        activity.clearCacheState();
        activity.getCurrentIndex();
    }
}
