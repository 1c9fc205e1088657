/*
 * Keeps per-uri download records (path, status, downloaded flag, byte progress) in a HashMap and
 * moves them in two ways: as a Parcel inside intents, and as a data stream in the private file
 * that AudioCacheSaver writes and AudioCacheLoader reads. Getters return a shared empty item for
 * unknown uris, while every setter goes through entry, so writes add records and reads never do.
 * Only setStatus notifies the listener.
 */
package app.jaltalia;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries by uri. Setters create a missing entry. The listener is neither parceled nor
 * written to file.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Returns the stored item, first adding a fresh CacheItem under the uri if there is none; the
     * setters and both deserializers build the map through it.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public String getCacheDirPath() {
        // getExternalFilesDir returns null when external storage is unavailable; the path is then
        // empty, and getTempPath returns just a slash and the file name.
        File dir = AndromoAcraApplication.getInstance().getExternalFilesDir("audio");
        return (dir != null) ? dir.getPath() : "";
    }

    @Override
    public CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public String getPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public void setItem(String uri, int bytes, CacheStatus status) {
        // Progress is stored before setStatus runs, so a listener notified there already sees the
        // new byte count.
        entry(uri).progress = bytes;
        setStatus(uri, status);
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri gets CacheItem.empty() without being added, so isTracked stays false
        // after a lookup.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        entry(uri).downloaded = downloaded;
    }

    @Override
    public void setStatus(String uri, CacheStatus status) {
        entry(uri).status = status;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setProgress(String uri, int bytes) {
        entry(uri).progress = bytes;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public String getTempPath(String uri) {
        return getCacheDirPath() + "/" + getFileName(uri);
    }

    /**
     * The uri's hash, then its last path segment with unsafe characters replaced.
     */
    @Override
    public String getFileName(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    @Override
    public void setPath(String uri, String path) {
        entry(uri).path = path;
    }

    /**
     * Layout: the entry count, then for each entry the uri, path and status name as modified UTF-8
     * strings, the downloaded flag and the progress int; read must consume exactly this order.
     */
    void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.path);
            // The status is stored by enum name, so renaming a CacheStatus constant makes older
            // files fail to load.
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A zero or negative count reads no records and yields an empty map.
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = map.entry(in.readUTF());
            item.path = in.readUTF();
            item.status = CacheStatus.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Mirrors createFromParcel field for field, with the boolean sent as the int 1 or 0.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeString(e.getKey());
            out.writeString(item.path);
            out.writeString(item.status.name());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.entry(in.readString());
                item.path = in.readString();
                item.status = CacheStatus.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
