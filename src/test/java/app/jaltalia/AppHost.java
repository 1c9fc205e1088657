/*
 * Sets up the Robolectric application so the app's services behave as they would on a device. It
 * binds AudioService and AudioCacheService to single instances kept in a map, and run() alternates
 * looper idling with delivery of queued startService intents to those same instances. Tests create
 * one before starting activities and call run() after each action, so bound calls and started
 * commands reach the same service object.
 */
package app.jaltalia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does what Android does for the app under Robolectric: binds the app's bound services, delivers
 * started-service intents to one instance per service, and runs the main looper while background
 * work finishes. MediaPlayer gets media info for any source.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * One created controller per service class, shared by binding and by started-command delivery,
     * so both reach the same instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    /**
     * Counts delivered start commands, so each command gets the next id: 1, 2, 3 and so on.
     */
    private int startId;

    AppHost() {
        // Reports external storage as mounted to the app under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source gets a 2000 ms duration, which the time labels show as "0:02"; a test
        // may replace this provider after construction.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Binding by component name returns the binder that onBind gave for this start intent,
        // from the same instance service() returns.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent("xq55.jaltalia.audio.action.START", null, app, AudioService.class)));
        // AudioCacheService is bound only for an intent matching this action and component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("xq55.jaltalia.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // The unchecked cast holds because each controller is built from the class used as its
        // key.
        return (T) controller(type).get();
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            // create() runs the service's onCreate once, on first request.
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return controller;
    }

    /** Delivers started services and idles until nothing has happened for a while. */
    void run() {
        int quiet = 0;
        // Stops after 8 consecutive rounds without a started service, each followed by a 50 ms
        // sleep, so at least 400 ms pass with nothing delivered; background threads get that time
        // to post results to the looper.
        while (quiet < 8) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                try {
                    // The target service is taken from the intent's component; a class that cannot
                    // be found fails the test rather than being skipped.
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    // Flags are 0 and the start id is pre-incremented, so the first command gets
                    // 1.
                    controller(type).withIntent(intent).startCommand(0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                // A delivered intent may post further work, so the quiet count starts over.
                quiet = 0;
            } else {
                quiet++;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that the interrupted sleep cleared.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Routes requests for the stand-in server (localhost:8089, as the shipped arrays name it) to
     * the given in-test server; returns the selector to put back afterwards.
     */
    static ProxySelector routeStandIn(HttpServer server) {
        // Saves the current default so the caller can put it back, as the tests do in tearDown.
        ProxySelector previous = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only port 8089 goes through the given server as an HTTP proxy. The request keeps
                // its original URL, so the server still sees paths such as /files/night_tone.mp3,
                // and every other port connects directly.
                return Collections.singletonList(uri.getPort() == 8089 ? new Proxy(Proxy.Type.HTTP, server.getAddress()) : Proxy.NO_PROXY);
            }

            // Failed connections are ignored here; the request that failed reports the error
            // itself.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return previous;
    }
}
