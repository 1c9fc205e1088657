/*
 * Handles results from the cache-saving service, and acts only on the broadcast whose filename
 * matches the save that the owning service started. Every outcome (saved, cancelled or error) is
 * re-announced by the service and clears the saving state. It then starts loading any file that
 * requestCache queued while the save ran. That chained load is what completes a switch from one
 * cache file to another.
 */
package app.jaltalia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("xq55.jaltalia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra("xq55.jaltalia.extra.FILENAME");
            // A filename other than savingFile belongs to another save and is ignored, so the
            // current save's state is left alone.
            if(filename != null && filename.equals(service.savingFile)) {
                service.broadcastSaved(filename);
                service.saving = false;
                service.savingFile = "";
                // The queued load starts only after the save has ended, so the old map is written
                // before the new one is read. startLoad already clears pendingFile when it
                // matches, so the next line only repeats that.
                if(service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.startLoad(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        } else if ("xq55.jaltalia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("xq55.jaltalia.extra.FILENAME");
            if(filename != null && filename.equals(service.savingFile)) {
                service.broadcastCancelled(filename);
                service.saving = false;
                service.savingFile = "";
                // A cancelled save still releases the queued load, so a file switch is not held up
                // by a save that did not finish.
                if(service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.startLoad(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        } else if ("xq55.jaltalia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("xq55.jaltalia.extra.FILENAME");
            if(filename != null && filename.equals(service.savingFile)) {
                service.broadcastError();
                service.saving = false;
                service.savingFile = "";
                // A failed save releases the queued load in the same way as a successful one.
                if(service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.startLoad(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        }
    }
}
