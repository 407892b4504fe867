package com.lanrovo.adham.nabelsi;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: a CacheItem per source URI. Entries are read and changed under the map's lock,
 * so a helper service can read or write it on its worker thread while the main thread changes it.
 * Listeners are called outside the lock.
 */
public class AudioCacheMap {
    /**
     * Told the outcome of deleting the file of an entry that was unpinned.
     */
    public interface DeleteResultCallback {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /** A map with no entries and no callbacks; AudioCacheService never changes it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new HashMap<>();

    volatile StatusListener statusListener;

    volatile DeleteResultCallback deleteCallback;

    public AudioCacheMap(DeleteResultCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.path = item.path;
        copy.status = item.status;
        copy.progress = item.progress;
        copy.pinned = item.pinned;
        return copy;
    }

    /** The entry for key, created when missing; callers hold the lock. */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * A copy of the entry, or CacheItem.empty() for an unknown key.
     */
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? copy(item) : CacheItem.empty();
    }

    /** True when the map has an entry for key. */
    public synchronized boolean isAvailable(String key) {
        return items.containsKey(key);
    }

    /** True when the entry is pinned, that is a finished download that is kept. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.pinned;
    }

    /** The entry's path, or "" for an unknown key. */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.path : "";
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    /**
     * Tells statusListener only when the status actually changes.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = (item.status != status);
            item.status = status;
        }
        StatusListener listener = statusListener;
        if (changed && (listener != null))
            listener.onStatusChanged(key, status);
    }

    public synchronized void setProgress(String key, int progressPercent) {
        obtain(key).progress = progressPercent;
    }

    /**
     * Unpinning a pinned entry whose file exists deletes that file with a FileDeleteTask, which
     * must therefore be started on the main thread; the outcome goes to deleteCallback.
     */
    public void setPinned(String key, boolean pinned) {
        String deletePath = null;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item.pinned && !pinned && (item.path.length() > 0) && new File(item.path).exists())
                deletePath = item.path;
            item.pinned = pinned;
        }
        if (deletePath != null) {
            String path = deletePath;
            new FileDeleteTask((deleted) -> {
                DeleteResultCallback callback = deleteCallback;
                if (callback != null)
                    callback.onDeleteResult(key, path, deleted);
            }).execute(path);
        }
    }

    /**
     * Copies in the entries of other that this map lacks, and takes other's entry where it is
     * pinned and this map's is not.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                otherItems.put(entry.getKey(), copy(entry.getValue()));
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                if ((item == null) || (entry.getValue().pinned && !item.pinned))
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** The folder that holds the cached audio files. */
    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.lanrovo.adham.nabelsi/audio";
    }

    /**
     * A new path in getDirectory() at each call, ending in the extension of the key's last path
     * segment; the file itself is not created.
     */
    public String generatePath(String key) {
        String extension = "";
        String segment = Uri.parse(key).getLastPathSegment();
        if (segment != null) {
            int dot = segment.lastIndexOf('.');
            if (dot >= 0)
                extension = segment.substring(dot);
        }
        return getDirectory() + "/" + UUID.randomUUID() + extension;
    }

    /**
     * Writes the app's private file filename: the entry count, then per entry its key, path,
     * status name and pinned flag.
     */
    synchronized void write(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.pinned);
            }
        }
    }

    /**
     * Reads what write wrote to the app's private file filename into a new map without
     * callbacks; FileNotFoundException when the file is missing.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(filename)))) {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                map.items.put(key, item);
            }
        }
        return map;
    }
}
