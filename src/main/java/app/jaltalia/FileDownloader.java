/*
 * Runs HTTP downloads on the IntentService worker thread, one queued intent at a time, while
 * onStartCommand intercepts CANCEL intents on the main thread. The two sides share callbacks,
 * keyed by source URI. onHandleIntent registers a DownloadCallback before connecting and removes
 * it in finally, and a cancel finds it there and sets its finished field. The copy loop writes 8
 * KB chunks, feeds the byte counts to the callback and stops once reportProgress returns true.
 * Every outcome goes out as an app-only broadcast built by result.
 */
package app.jaltalia;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. The data goes to TO_PATH + ".part" and is renamed to TO_PATH
 * only when complete. CANCEL is acted on as it arrives, not queued behind the download it stops.
 */
public class FileDownloader extends IntentService {
    /**
     * Concurrent because the worker thread writes it while the main thread reads it in
     * onStartCommand.
     */
    private final Map<String, DownloadCallback> callbacks = new ConcurrentHashMap<String, DownloadCallback>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the exact CANCEL action is acted on; a URI with no running download is ignored.
        if ("xq55.jaltalia.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            DownloadCallback cb = callbacks.get(intent.getStringExtra("xq55.jaltalia.extra.FROM_URI"));
            if (cb != null) {
                cb.finished = true;
            }
        }
        // A CANCEL is queued too, and ignored there, so the service stops after the last intent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only intents without an action are downloads.
        if (intent.getAction() != null) return;
        String from = intent.getStringExtra("xq55.jaltalia.extra.FROM_URI");
        String to = intent.getStringExtra("xq55.jaltalia.extra.TO_PATH");
        ArrayList<String> refused = intent.getStringArrayListExtra("xq55.jaltalia.extra.UNACCEPTABLE_MIME_TYPES");
        DownloadCallback cb = new DownloadCallback(this, to);
        callbacks.put(from, cb);
        // Sent before connecting, so receivers hear of the download even when the connection then
        // fails.
        sendBroadcast(result("DOWNLOADING", from).putExtra("xq55.jaltalia.extra.TO_PATH", to));
        // The partial file sits beside the target, e.g. /x/song.mp3.part for /x/song.mp3.
        File part = new File(to + ".part");
        try {
            HttpURLConnection conn = (HttpURLConnection)new URL(from).openConnection();
            try {
                // Must come before getContentType, which connects; request properties cannot be
                // set once connected.
                conn.setRequestProperty("Accept", intent.getStringExtra("xq55.jaltalia.extra.ACCEPT_HEADER"));
                String type = conn.getContentType();
                // Only the media type is compared, lowercased: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg". A missing type or a null list skips the check.
                if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                    sendBroadcast(result("ERROR", from).putExtra("xq55.jaltalia.extra.ERROR_MESSAGE", "Unacceptable content type " + type));
                    // Both finally blocks still run, so the connection is closed and the callback
                    // removed; no part file exists yet.
                    return;
                }
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(part);
                boolean cancelled = false;
                try {
                    byte[] buf = new byte[8192];
                    long total = 0;
                    int n;
                    // cancelled is tested before each read, so a cancel seen after one chunk stops
                    // the loop without reading more.
                    while (!cancelled && (n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        total += n;
                        cb.addBytes(n);
                        cancelled = cb.reportProgress(total);
                    }
                } finally {
                    // Closed even when a read or write throws, and before the part file is deleted
                    // or renamed.
                    out.close();
                }
                if (cancelled) {
                    part.delete();
                    sendBroadcast(result("CANCELLED", from));
                } else if (part.renameTo(new File(to))) {
                    cb.finished = true;
                    sendBroadcast(result("DOWNLOADED", from).putExtra("xq55.jaltalia.extra.TO_PATH", to)
                            .putExtra("xq55.jaltalia.extra.AUTOPLAY", intent.getBooleanExtra("xq55.jaltalia.extra.AUTOPLAY", false)));
                } else {
                    // Turned into an IOException so the catch below deletes the part file and
                    // broadcasts ERROR.
                    throw new IOException("Cannot rename " + part + " to " + to);
                }
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            part.delete();
            sendBroadcast(result("ERROR", from).putExtra("xq55.jaltalia.extra.ERROR_MESSAGE", e.toString()));
        } finally {
            // The entry is always removed, so a later CANCEL for this URI finds nothing.
            callbacks.remove(from);
        }
    }

    private Intent result(String what, String from) {
        // For what "ERROR" the action is xq55.jaltalia.FileDownloader.broadcast.ERROR.
        Intent result = new Intent("xq55.jaltalia.FileDownloader.broadcast." + what);
        // Limits delivery to receivers in this app's package.
        result.setPackage(getPackageName());
        result.putExtra("xq55.jaltalia.extra.FROM_URI", from);
        return result;
    }

    /**
     * Nothing shows download progress, so it is not kept.
     */
    void saveProgress(String path, long totalBytesDone, long bytesDone) {
    }
}
