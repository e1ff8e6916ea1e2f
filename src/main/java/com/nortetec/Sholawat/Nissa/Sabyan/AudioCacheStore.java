/*
 * A contract only: every method reaches an entry by the same key string, and setProgressStatus
 * changes progress and status in one call instead of two.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

/**
 * The audio cache's entries, keyed by a track's URI: whether a downloaded copy is available,
 * where it lives, its status and its stored progress. Implemented by {@link AudioCacheMap} and
 * by {@link AudioCacheService}, which delegates to its map.
 */
public interface AudioCacheStore {

    /** Told of every change of an entry's status. */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }

    String getCacheDirectory();

    CacheItem getItem(String key);

    boolean contains(String key);

    boolean isCached(String key);

    void setAvailable(String key, boolean isAvailable);

    void setProgress(String key, int progress);

    CacheItem.CacheState getStatus(String key);

    void setStatus(String key, CacheItem.CacheState status);

    void setProgressStatus(String key, int progress, CacheItem.CacheState status);

    void setFilePath(String key, String filePath);

    String getFilePath(String key);

    String getAlias(String key);

    /**
     * Takes the same key as the other methods; AudioItem.cachedCopy passes a track's filename here
     * to find where its downloaded copy would be.
     */
    String generatePath(String key);

    void setListener(StatusListener listener);
}
