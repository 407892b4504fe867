package com.lanrovo.adham.nabelsi;

/**
 * The calls a bound client makes on the audio cache; AudioCacheService forwards them to its
 * current map.
 */
public interface AudioCacheApi {
    void setProgress(String key, int progressPercent);

    void setStatus(String key, CacheItem.CacheStatus status);

    CacheItem getItem(String key);

    void setPinned(String key, boolean shouldPin);
}
