package com.nordaria.funnysmsringtones;

/**
 * What a bound caller can ask of the cache: AudioCacheService implements it and its binder hands
 * the service out as this type. Every name is a URI of a ringtone.
 */
public interface AudioCacheListener {
    /**
     * Told of every status change of an entry.
     */
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.Status status);
    }

    boolean isCached(String fileName);

    boolean hasEntry(String fileName);

    CacheItem getItem(String fileName);

    String getFilePath(String fileName);

    void setStatus(String fileName, CacheItem.Status status);

    void setProgress(String fileName, int percent);

    void setDownloaded(String fromUri, boolean flag);

    boolean downloadFile(String fileName);

    boolean deleteCachedFile(String fileName);
}
