package com.mivorio.dev413647.app1067517;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: a CacheItem for each episode uri, in the order they were added. AudioCacheSaver
 * writes it whole with Java serialization and AudioCacheLoader reads it back. When an entry beyond
 * maxSize is added, the oldest entry is dropped and its file deleted, reported to the listener.
 * Its methods are synchronized: the screens' tasks and the saver use it off the main thread.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    public interface CacheMapListener {
        void onDeleteResult(String uri, String file, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Told of every state change. */
    transient CacheSource.CacheStatusCallback statusCallback;
    /** Told whether the file of a dropped entry was deleted. */
    transient CacheMapListener listener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, CacheMapListener listener) {
        this.maxSize = maxSize;
        this.listener = listener;
    }

    /** The entry for uri, added when missing. */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
            if (items.size() > maxSize)
                dropOldest();
        }
        return item;
    }

    private void dropOldest() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        final Map.Entry<String, CacheItem> oldest = iterator.next();
        iterator.remove();
        final String path = oldest.getValue().fileName;
        if (path.length() > 0 && new File(path).exists()) {
            new CacheFileDeleter(new CacheFileDeleter.CacheFileDeleterCallback() {
                @Override
                public void onDeleted(boolean deleted) {
                    CacheMapListener l = listener;
                    if (l != null)
                        l.onDeleteResult(oldest.getKey(), path, deleted);
                }
            }).execute(path);
        }
    }

    private void reportState(String uri, CacheItem.CacheState state) {
        CacheSource.CacheStatusCallback callback = statusCallback;
        if (callback != null)
            callback.onStatusChanged(uri, state);
    }

    public void setState(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            entry(uri).state = state;
        }
        reportState(uri, state);
    }

    public void setProgressState(String uri, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = entry(uri);
            item.progress = progress;
            item.state = state;
        }
        reportState(uri, state);
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** True when the map holds an entry for uri. */
    public synchronized boolean isCached(String uri) {
        return items.containsKey(uri);
    }

    /** True when the entry for uri holds its completely downloaded file. */
    public synchronized boolean hasEntry(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    /**
     * The path of uri's downloaded file, "" when there is none. The screens also pass an entry's own path
     * (CacheItem.fileName), which names that same file.
     */
    public synchronized String getTargetPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : getFileUri(uri).length() > 0 ? uri : "";
    }

    public synchronized void setPath(String uri, String path) {
        entry(uri).fileName = path;
    }

    /** Sets whether uri's file is completely downloaded. */
    public synchronized void setFlag(String uri, boolean downloaded) {
        entry(uri).downloaded = downloaded;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized int getProgress(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.progress : -1;
    }

    public synchronized void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    /** The uri whose downloaded file is at localUri, "" when none. */
    public synchronized String getFileUri(String localUri) {
        for (Map.Entry<String, CacheItem> e : items.entrySet())
            if (e.getValue().fileName.equals(localUri))
                return e.getKey();
        return "";
    }

    /** Folder of the downloaded files: the shared Podcasts folder. */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
    }

    /** A path in getDirectory() named after uri that neither a file nor another entry holds yet. */
    public String newTargetPath(String uri) {
        String name = URLUtil.guessFileName(uri, null, null);
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists() || getFileUri(file.getAbsolutePath()).length() > 0; i++)
            file = new File(getDirectory(), i + "_" + name);
        return file.getAbsolutePath();
    }

    /** Takes in the entries of other; where both hold a uri, other's entry wins. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }
}
