package com.zaldaria;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as downloaded at PATH in the cache map of AUDIO_CACHE_FILENAME (the
 * stored one, else the one read from its file), writes that file, and broadcasts SAVED or ERROR
 * with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Like AudioCacheSaver it is
 * started as a foreground service.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.zaldaria.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.zaldaria.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zaldaria.extra.KEY");
        String event = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = AudioCacheMap.read(this, filename);
            }
            map.setFileName(key, new File(intent.getStringExtra("com.zaldaria.extra.PATH")).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            event = "ERROR";
        }
        broadcast("com.zaldaria.AudioCacheUpdater.broadcast." + event, intent);
    }
}
