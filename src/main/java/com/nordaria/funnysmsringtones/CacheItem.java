package com.nordaria.funnysmsringtones;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the name of the downloaded file in the map's folder, its status,
 * its download progress and whether the file is downloaded.
 */
public class CacheItem implements Serializable {
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String fileName = "";
    public Status status = Status.READY;
    public int progress;
    public boolean downloaded;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
