package com.garriza.jozz;

/**
 * The cache record of one track: its file in the cache folder, whether that file is complete,
 * its state and the saved play progress.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    boolean cached;
    String fileName = "";
    CacheState state = CacheState.NONE;
    int progress;

    static CacheItem empty() {
        return EMPTY;
    }
}
