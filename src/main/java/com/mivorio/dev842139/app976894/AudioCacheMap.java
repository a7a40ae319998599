package com.mivorio.dev842139.app976894;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps track of cached audio files by uri. When the kept files grow past the cache size (in MiB),
 * the least recently used ones are deleted and reported through the delete listener. It is saved
 * and loaded as a whole (serialised), without its listeners.
 */
public class AudioCacheMap implements Serializable {

    private static final long serialVersionUID = 1L;

    public interface FileDeleteListener {
        void onFileDeleted(String uri, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public transient PendingCacheTask.StatusListener statusListener;
    public transient FileDeleteListener deleteListener;

    // maximum size of the kept files, in MiB
    private final int size;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int size, FileDeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * Items of the other map replace those under the same uri in this one.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    public synchronized boolean isTracked(String uri) {
        return uri != null && items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.pinned;
    }

    /**
     * The path of the file kept for the uri. A key that is not tracked is taken as a file name in
     * the cache directory.
     */
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        String name = item != null ? item.fileName : uri;
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(getDirectory(), name).getPath();
    }

    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    public synchronized void setSize(String uri, int size) {
        getOrAdd(uri).size = size;
    }

    public synchronized void setSizeAndStatus(String uri, int size, CacheItem.CacheState status) {
        getOrAdd(uri).size = size;
        setStatus(uri, status);
    }

    public synchronized void setStatus(String uri, CacheItem.CacheState status) {
        CacheItem item = getOrAdd(uri);
        if (status == CacheItem.CacheState.PLAYING) {
            item.lastUsed = System.currentTimeMillis();
        }
        if (item.state != status) {
            item.state = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    public synchronized void setCached(String uri, boolean cached) {
        CacheItem item = getOrAdd(uri);
        item.pinned = cached;
        if (cached) {
            item.lastUsed = System.currentTimeMillis();
            evict(uri);
        }
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    public String getDirectory() {
        return new File(MivorioApplication.getAppContext().getCacheDir(), "audio").getPath();
    }

    /**
     * A name made from the uri's last path segment, with a number added while another item
     * already uses it.
     */
    public synchronized String createFileName(String uri) {
        String name = uri;
        int end = name.indexOf('?');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            name = "audio";
        }
        String base = name;
        String extension = "";
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            base = name.substring(0, dot);
            extension = name.substring(dot);
        }
        for (int i = 1; isNameUsed(name, uri); i++) {
            name = base + "_" + i + extension;
        }
        return name;
    }

    public synchronized void setFileName(String uri, String name) {
        getOrAdd(uri).fileName = name;
    }

    private boolean isNameUsed(String name, String uri) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && name.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    private CacheItem getOrAdd(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Deletes the least recently used files, other than the one for keepUri, while the kept files
     * are larger than the cache size.
     */
    private void evict(String keepUri) {
        long limit = size * 1024L * 1024L;
        long total = 0;
        List<String> kept = new ArrayList<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().pinned) {
                total += new File(getPath(entry.getKey())).length();
                kept.add(entry.getKey());
            }
        }
        while (total > limit) {
            String oldest = null;
            for (String uri : kept) {
                if (!uri.equals(keepUri)
                        && (oldest == null || items.get(uri).lastUsed < items.get(oldest).lastUsed)) {
                    oldest = uri;
                }
            }
            if (oldest == null) {
                break;
            }
            kept.remove(oldest);
            File file = new File(getPath(oldest));
            total -= file.length();
            boolean success = !file.exists() || file.delete();
            CacheItem item = items.get(oldest);
            item.pinned = false;
            if (deleteListener != null) {
                deleteListener.onFileDeleted(oldest, file.getPath(), success);
            }
            setStatus(oldest, CacheItem.CacheState.READY);
        }
    }

    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}
