package com.garriza.jozz;

import android.os.Environment;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache records keyed by a track's URI. The files of cached records may take up to size
 * megabytes; past that the files cached longest ago are deleted.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Records in the order their files were cached, oldest first.
     */
    final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    private final long maxBytes;
    DeleteCallback deleteCallback;
    AudioCacheController.StatusListener statusListener;

    public AudioCacheMap(int size, DeleteCallback deleteCallback) {
        this.maxBytes = size * 1024L * 1024L;
        this.deleteCallback = deleteCallback;
    }

    private CacheItem record(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Takes in other's records; where both have one for a key, other's wins.
     */
    synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    void setState(String key, CacheItem.CacheState newState) {
        synchronized (this) {
            record(key).state = newState;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, newState);
        }
    }

    /**
     * A newly cached file counts as the newest, and older files go while the cached files take
     * more than the size allows.
     */
    void setCached(String key, boolean isCached) {
        List<String[]> deleted = new ArrayList<>();
        synchronized (this) {
            CacheItem item = record(key);
            item.cached = isCached;
            if (isCached) {
                items.remove(key);
                items.put(key, item);
                long total = 0;
                for (String cachedKey : items.keySet()) {
                    total += new File(getPath(cachedKey)).length();
                }
                for (Map.Entry<String, CacheItem> entry : new ArrayList<>(items.entrySet())) {
                    if (total <= maxBytes || entry.getKey().equals(key)) {
                        break;
                    }
                    if (entry.getValue().cached) {
                        File file = new File(getPath(entry.getKey()));
                        long length = file.length();
                        boolean success = file.delete();
                        if (success) {
                            total -= length;
                            entry.getValue().cached = false;
                        }
                        deleted.add(new String[]{entry.getKey(), file.getPath(), String.valueOf(success)});
                    }
                }
            }
        }
        for (String[] entry : deleted) {
            if (deleteCallback != null) {
                deleteCallback.onDeleted(entry[0], entry[1], Boolean.parseBoolean(entry[2]));
            }
        }
    }

    synchronized void setProgress(String key, int value) {
        record(key).progress = value;
    }

    void setProgressState(String key, int value, CacheItem.CacheState newState) {
        setProgress(key, value);
        setState(key, newState);
    }

    synchronized boolean hasFile(String key) {
        return getFileName(key).length() > 0;
    }

    /**
     * A file name made from the URI's digest, keeping the URI's extension, for example
     * "3f2a….mp3" for "http://host/song.mp3".
     */
    String makeFileName(String uri) {
        String name = uri.replaceAll("[?#].*$", "");
        int slash = name.lastIndexOf('/');
        int dot = name.lastIndexOf('.');
        String extension = dot > slash && dot < name.length() - 1 ? name.substring(dot) : "";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(uri.getBytes(StandardCharsets.UTF_8));
            return String.format("%040x", new BigInteger(1, digest)) + extension;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized void setFileName(String key, String fileName) {
        record(key).fileName = fileName;
    }

    synchronized String getFileName(String key) {
        String fileName = getItem(key).fileName;
        return fileName != null ? fileName : "";
    }

    /**
     * The path of the key's file, or "" when it has none.
     */
    synchronized String getPath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? getDirectory() + File.separator + fileName : "";
    }

    /**
     * The audio cache folder, in the app's own folder on external storage.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.garriza.jozz/cache/audio").getPath();
    }
}
