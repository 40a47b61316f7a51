package com.garriza.jozz;

/**
 * Keeps the cache records of tracks and tells a listener of each state change.
 */
public interface AudioCacheController {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState newState);
    }
}
