package com.lanrovo.adham.nabelsi;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one, in the foreground: the
 * map registered under AUDIO_CACHE_FILENAME (else read from that file, else a new map) gets KEY
 * pinned and DOWNLOADED at PATH, is written to the file and registered. Broadcasts SAVED, ERROR or
 * CANCELLED with all the extras it was started with.
 */
public class AudioCacheUpdater extends CacheHelperService {
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent startIntent) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));

        if ("com.lanrovo.adham.nabelsi.AudioCacheUpdater.action.SET_DOWNLOADED".equals(startIntent.getAction())) {
            String filename = startIntent.getStringExtra("com.lanrovo.adham.nabelsi.extra.AUDIO_CACHE_FILENAME");
            String key = startIntent.getStringExtra("com.lanrovo.adham.nabelsi.extra.KEY");
            String path = startIntent.getStringExtra("com.lanrovo.adham.nabelsi.extra.PATH");
            String event;

            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.read(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }

                if (cancelled)
                    event = "CANCELLED";
                else {
                    map.setPath(key, path);
                    map.setPinned(key, true);
                    map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                    map.write(this, filename);
                    AudioCacheService.registerCacheMap(filename, map);
                    event = "SAVED";
                }
            } catch (IOException e) {
                event = "ERROR";
            }

            Intent intent = new Intent("com.lanrovo.adham.nabelsi.AudioCacheUpdater.broadcast." + event);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtras(startIntent);
            broadcastManager.sendBroadcast(intent);
        }

        stopForeground(true);
    }
}
