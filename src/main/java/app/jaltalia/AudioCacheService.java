/*
 * Runs a service that keeps a map of downloaded audio files keyed by URI, exposes it through its
 * own CacheStore methods, and drives the worker services that download files and save or load the
 * map. Requests arrive as start intents or through the bound interface. Worker results come back
 * to three receivers registered in onCreate, which update the fields here and re-broadcast under
 * the service's own actions. One save and one load are tracked at a time, and switching cache
 * files is chained: save the current map, then load the pending file.
 */
package app.jaltalia;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
    /**
     * The live map. It is replaced when a load completes and set to null in onDestroy, which is
     * why every delegate checks it first.
     */
    CacheStore cache;
    /**
     * File name the current map was loaded from. It is empty until a load succeeds, and it is what
     * onDestroy saves to.
     */
    String currentFile = "";
    /**
     * File queued by requestCache, to be loaded once the running save ends; empty when nothing is
     * waiting.
     */
    String pendingFile = "";
    boolean loading, saving;
    /**
     * Name of the load or save in flight. Receivers ignore results whose filename differs, and
     * startLoad/startSave drop a second request for the same name.
     */
    String loadingFile, savingFile;
    private final Handler handler = new Handler();
    private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
    /**
     * Stored by setListener only; the map's own listener is set separately in onCreate.
     */
    CacheListener listener;
    private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheService$AudioCacheSaverReceiver saverReceiver;

    public AudioCacheService() {
        cache = new AudioCacheMap();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public void onCreate() {
        // A map that is the shared EMPTY instance is replaced, so the listener below goes onto a
        // map of this service's own.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new ServiceObserver(this));
        // Each receiver is registered only once. The null checks stop a repeated onCreate from
        // registering duplicates, and onDestroy nulls the receivers again.
        if(downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("xq55.jaltalia.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("xq55.jaltalia.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("xq55.jaltalia.FileDownloader.broadcast.CANCELLED");
            filter.addAction("xq55.jaltalia.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if(downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("xq55.jaltalia.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("xq55.jaltalia.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("xq55.jaltalia.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if(saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Save state is reset along with registration, so startSave starts with no save in
                // flight.
                saving = false;
                savingFile = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("xq55.jaltalia.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("xq55.jaltalia.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("xq55.jaltalia.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if(loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // On TIRAMISU and later, the receiver is registered as not exported, so only this app's
        // broadcasts reach it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so late worker results no longer reach the fields
        // below.
        if(downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // The current map goes to the saver before it is dropped. startSave needs cache non-null,
        // so this must come before the null assignment. Because savingFile was just cleared, a
        // save for the same file is not skipped.
        startSave(currentFile);
        if(cache != null) {
            cache.setListener((CacheListener)null);
        }
        cache = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    /**
     * Each broadcast method sends an implicit broadcast in the default category, with its
     * arguments as extras under the shared extra keys.
     */
    void broadcastDownloading(String from, String to) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("xq55.jaltalia.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("xq55.jaltalia.extra.FROM_URI", from);
        broadcastIntent.putExtra("xq55.jaltalia.extra.TO_PATH", to);
        sendBroadcast(broadcastIntent);
    }

    void broadcastDownloaded(String from, String to, boolean autoplay) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("xq55.jaltalia.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("xq55.jaltalia.extra.FROM_URI", from);
        broadcastIntent.putExtra("xq55.jaltalia.extra.TO_PATH", to);
        broadcastIntent.putExtra("xq55.jaltalia.extra.AUTOPLAY", autoplay);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Error broadcasts carry the file under the FILE key, while cancel, save and load broadcasts
     * use FILENAME, so receivers must read the matching key.
     */
    void broadcastErrorMessage(String uri, String err) {
        Intent ved = new Intent();
        ved.setAction("xq55.jaltalia.AudioCache.broadcast.ERROR");
        ved.addCategory(Intent.CATEGORY_DEFAULT);
        ved.putExtra("xq55.jaltalia.extra.ERROR_MESSAGE", err);
        ved.putExtra("xq55.jaltalia.extra.FILE", uri);
        sendBroadcast(ved);
    }

    void broadcastErrorFile(String uri) {
        Intent ved = new Intent();
        ved.setAction("xq55.jaltalia.AudioCache.broadcast.ERROR");
        ved.addCategory(Intent.CATEGORY_DEFAULT);
        ved.putExtra("xq55.jaltalia.extra.FILE", uri);
        sendBroadcast(ved);
    }

    void broadcastError() {
        // Generic error: the FILE extra is empty rather than naming a file.
        broadcastErrorFile("");
    }

    void broadcastCancelled(String uri) {
        Intent cancel = new Intent();
        cancel.setAction("xq55.jaltalia.AudioCache.broadcast.CANCELLED");
        cancel.addCategory(Intent.CATEGORY_DEFAULT);
        cancel.putExtra("xq55.jaltalia.extra.FILENAME", uri);
        sendBroadcast(cancel);
    }

    void broadcastDeleted(String uri, String path) {
        Intent del = new Intent();
        del.setAction("xq55.jaltalia.AudioCache.broadcast.DELETED");
        del.addCategory(Intent.CATEGORY_DEFAULT);
        del.putExtra("xq55.jaltalia.extra.FROM_URI", uri);
        del.putExtra("xq55.jaltalia.extra.TO_PATH", path);
        sendBroadcast(del);
    }

    void broadcastStatusChange(String uri, CacheStatus status) {
        Intent ch = new Intent();
        ch.setAction("xq55.jaltalia.AudioCache.broadcast.STATUS_CHANGE");
        ch.addCategory(Intent.CATEGORY_DEFAULT);
        // Status travels as the enum constant's name, which a receiver can turn back with
        // CacheStatus.valueOf.
        ch.putExtra("xq55.jaltalia.extra.STATUS", status.name());
        ch.putExtra("xq55.jaltalia.extra.FILE", uri);
        sendBroadcast(ch);
    }

    void broadcastSaved(String uri) {
        Intent saved = new Intent();
        saved.setAction("xq55.jaltalia.AudioCache.broadcast.SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra("xq55.jaltalia.extra.FILENAME", uri);
        sendBroadcast(saved);
    }

    void broadcastLoaded(String uri) {
        Intent loaded = new Intent();
        loaded.setAction("xq55.jaltalia.AudioCache.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra("xq55.jaltalia.extra.FILENAME", uri);
        sendBroadcast(loaded);
    }

    @Override
    public boolean isTracked(String uri) {
        return (cache != null) ? cache.isTracked(uri) : false;
    }

    private void startSave(final String filename) {
        // Nothing is saved without a name or a map, and a save already running for the same name
        // is not repeated. Example: while a save of a.dat runs, two requestCache calls for other
        // files start no second save; pendingFile just holds the latest request.
        if(filename == null || filename.length() <= 0 || cache == null) return;
        if(filename.equals(savingFile)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map itself travels as a Parcelable extra, so cache must hold an AudioCacheMap or
        // this cast throws.
        intent.putExtra("xq55.jaltalia.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        intent.putExtra("xq55.jaltalia.extra.FILENAME", filename);
        saving = true;
        savingFile = filename;
        startService(intent);
    }

    /**
     * Package-private, so the saver receiver can start the queued load. Like startSave, it drops a
     * duplicate request for the file already loading. It does not check whether a save is running,
     * which is why requestCache queues the file rather than calling it directly.
     */
    void startLoad(final String filename) {
        if(filename == null || filename.length() <= 0 || cache == null) return;
        if(filename.equals(loadingFile)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("xq55.jaltalia.extra.FILENAME", filename);
        loading = true;
        loadingFile = filename;
        startService(intent);
        // A load of the queued file satisfies the queue, so pendingFile is cleared.
        if(filename.equals(pendingFile)) {
            pendingFile = "";
        }
    }

    /**
     * Switches the service to another cache file. With no current file, the file loads at once.
     * Asking for the current file cancels any queued switch. Otherwise the file is queued and the
     * current map is saved. Example: with current a.dat, a request for b.dat sets pendingFile to
     * b.dat and saves a.dat; on SAVED, b.dat loads, and on LOADED, currentFile becomes b.dat.
     */
    public void requestCache(String file)
    {
        if(file == null || file.length() <= 0) return;
        if(currentFile == null || currentFile.length() == 0) {
            startLoad(file);
            return;
        }
        if(file.equals(currentFile)) {
            pendingFile = "";
            return;
        }
        // save the current cache first; the pending one is loaded once saving ends
        pendingFile = file;
        startSave(currentFile);
    }

    /**
     * Returns true when the file is already present or a download was started. Returns false when
     * there is no map or URI, or external storage is not writable.
     */
    public boolean download(final String uri, final boolean overwrite, final boolean autoplay) {
        if(cache == null || uri == null || uri.length() <= 0) return false;
        // An entry marked cached is reused only if its file still exists; a missing file falls
        // through to a fresh download.
        if(!overwrite && cache.isCached(uri)) {
            String path = cache.getPath(uri);
            if(new File(path).exists()) {
                // The status returns to READY, and callers hear ALREADY_IN_CACHE instead of
                // DOWNLOADED, with the same URI, path and autoplay extras.
                cache.setStatus(uri, CacheStatus.READY);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("xq55.jaltalia.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("xq55.jaltalia.extra.FROM_URI", uri);
                broadcastIntent.putExtra("xq55.jaltalia.extra.TO_PATH", path);
                broadcastIntent.putExtra("xq55.jaltalia.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcastIntent);
                return true;
            }
        }
        if(!FileUtils.isExternalStorageWritable()) {
            return false;
        }

        // The entry is QUEUED before the worker starts. The downloader receiver later moves it to
        // DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
        cache.setStatus(uri, CacheStatus.QUEUED);
        File dir = new File(cache.getCacheDirPath());
        dir.mkdirs();
        // The entry's path is set to the temp path, and that same path is sent to the worker as
        // its target.
        String tmpFile = cache.getTempPath(uri);
        cache.setPath(uri, tmpFile);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("xq55.jaltalia.extra.FROM_URI", uri);
        intent.putExtra("xq55.jaltalia.extra.TO_PATH", cache.getPath(uri));
        intent.putExtra("xq55.jaltalia.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("xq55.jaltalia.extra.AUTOPLAY", autoplay);
        // The worker is always told not to overwrite; the overwrite argument only decides whether
        // a cached copy is skipped above.
        intent.putExtra("xq55.jaltalia.extra.OVERWRITE", false);
        ArrayList<String> rejections = new ArrayList<String>();
        rejections.add("text/html");
        intent.putStringArrayListExtra("xq55.jaltalia.extra.UNACCEPTABLE_MIME_TYPES", rejections);
        startService(intent);
        return true;
    }

    /**
     * Only a download in DOWNLOADING state is cancelled, by sending the downloader its cancel
     * action for the URI. Queued and other entries are left as they are.
     */
    public void cancelDownload(final String uri) {
        if(cache == null || uri == null || uri.length() <= 0) return;
        CacheStatus status = cache.getStatus(uri);
        if(status == CacheStatus.QUEUED)
            return;
        if(status == CacheStatus.DOWNLOADING) {
            Intent intent = new Intent("xq55.jaltalia.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
            intent.putExtra("xq55.jaltalia.extra.FROM_URI", uri);
            startService(intent);
        }
    }

    /**
     * Returns false when nothing could be done, and true otherwise, including when the entry has
     * no path. An existing file is deleted on a FileTask that is given a DeleteCallback for the
     * URI and path. A missing file is simply marked not downloaded and READY at once.
     */
    public boolean delete(final String uri) {
        if(uri == null || uri.length() <= 0 || cache == null || !FileUtils.isExternalStorageWritable()) return false;
        if(!cache.isCached(uri)) return false;
        String path = cache.getPath(uri);
        if(path == null || path.length() <= 0) return true;
        File file = new File(path);
        if(file.exists()) {
            new FileTask(new DeleteCallback(this, uri, path)).execute(path);
        } else {
            cache.setDownloaded(uri, false);
            cache.setStatus(uri, CacheStatus.READY);
        }
        return true;
    }

    @Override
    public String getCacheDirPath() {
        return (cache != null) ? cache.getCacheDirPath() : "";
    }

    @Override
    public CacheStatus getStatus(String uri) {
        return (cache != null) ? cache.getStatus(uri) : CacheStatus.NONE;
    }

    @Override
    public boolean isCached(String uri) {
        return (cache != null) ? cache.isCached(uri) : false;
    }

    @Override
    public String getPath(String uri) {
        return (cache != null) ? cache.getPath(uri) : "";
    }

    @Override
    public void setItem(String uri, int bytes, CacheStatus status) {
        if(cache != null) {
            cache.setItem(uri, bytes, status);
        }
    }

    @Override
    public CacheItem getItem(String uri) {
        return (cache != null) ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        if(cache != null) {
            cache.setDownloaded(uri, downloaded);
        }
    }

    @Override
    public void setStatus(String uri, CacheStatus status) {
        if(cache != null) {
            cache.setStatus(uri, status);
        }
    }

    @Override
    public void setProgress(String uri, int bytes) {
        if(cache != null) {
            cache.setProgress(uri, bytes);
        }
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public String getTempPath(String uri) {
        return (cache != null) ? cache.getTempPath(uri) : "";
    }

    @Override
    public String getFileName(String uri) {
        return (cache != null) ? cache.getFileName(uri) : "";
    }

    @Override
    public void setPath(String uri, String path) {
        if(cache != null) {
            cache.setPath(uri, path);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action.equals("xq55.jaltalia.AudioCache.action.START")) {
            // Just a dummy to start the service
        }
        else if(action.equals("xq55.jaltalia.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("xq55.jaltalia.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("xq55.jaltalia.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("xq55.jaltalia.extra.AUTOPLAY", false);
            download(from, overwrite, autoplay);
        }
        else if(action.equals("xq55.jaltalia.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("xq55.jaltalia.extra.FROM_URI");
            delete(from);
        }
        else if(action.equals("xq55.jaltalia.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("xq55.jaltalia.extra.FILENAME");
            if(filename == null || filename.length() == 0)
                filename = "xq55.jaltalia_cache.dat";
            startSave(filename);
        }
        else if(action.equals("xq55.jaltalia.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("xq55.jaltalia.extra.FILENAME");
            if(filename == null || filename.length() == 0)
                filename = "xq55.jaltalia_cache.dat";
            startLoad(filename);
        }
        else if(action.equals("xq55.jaltalia.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action
        }
        // NOT_STICKY: if the system kills the service, it is not restarted until a new start
        // intent arrives.
        return START_NOT_STICKY;
    }
}
