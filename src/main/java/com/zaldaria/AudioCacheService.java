/*
 * Keeps an in-memory audio cache map, keyed by source URI, for the active cache file, and exposes
 * it through AudioCacheApi and start-command actions. It drives downloads, loads and saves by
 * starting FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. It reports
 * their results back to clients as local broadcasts. The four inner receivers update item status,
 * the pending-download set and the foreground counter. When that counter reaches zero, they save
 * changed data and leave the foreground. Cache maps live in a static map by file name, which
 * startSaving fills before each save. Whether a save is needed is decided by comparing
 * lastChangeTime with lastSaveTime.
 */
package com.zaldaria;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Capacity passed to every AudioCacheMap this service creates, both at field initialisation
     * and in onCreate and useCacheFor.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Handles FileDownloader broadcasts. An event acts only when its caller file name equals
     * currentFilename or the current map already holds the URI. Each CANCELLED, ERROR or
     * DOWNLOADED event for a pending download lowers foregroundCount once. The last one saves
     * changed data and leaves the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String callerFilename = intent.getStringExtra("com.zaldaria.extra.AUDIO_CACHE_FILENAME");
            // A missing extra makes this false. For example, a download started while the current
            // file was "a" and finishing after a switch to "b" has "a" != "b", so it only acts
            // here if the map for "b" already contains the URI.
            boolean isCurrentFile = callerFilename != null && callerFilename.equals(currentFilename);

            if("com.zaldaria.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.zaldaria.extra.FROM_URI");
                // An empty or missing URI is ignored for every action.
                if (from != null && from.length() > 0 && (isCurrentFile || cache.contains(from))) {
                    String to = intent.getStringExtra("com.zaldaria.extra.TO_PATH");
                    cache.setStatus(from, CacheItem.Status.DOWNLOADING);
                    // Marks the URI as pending even if this service did not start it. Because the
                    // pending set is a Set, repeated DOWNLOADING events for one URI add it only
                    // once.
                    addPendingDownload(from);
                    broadcastDownloading(from, to);
                }
            }

            if("com.zaldaria.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.zaldaria.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentFile || cache.contains(from)) {
                        String to = intent.getStringExtra("com.zaldaria.extra.TO_PATH");
                        // The downloaded flag is what download and deleteCachedFile check before
                        // touching the file on disk.
                        cache.setDownloaded(from, true);
                        cache.setStatus(from, CacheItem.Status.DOWNLOADED);

                        // Play now?
                        boolean autoplay = intent.getBooleanExtra("com.zaldaria.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // A cancelled PendingIntent is swallowed, so a dead autoplay target
                            // never stops the status and counter updates below.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zaldaria.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the removal below, because afterwards
                        // isDownloadPending(from) would always be false and the counter would
                        // never be lowered.
                        boolean pending = isCurrentFile || isDownloadPending(from);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            // An emptied set is dropped to null. addPendingDownload recreates it
                            // lazily, and isDownloadPending treats null as empty.
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }

                        broadcastDownloaded(from, to);

                        if (pending) {
                            // Stop the foreground notification once no downloads remain
                            foregroundCount--;
                            // Clamped at zero so that surplus terminal events cannot push the
                            // count negative. For example, with a count of 1, one completion gives
                            // 0, which saves any changes and removes the notification.
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs for every DOWNLOADED event whose caller file differs from
                    // currentFilename. This includes one already applied to the current map above.
                    // It hands the result to AudioCacheUpdater so that the named cache file
                    // records the download.
                    if (!isCurrentFile) {
                            String to = intent.getStringExtra("com.zaldaria.extra.TO_PATH");
                            // All three values must be non-empty. A download started while
                            // currentFilename was "" carries an empty caller name, so it is not
                            // forwarded.
                            if (callerFilename != null && !callerFilename.isEmpty() && from != null && !from.isEmpty() && to != null && !to.isEmpty()) {
                                Intent updaterIntent = new Intent("com.zaldaria.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null) {
                                    // All original extras are copied, so the AUTOPLAY and
                                    // AUTOPLAY_INTENT extras travel with the update request.
                                    updaterIntent.putExtras(intent.getExtras());
                                }
                                updaterIntent.putExtra("com.zaldaria.extra.AUDIO_CACHE_FILENAME", callerFilename);
                                updaterIntent.putExtra("com.zaldaria.extra.KEY", from);
                                updaterIntent.putExtra("com.zaldaria.extra.PATH", to);

                                // ContextCompat uses startForegroundService on API 26 and later
                                // and plain startService before that.
                                ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                            }
                    }
                }
            }

            if("com.zaldaria.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.zaldaria.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isCurrentFile || cache.contains(from))) {
                    long progressBytes = intent.getLongExtra("com.zaldaria.extra.PROGRESS_BYTES", 0);
                    // Missing size extras default to 0.
                    long totalBytes = intent.getLongExtra("com.zaldaria.extra.TOTAL_BYTES", 0);
                    String to = intent.getStringExtra("com.zaldaria.extra.TO_PATH");
                    // The display name is the text after the last '/', or else after the last
                    // backslash. For example, "/data/cache/a1.mp3" gives "a1.mp3". A missing path
                    // gives an empty name.
                    String fileDisplayName = "";
                    if(to != null) {
                        fileDisplayName = to;
                        int lastSlashPos = fileDisplayName.lastIndexOf('/');
                        if(lastSlashPos < 0) {
                            lastSlashPos = fileDisplayName.lastIndexOf('\\');
                        }
                        if(lastSlashPos >= 0) {
                            fileDisplayName = fileDisplayName.substring(lastSlashPos + 1);
                        }
                    }

                    // The builder is shared and reused, so each progress event changes the text
                    // and the bar of the one notification rather than building a fresh one.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileDisplayName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as startForeground, so the progress replaces the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if("com.zaldaria.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.zaldaria.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isCurrentFile || cache.contains(from))) {
                    // The CANCELLED status is set even for a download that is not pending. Only
                    // the counter step below depends on the pending state.
                    cache.setStatus(from, CacheItem.Status.CANCELLED);
                    if (isCurrentFile || isDownloadPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }
                        foregroundCount--;
                        if(foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if("com.zaldaria.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.zaldaria.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isCurrentFile || cache.contains(from))) {
                    cache.setStatus(from, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.zaldaria.extra.ERROR_MESSAGE");
                    // A non-empty message is broadcast with its key. Otherwise a generic error
                    // without a key is sent.
                    if(errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(from, errorMessage);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentFile || isDownloadPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }
                        foregroundCount--;
                        if(foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only the file named in savingFilename is acted on, so a
     * result for any other name is ignored. Each outcome clears savingFilename, which lets a later
     * startSaving for that name run again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.zaldaria.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.zaldaria.extra.FILENAME");
                // Example: a save starts at 1000, a status changes at 1200, and SAVED arrives at
                // 1500. lastSaveTime becomes 1000, and 1200 > 1000 keeps hasUnsavedChanges true.
                if(filename != null && filename.equals(savingFilename)) {
                    // hasUnsavedChanges compares against this stamp. Changes stamped after this
                    // save started count as unsaved, as the saver may have written before them.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = ""; // Save operation complete, no longer saving
                    if(queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            // lastSaveTime is left unchanged here, so changes still count as unsaved and the next
            // saveIfChanged tries again.
            if("com.zaldaria.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zaldaria.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = ""; // Save operation complete (even when cancelled), no longer saving
                    if(queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            // As with cancellation, lastSaveTime stays unchanged. The error broadcast carries no
            // file name.
            if("com.zaldaria.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zaldaria.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = ""; // Save operation complete (but with error), no longer saving
                    if(queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes, chosen by the MERGE_AND_DELETE extra. Merge
     * mode serves loadAndMerge; normal mode completes a loadCache for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Read for every action, because the FILE_NOT_FOUND and ERROR branches also behave
            // differently in merge mode.
            boolean mergeAndDelete = intent.getBooleanExtra("com.zaldaria.extra.MERGE_AND_DELETE", false);
            if("com.zaldaria.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zaldaria.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    if (mergeAndDelete) {
                        boolean wasMerged = false;
                        // Merging applies only to a file other than the current one, so the
                        // current map is never merged with itself.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            // Takes the map registered under the loaded file's name. If none is
                            // registered, nothing is merged, nothing is deleted and no LOADED
                            // broadcast is sent.
                            AudioCacheMap aMap = getCacheMap(filename);
                            if (aMap != null) {
                                // Rewires the adopted map's callbacks so that its status changes
                                // and delete results reach this service.
                                aMap.deleteCallback = deleteCallback;
                                aMap.statusListener = broadcastStatusListener;
                                if (aMap != cache && cache != null) {
                                    // Hands the current map's items to the loaded map's merge. The
                                    // loaded map then becomes current.
                                    aMap.merge(cache);
                                }
                                cache = aMap;
                                if (cache != null) {
                                    // Registers the merged map under the current file name, so
                                    // later lookups and saves of that name find it.
                                    AudioCacheService.putCacheMap(currentFilename, cache);
                                }
                                // The merged-away source file sits in the app's private file
                                // storage. It is deleted in the background and the result is
                                // ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if(file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                        @Override
                                        public void onDeleteResult(boolean deleted) {
                                            // Do nothing
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // Flags the name as not found, so that loadAndMerge skips it from
                                // now on.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheMaps != null) {
                                    // Drops the static entry for the merged-away name, which
                                    // leaves the merged map registered only under the current
                                    // name.
                                    cacheMaps.remove(filename);
                                }
                                wasMerged = true;
                            }
                        }
                        if(wasMerged) {
                            // Stamping a change makes the next saveIfChanged write the merged data
                            // under the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if(filename.equals(currentFilename)) {
                        // isSafe is true, so any differing in-memory map is merged into the loaded
                        // one. loadingFilename is cleared only after this call. If no map is
                        // registered, the loadCache inside useCacheFor therefore returns early
                        // instead of starting another load.
                        useCacheFor(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        // Freshly loaded data is treated as a change, so the next saveIfChanged
                        // writes it back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            if("com.zaldaria.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zaldaria.extra.FILENAME");
                // Only the load recorded in loadingFilename can be cancelled. Other names are
                // ignored.
                if(filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = ""; // Load operation complete (even when cancelled), no longer loading
                }
            }
            if("com.zaldaria.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.zaldaria.extra.FILENAME");
                // In merge mode a missing file is only remembered as not found, without an error
                // broadcast. Later loadAndMerge calls for it are then skipped.
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if(filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = ""; // Load operation complete (but with error), no longer loading
                }
            }
            if("com.zaldaria.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zaldaria.extra.FILENAME");
                // Errors in merge mode are ignored. Only the tracked normal load reports an error
                // and clears loadingFilename.
                if(!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = ""; // Load operation complete (but with error), no longer loading
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in a cache file other than the
     * current one. Only keys still in the pending set lower foregroundCount. A SAVED result
     * broadcasts DOWNLOADED in either case.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.zaldaria.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.zaldaria.extra.KEY");
                if (key != null && key.length() > 0) {
                    String to = intent.getStringExtra("com.zaldaria.extra.PATH");

                    // Play now?
                    boolean autoplay = intent.getBooleanExtra("com.zaldaria.extra.AUTOPLAY", false);
                    // Same autoplay handling as in FileDownloaderReceiver: a cancelled
                    // PendingIntent is ignored.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.zaldaria.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    boolean pending = isDownloadPending(key);
                    // Removal happens before the broadcast and the counter step, matching the
                    // DOWNLOADED path in FileDownloaderReceiver.
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }
                        broadcastDownloaded(key, to);

                        // Stop the foreground notification once no downloads remain
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key that is not pending still gets its DOWNLOADED broadcast, but the
                        // foreground counter is not touched.
                        broadcastDownloaded(key, to);
                    }
                }
            }

            if("com.zaldaria.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.zaldaria.extra.KEY");
                // Cancellation and errors from the updater only release a pending key and the
                // counter. No status change or broadcast is made.
                if (key != null && key.length() > 0 && isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }
                        foregroundCount--;
                        if(foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                }
            }

            if("com.zaldaria.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.zaldaria.extra.KEY");
                if (key != null && key.length() > 0 && isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }
                        foregroundCount--;
                        if(foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                }
            }
        }
    }

    /**
     * Set in onCreate and used for the progress notifications.
     */
    private NotificationManager notificationManager;
    /**
     * Created lazily by getNotificationBuilder and reused for every notification this service
     * posts.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each call raises foregroundCount by one. The receivers lower it again on the matching
     * terminal event and leave the foreground when it reaches zero.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file being saved, or "" when none. startSaving refuses a second save of the same
     * name while it is set.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file being loaded, or "" when none. loadCache refuses to start the same load
     * twice.
     */
    private String loadingFilename;

    private AudioCacheUpdaterReceiver updaterReceiver;

    // Cache maps by file name
    private static Map<String, AudioCacheMap> cacheMaps;

    // Stores a cache map under the given file name, or removes it when the map is null
    public static void putCacheMap(String filename, AudioCacheMap aMap) {
        // Null or empty names are ignored, so no entry ever has an empty key.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        // The map is created on the first store. Before that, getCacheMap returns null for every
        // name.
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        // A null map removes the entry rather than storing it, which keeps null values out of the
        // ConcurrentHashMap.
        if (aMap != null) {
            cacheMaps.put(filename, aMap);
        } else {
            cacheMaps.remove(filename);
        }
    }

    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for an empty name, before any map is stored, or for an unknown name.
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Stores a per-name flag under the key "notfound_" plus the file name, in the private
     * preferences file "AudioCacheService". For example, "songs.cache" gives
     * "notfound_songs.cache". apply() writes it asynchronously. Nothing in this class clears the
     * flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * All three times are System.currentTimeMillis() stamps. lastSaveTime takes saveStartTime when
     * a save succeeds.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;
    /**
     * Number of started downloads still holding the foreground notification. It is clamped so it
     * never drops below zero.
     */
    private int foregroundCount;

    /**
     * URIs whose downloads are in flight, or null when there are none.
     */
    private Set<String> pendingDownloads;

    private String currentFilename = ""; // File name of the active cache map
    private String queuedFilename = ""; // File name to load once the current save finishes
    private boolean hasUnsavedChanges() {
        // The comparison is strictly greater. Both stamps start at 0, so a fresh service has
        // nothing unsaved until a change is stamped.
        return lastChangeTime > lastSaveTime;
    }

    private void addPendingDownload(String which) {
        // ArraySet is a compact Set. Adding a URI already present has no effect.
        if(pendingDownloads == null) { pendingDownloads = new android.support.v4.util.ArraySet<>(); }
        pendingDownloads.add(which);
    }
    final boolean isDownloadPending(String which) {
        // Null-safe for both a missing set and a null URI.
        return pendingDownloads != null && which != null && pendingDownloads.contains(which);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built once on the "audio_cache" channel, which onCreate creates on Android O and
            // later. The notification is ongoing, alerts only once and shows no timestamp.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Makes the map for the given file current. isSafe decides whether the previous in-memory map
     * is merged into an already registered one. When no map is registered, an empty one is
     * created, registered and filled by an asynchronous load.
     */
    private void useCacheFor(String filename, boolean isSafe) {
        AudioCacheMap aMap = getCacheMap(filename);
        if (aMap == null) {
            // No cache map was stored under this name, so create one and load its persisted values
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cache.statusListener = broadcastStatusListener;
            putCacheMap(filename, cache);
            loadCache(filename);
        } else {
            // A cache map was stored under this name, so make it the current one
            aMap.deleteCallback = deleteCallback;
            aMap.statusListener = broadcastStatusListener;
            // If the current map and the assigned map are different, copy previous values
            if (isSafe && cache != null && aMap != cache) {
                aMap.merge(cache);
            }
            cache = aMap;
        }
        // Set in both paths, after the map is chosen.
        currentFilename = filename;
    }

    final void loadCache(String filename) {
        // Null or empty names are ignored, as is a second request for the file already loading.
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) {
            return; // No filename, or already loading this file
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.zaldaria.extra.FILENAME", filename);
        // Set before startService, so that any loadCache call for the same name made before the
        // result arrives returns early.
        loadingFilename = filename; // Start loading, prevent others from trying to do the same
        startService(intent);
        if (filename.equals(queuedFilename)) {
            queuedFilename = ""; // Queued load is now running
        }
    }

    /**
     * Always saves the current map, whatever name is given. For example, SAVE_CACHE with
     * "other.cache" registers and saves the current map under that name.
     */
    private void saveCache(String filename) {
        startSaving(filename, cache);
    }

    private void startSaving(String filename, AudioCacheMap aMap) {
        if (filename == null || filename.length() <= 0 || aMap == null) {
            return; // No filename, no cache map
        }
        // A second request for the file already being saved is dropped, not queued.
        if (filename.equals(savingFilename)) {
            return; // Do not interrupt previous save operation, identical process
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // Registers the map under the save name before the saver starts.
        putCacheMap(filename, aMap); // Keep in static map while saving
        intent.putExtra("com.zaldaria.extra.FILENAME", filename);
        savingFilename = filename; // Start saving, prevent others from trying to do the same
        // Stamped before starting, so changes made during the save are newer than the stamp that
        // SAVED copies into lastSaveTime.
        saveStartTime = System.currentTimeMillis();
        // Started as a foreground service, as with the updater.
        ContextCompat.startForegroundService(this, intent);
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // Always saves under currentFilename. While that is "", startSaving returns without
            // doing anything.
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Given to every map this service owns. It reports the map's own file deletions as a DELETED
     * broadcast, or as an ERROR broadcast naming the path.
     */
    private AudioCacheMap.FileDeleteCallback deleteCallback = new AudioCacheMap.FileDeleteCallback() {
        @Override
        public void onFileDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // Pointer to the currently active cache map
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    /**
     * Every status change reported by a map stamps lastChangeTime, which makes hasUnsavedChanges
     * true. It then broadcasts the change and forwards it to statusListener if one is set.
     */
    private AudioCacheApi.StatusListener broadcastStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    private AudioCacheApi.StatusListener statusListener;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts sent and received here go through LocalBroadcastManager, so they stay
        // within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. This one is created with low
        // importance, hidden on the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "audio_cache";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one, so that the status
        // listener is never attached to the shared EMPTY instance.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        cache.statusListener = broadcastStatusListener;

        // Each receiver is registered only once per instance. Its action list must match the
        // broadcasts its onReceive checks.
        if(downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.zaldaria.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.zaldaria.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.zaldaria.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.zaldaria.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.zaldaria.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) { broadcastManager.registerReceiver(downloaderReceiver, intentFilter); }
        }
        if(saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.zaldaria.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.zaldaria.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.zaldaria.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            // The in-progress save name is reset together with registration, so a new instance
            // starts with no save in progress.
            if (saverReceiver != null) { broadcastManager.registerReceiver(saverReceiver, intentFilter); savingFilename = ""; }
        }
        if(loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.zaldaria.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.zaldaria.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.zaldaria.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.zaldaria.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            // Likewise, the in-progress load name starts empty.
            if (loaderReceiver != null) { broadcastManager.registerReceiver(loaderReceiver, intentFilter); loadingFilename = ""; }
        }
        if(updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.zaldaria.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.zaldaria.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.zaldaria.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) { broadcastManager.registerReceiver(updaterReceiver, intentFilter); }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters every receiver this instance registered and resets the in-progress names.
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Persist anything changed since the last save operation (saved in background)
        saveIfChanged();
        // This runs after saveIfChanged, which reads cache, so the map must be cleared only
        // afterwards. Detaching the callbacks stops the map, which may still be held in the static
        // map, from calling into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    
    @Override
    public boolean onUnbind (Intent intent) {
        // Returning true makes Android call onRebind, instead of onBind, when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each known action is matched against the intent's action. An unrecognised action does
        // nothing and falls through to the return.
        String action = intent.getAction();

        if (action.equals("com.zaldaria.AudioCache.action.START")) {
            // No-op, for starting service without performing an action
        } else if (action.equals("com.zaldaria.AudioCache.action.SAVE_CACHE")) {
            // Falls back to the current file name when none is given
            String filename = intent.getStringExtra("com.zaldaria.extra.FILENAME");
            // With no file name given, the current file is saved. If both are empty, startSaving
            // returns without acting.
            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.zaldaria.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always saves. With it set,
            // a save only happens when lastChangeTime is newer than lastSaveTime.
            if(!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.zaldaria.AudioCache.action.LOAD_CACHE")) {
            // Falls back to the current file name when none is given
            String filename = intent.getStringExtra("com.zaldaria.extra.FILENAME");
            // Same fallback as SAVE_CACHE. loadCache ignores an empty name.
            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            loadCache(filename);
        } else if (action.equals("com.zaldaria.AudioCache.action.SET_ITEM")) {
            // No-op
        } else if (action.equals("com.zaldaria.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.zaldaria.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.zaldaria.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.zaldaria.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zaldaria.extra.AUTOPLAY_INTENT");
            // The autoplay PendingIntent may be null. download only forwards it when present.
            download(from, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.zaldaria.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.zaldaria.extra.FROM_URI");
            // The boolean result of deleteCachedFile is not used here.
            deleteCachedFile(from);
        }

        return START_NOT_STICKY; // Do not automatically restart service after termination
    }

    @Override
    public final void setItemSize(String key, int size) {
        if (cache != null) {
            // Every setter is a no-op while cache is null, which is the case after onDestroy.
            cache.setSize(key, size);
        }
    }

    @Override
    public final void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
        if (cache != null) {
            cache.setSizeAndStatus(key, size, status);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public final void setItemPersistent(String key, boolean isPersistent) {
        if (cache != null) {
            // Persistence is stored as the item's downloaded flag.
            cache.setDownloaded(key, isPersistent);
        }
    }

    @Override
    public final boolean downloadFile(String from) {
        // A plain download: no overwrite, no autoplay.
        return download(from, false, false, null);
    }

    @Override
    public final boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // An already pending URI returns true at once. It sends no second request and adds no
        // second foreground count, which keeps one count per pending key.
        if(isDownloadPending(from)) { return true; }

        if (cache == null || from == null || from.length() <= 0) {
            return false;
        }
        // Unless overwrite is set, a file that is marked downloaded and still exists is served
        // from the cache: the status becomes READY, ALREADY_IN_CACHE is broadcast and no network
        // is used. If the file is missing, the method falls through to download it again.
        if (!overwrite && cache.isDownloaded(from)) {
            String path = cache.getPath(from);
            if(new File(path).exists()) {
                cache.setStatus(from, CacheItem.Status.READY);
                broadcastAlreadyInCache(from, path);
                return true;
            }
        }

        // Without a network, the method returns false and changes nothing.
        if (NetworkUtil.isAvailable()) {
            // Queued until the downloader reports that it has started
            cache.setStatus(from, CacheItem.Status.QUEUED);

            String cacheDirectory = cache.getDirectory();
            File cacheDirFile = new File(cacheDirectory);
            // Creates the cache directory if needed. The result is not checked.
            cacheDirFile.mkdirs();
            // A new file name is generated and stored first, so that getPath below returns the
            // target path.
            String to = cache.createFileName(from);
            cache.setFileName(from, to);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.zaldaria.extra.FROM_URI", from);
            intent.putExtra("com.zaldaria.extra.TO_PATH", cache.getPath(from));
            // Only audio is requested, and text/html responses are listed as unacceptable.
            intent.putExtra("com.zaldaria.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.zaldaria.extra.AUTOPLAY", autoplay);
            intent.putExtra("com.zaldaria.extra.AUDIO_CACHE_FILENAME", currentFilename); // Lets the receiver tell downloads for the current cache map from others
            intent.putExtra("com.zaldaria.extra.TIMESTAMP", System.currentTimeMillis());
            if(autoplayIntent != null) { intent.putExtra("com.zaldaria.extra.AUTOPLAY_INTENT", autoplayIntent); }
            intent.putExtra("com.zaldaria.extra.OVERWRITE", false); // Do not overwrite existing files
            ArrayList<String> mimeTypes = new ArrayList<>();
            mimeTypes.add("text/html"); // Reject HTML files posing as audio files
            intent.putStringArrayListExtra("com.zaldaria.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
            startService(intent);
            // Raised only here, where a download starts whose ending event lowers it again.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // The foreground notification is started right after the downloader is started, and
            // the counter is raised once for this URI.
            startForegroundNotification(notification);

            // Marked as pending last. isDownloadPending then makes later calls for the same URI
            // return early.
            addPendingDownload(from);
            return true;
        }
        return false;
    }

    @Override
    public final void cancelDownload(String from) {
        if (cache == null || from == null || from.length() <= 0) {
            return;
        }
        // Only QUEUED or DOWNLOADING items are cancelled. Any CANCELLED broadcast from the
        // downloader is then handled by FileDownloaderReceiver.
        CacheItem.Status status = cache.getStatus(from);
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            Intent intent = new Intent("com.zaldaria.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.zaldaria.extra.FROM_URI", from);
            intent.putExtra("com.zaldaria.extra.TIMESTAMP", System.currentTimeMillis());
            // Carries the current file name, like a download request, so the receiver can match
            // the event.
            intent.putExtra("com.zaldaria.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    @Override
    public final boolean deleteCachedFile(String from) {
        // Returns false without acting when there is no map or key, or the item is not marked
        // downloaded. Otherwise it returns true before deletion finishes, and the result
        // arrives later as a DELETED or ERROR broadcast.
        if (cache == null || from == null || from.length() <= 0 || !cache.isDownloaded(from)) {
            return false;
        }
        // An empty path skips all work but still returns true.
        final String path = cache.getPath(from);
        if (path != null && path.length() > 0) {
            final String filename = from;
            if (new File(path).exists()) {
                // Deletion runs in the background. On success the item is marked not downloaded
                // and READY and DELETED is broadcast; on failure an error naming the path is sent.
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                    @Override
                    public void onDeleteResult(boolean deleted) {
                        if (deleted) {
                            cache.setDownloaded(filename, false);
                            cache.setStatus(filename, CacheItem.Status.READY);
                            broadcastDeleted(filename, path);
                        } else {
                            broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                deleteTask.execute(path);
            } else {
                // A file already gone from disk is marked not downloaded and READY at once,
                // without any broadcast.
                cache.setDownloaded(filename, false);
                cache.setStatus(filename, CacheItem.Status.READY);
            }
        }

        return true;
    }

    @Override
    public final CacheItem getCacheItem(String from) {
        if (cache != null) {
            // The getters below fall back to an empty item, false or "" while cache is null.
            return cache.getItem(from);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String from) {
        if (cache != null) {
            return cache.contains(from);
        }
        return false;
    }

    @Override
    public final boolean isDownloaded(String from) {
        if (cache != null) {
            return cache.isDownloaded(from);
        }
        return false;
    }

    @Override
    public final String getItemPath(String from) {
        if (cache != null) {
            return cache.getPath(from);
        }
        return "";
    }

    // Returns the file name, not the full path
    @Override
    public final String getItemFileName(String from) {
        if (cache != null) {
            return cache.getFileName(from);
        }
        return "";
    }

    // Returns directory, not a file
    @Override
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    @Override
    public final void setCurrentFilename(String filename) {
        // A name equal to the current one does nothing. The first name, while currentFilename is
        // empty, is adopted with merging, so items gathered before any file was set carry over.
        // Otherwise, for example going from "a" to "b", the map is registered and saved as "a" and
        // then "b" is made current without merging.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    useCacheFor(filename, true);
                    return;
                }
                // Keep the previous cache map and persist it before switching
                putCacheMap(currentFilename, cache);
                saveCache(currentFilename);
            }
            useCacheFor(filename, false);
        }
    }

    @Override
    public final void loadAndMerge(String filename) {
        // Skips names flagged as not found and the current file. The result comes back through the
        // merge branch of AudioCacheLoaderReceiver. loadingFilename is not set, so this does not
        // block a normal loadCache.
        if (filename.length() > 0) {
            boolean isNotFound = false;
            if(filename.length() > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sharedPreferences != null) {
                    isNotFound = sharedPreferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!isNotFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.zaldaria.extra.FILENAME", filename);
                // Merge into the current cache map, then delete the loaded file
                intent.putExtra("com.zaldaria.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Sent when download finds a valid cached file. The key goes in FROM_URI and the path in
     * TO_PATH, as in the other per-item broadcasts.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.zaldaria.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zaldaria.extra.FROM_URI", key);
        intent.putExtra("com.zaldaria.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Relays the downloader's DOWNLOADING event with the target path.
     */
    private void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.zaldaria.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zaldaria.extra.FROM_URI", key);
        intent.putExtra("com.zaldaria.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for downloads finished in the current map and for updater results from other cache
     * files.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.zaldaria.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zaldaria.extra.FROM_URI", key);
        intent.putExtra("com.zaldaria.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by the per-item delete in deleteCachedFile and by the map's delete callback.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.zaldaria.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zaldaria.extra.FROM_URI", key);
        intent.putExtra("com.zaldaria.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent by enum name, and the key is sent under FILE rather than FROM_URI.
     */
    private void broadcastStatusChange(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.zaldaria.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zaldaria.extra.STATUS", status.name());
        intent.putExtra("com.zaldaria.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE extra, used for failed loads and saves and for download
     * errors that have no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.zaldaria.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zaldaria.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError, but carries the key and a message. Receivers
     * tell the two apart by these extras.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.zaldaria.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zaldaria.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.zaldaria.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load of the current file and after a successful merge. In both cases it
     * names the loaded file.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zaldaria.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zaldaria.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only when the saver reports SAVED for the file in savingFilename.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zaldaria.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zaldaria.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled loads and cancelled saves. Only the file name tells them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zaldaria.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zaldaria.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
}
