/*
 * Declares the calls a bound client can make on the audio download cache. These set an item's
 * size, status and persistence, start, cancel or delete a download, look up an item's state, path
 * and file name, and choose or merge the saved cache file. StatusListener receives a key with its
 * new status.
 */
package com.zaldaria;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers a bound client. Keys are the URLs of the downloads.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setItemSize(String key, int size);

    void setItemSizeAndStatus(String key, int size, CacheItem.Status status);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemPersistent(String key, boolean isPersistent);

    boolean downloadFile(String from);

    boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String from);

    boolean deleteCachedFile(String from);

    CacheItem getCacheItem(String from);

    boolean hasItem(String from);

    boolean isDownloaded(String from);

    String getItemPath(String from);

    String getItemFileName(String from);

    String getCacheDirectory();

    void setCurrentFilename(String filename);

    void loadAndMerge(String filename);
}
