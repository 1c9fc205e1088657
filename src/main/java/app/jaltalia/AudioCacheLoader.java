/*
 * Runs on the IntentService worker thread, reading the private app file named by the FILENAME
 * extra through AudioCacheMap.read and always answering with a LOADED broadcast that carries that
 * file name and a map. It pairs with AudioCacheSaver, which writes the same binary layout.
 */
package app.jaltalia;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;

/**
 * Reads the app file FILENAME and answers LOADED with its map. A missing or unreadable file loads
 * as an empty map, so the first save of a new cache file still happens.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("xq55.jaltalia.extra.FILENAME");
        AudioCacheMap map;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
            try {
                map = AudioCacheMap.read(in);
            } finally {
                // Closes the stream even when read throws, before the catch below substitutes an
                // empty map.
                in.close();
            }
        } catch (Exception e) {
            // Catching Exception rather than IOException also covers a stored status name that
            // CacheStatus.valueOf rejects.
            map = new AudioCacheMap();
        }
        Intent done = new Intent("xq55.jaltalia.AudioCacheLoader.broadcast.LOADED");
        done.setPackage(getPackageName());
        done.putExtra("xq55.jaltalia.extra.FILENAME", filename);
        done.putExtra("xq55.jaltalia.extra.AUDIO_CACHE", map);
        sendBroadcast(done);
    }
}
