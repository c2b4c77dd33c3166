/*
 * Saves a cache map held by AudioCacheService to the app's private file of the same name. The
 * IntentService worker writes requests one at a time. The outcome goes out on the local broadcast
 * manager, and subclasses reuse broadcast for their own actions.
 */
package com.zaldaria;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes AudioCacheService.getCacheMap(FILENAME) to that file and broadcasts SAVED or ERROR with
 * FILENAME. It is started as a foreground service, so it goes into the foreground as it starts.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.zaldaria.extra.FILENAME";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    protected AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service is in the foreground from creation, before any intent is handled, using a
        // notification on the audio_cache channel.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String event = "SAVED";
        try {
            // A name with no stored map ends in the same ERROR broadcast as a failed write.
            if (map == null) {
                throw new IOException("No cache map is stored under " + filename);
            }
            map.write(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            event = "ERROR";
        }
        broadcast("com.zaldaria.AudioCacheSaver.broadcast." + event, intent);
    }

    /** Broadcasts the action with the request's extras. */
    protected final void broadcast(String action, Intent request) {
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, so FILENAME and anything else the caller
        // added come back with the result.
        result.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
