/*
 * Handles each load request on the IntentService worker thread. It reads the named cache file into
 * a new AudioCacheMap, hands the map to AudioCacheService under that name, and announces the
 * outcome on the local broadcast manager. The echoed MERGE_AND_DELETE flag lets the receiver
 * decide what to do with the loaded map.
 */
package com.zaldaria;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map that AudioCacheSaver wrote under FILENAME, stores it with
 * AudioCacheService.putCacheMap and broadcasts LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and
 * MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.zaldaria.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.zaldaria.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String event = "LOADED";
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            event = "ERROR";
        }
        Intent result = new Intent("com.zaldaria.AudioCacheLoader.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
