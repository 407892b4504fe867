package com.lanrovo.adham.nabelsi;

/**
 * Told by AudioCacheMap whenever the status of an entry changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
