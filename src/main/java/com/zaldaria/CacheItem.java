package com.zaldaria;

/**
 * One entry of an AudioCacheMap: the state of one URL's download and the file it went to.
 */
public class CacheItem {
    public enum Status { QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    public Status status;
    /** The file's name within the cache directory, or null before a download is placed. */
    public String fileName;
    public int size;
    public boolean downloaded;

    /** An item that no map holds. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
