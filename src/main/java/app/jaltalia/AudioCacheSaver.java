/*
 * Runs on the IntentService worker thread, writing the parceled map from the request intent into
 * the private app file with AudioCacheMap.write and broadcasting the outcome to this app only.
 */
package app.jaltalia;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app file FILENAME and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("xq55.jaltalia.extra.FILENAME");
        AudioCacheMap map = (AudioCacheMap)intent.getParcelableExtra("xq55.jaltalia.extra.AUDIO_CACHE");
        String result = "SAVED";
        try {
            // MODE_PRIVATE replaces any earlier file contents, so each save holds the whole map.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
            try {
                map.write(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        // The action ends in SAVED or ERROR, and the echoed file name lets a receiver match the
        // reply to its request.
        Intent done = new Intent("xq55.jaltalia.AudioCacheSaver.broadcast." + result);
        done.setPackage(getPackageName());
        done.putExtra("xq55.jaltalia.extra.FILENAME", filename);
        sendBroadcast(done);
    }
}
