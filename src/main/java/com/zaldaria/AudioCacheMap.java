/*
 * Keeps per-URL download state in an access-ordered LinkedHashMap bounded by maxSize. Lookups
 * through get and writes through itemFor move an entry to the recent end, and a put past the bound
 * evicts the oldest. Evicting a downloaded item that has a file name starts a FileDeleteTask on
 * its file in getDirectory, and the result reaches deleteCallback on the main thread. Status
 * changes go through setSizeAndStatus, which tells statusListener outside the lock. write stores
 * the items as a JSON array in iteration order and read puts them back in that order, so recency
 * survives a save and load.
 */
package com.zaldaria;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items keyed by URL, least recently used first. An item is made on first use. Past
 * the bound given to the constructor the least recently used item is dropped, and its file is
 * deleted and reported through deleteCallback. Every status change goes to statusListener.
 */
public class AudioCacheMap {
    public interface FileDeleteCallback {
        void onFileDeleteResult(String key, String path, boolean deleted);
    }

    /** Holds nothing: every item put into it is dropped at once. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so they can be set from any thread; each use copies the field into a local first,
     * so a value cleared between check and call is not used.
     */
    public volatile FileDeleteCallback deleteCallback;
    public volatile AudioCacheApi.StatusListener statusListener;

    private final int maxSize;
    /**
     * The third argument true selects access order: every get or put moves the key to the end, so
     * the eldest entry is the least recently used. containsKey and iteration leave the order
     * unchanged.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // put calls this after inserting, always under the map's lock, because every put is in
            // a synchronized method or on a map not yet shared. With maxSize 3, putting a fourth
            // key gives size 4, and the eldest is removed.
            if (size() <= maxSize) {
                return false;
            }
            CacheItem item = eldest.getValue();
            // Only a finished download has a file to remove; any other item is dropped without
            // touching storage.
            if (item.downloaded && item.fileName != null) {
                // Key and path are captured now because the entry is already gone when the
                // deletion reports back.
                final String key = eldest.getKey();
                final String path = new File(getDirectory(), item.fileName).getPath();
                new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                    @Override
                    public void onDeleteResult(boolean deleted) {
                        FileDeleteCallback callback = deleteCallback;
                        if (callback != null) {
                            callback.onFileDeleteResult(key, path, deleted);
                        }
                    }
                }).execute(path);
            }
            return true;
        }
    };

    public AudioCacheMap(int maxSize, FileDeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Callers must hold the map's lock. A missing item is created with status READY, size 0 and no
     * file, and its put may evict the eldest item. On EMPTY the new item is evicted by its own
     * put, so the returned object is held by no map.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.status = CacheItem.Status.READY;
            items.put(key, item);
        }
        return item;
    }

    /**
     * Unlike the getters, containsKey does not move the key to the recent end.
     */
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * A missing key yields a fresh item that no map holds instead of null, so callers can read
     * fields without a check; changing it changes nothing here.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * null means the map has no item for the key, which no Status value stands for.
     */
    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : null;
    }

    public void setStatus(String key, CacheItem.Status status) {
        setSizeAndStatus(key, -1, status);
    }

    /** A negative size leaves the size as it is. */
    public void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        // The item changes under the lock, but the listener runs after leaving it, so it may call
        // back into this map. It is told only when the status actually differs: setting
        // DOWNLOADING twice notifies once.
        boolean changed;
        synchronized (this) {
            CacheItem item = itemFor(key);
            if (size >= 0) {
                item.size = size;
            }
            changed = item.status != status;
            item.status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setSize(String key, int size) {
        itemFor(key).size = size;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        itemFor(key).downloaded = downloaded;
    }

    /**
     * Gives an empty string instead of null both for a missing item and for an item without a
     * file; getPath tests the length.
     */
    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    public synchronized void setFileName(String key, String fileName) {
        itemFor(key).fileName = fileName;
    }

    /** The full path of the key's file, or "" while it has none. */
    public String getPath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /** Where the downloads go. */
    public String getDirectory() {
        // The AudioCache folder under the shared external Music directory. It is not created here,
        // and every file name in the map resolves against it.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
    }

    /**
     * A file name for the key's download, from the URL's last path segment: one that neither a
     * file in the directory nor another item has.
     */
    public synchronized String createFileName(String key) {
        // A key ending in /a/song.mp3 gives song.mp3; a URL with no path segment falls back to
        // audio.
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        String fileName = name;
        // Numbered prefixes are tried from 1 upward: if song.mp3 is taken, then 1_song.mp3, then
        // 2_song.mp3, until isTaken returns false.
        for (int n = 1; isTaken(key, fileName); n++) {
            fileName = n + "_" + name;
        }
        return fileName;
    }

    /**
     * A name is taken if a file of that name already exists in the directory or another key's item
     * uses it. The key's own item is skipped, so a key gets its recorded name back when that file
     * is not on disk.
     */
    private boolean isTaken(String key, String fileName) {
        if (new File(getDirectory(), fileName).exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && fileName.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    /** Adds the items that the other map holds and this one lacks. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> others;
        synchronized (other) {
            // The other map is copied under its own lock, which is released before this map's lock
            // is taken, so the two locks are never held together. The entries are the same
            // CacheItem objects, so both maps then share them.
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                // Keys already here win. Each new key lands at the recent end and may evict this
                // map's eldest item, deleting its file as above.
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** Writes the items to the app's private file of that name, least recently used first. */
    public synchronized void write(Context context, String filename) throws IOException {
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // put with a null fileName leaves the key out of the object, and read's optString
                // default restores null. status must not be null here; itemFor and read always set
                // it.
                array.put(new JSONObject().put("key", entry.getKey()).put("status", item.status.name())
                        .put("fileName", item.fileName).put("size", item.size).put("downloaded", item.downloaded));
            }
            out.write(array.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            // JSON failures are rethrown as IOException, so callers handle one exception type.
            throw new IOException(e);
        }
    }

    /** Reads what write wrote. A missing file throws FileNotFoundException. */
    public static AudioCacheMap read(Context context, String filename) throws IOException {
        // openFileInput throws FileNotFoundException for an absent file, and it passes through
        // unchanged.
        try (InputStream in = context.openFileInput(filename)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder text = new StringBuilder();
            // Lines are joined without separators; the JSON array that write emits holds no line
            // breaks.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                text.append(line);
            }
            JSONArray array = new JSONArray(text.toString());
            // The map gets the default bound, so entries past it evict the earliest ones as they
            // are read, deleting their downloaded files. No deleteCallback is set yet, so those
            // deletions go unreported.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                // An unknown status name makes valueOf throw IllegalArgumentException, and a
                // missing key, status, size or downloaded field throws JSONException; both become
                // IOException. Putting in file order restores the recency order.
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.fileName = json.optString("fileName", null);
                item.size = json.getInt("size");
                item.downloaded = json.getBoolean("downloaded");
                map.items.put(json.getString("key"), item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
