package com.lanrovo.adham.nabelsi;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the private file of that name, in the foreground,
 * and broadcasts SAVED, ERROR (no such map, or an I/O failure) or CANCELLED (destroyed before the
 * write), each with FILENAME.
 */
public class AudioCacheSaver extends CacheHelperService {
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification shown while a cache file is written; also used by
     * AudioCacheUpdater. The "audio_cache" channel is created by AudioCacheService.
     */
    static Notification createNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent startIntent) {
        startForeground(NOTIFICATION_ID, createNotification(this));

        String filename = startIntent.getStringExtra("com.lanrovo.adham.nabelsi.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String event;

        if (map == null)
            event = "ERROR";
        else if (cancelled)
            event = "CANCELLED";
        else {
            try {
                map.write(this, filename);
                event = "SAVED";
            } catch (IOException e) {
                event = "ERROR";
            }
        }

        stopForeground(true);

        Intent intent = new Intent("com.lanrovo.adham.nabelsi.AudioCacheSaver.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrovo.adham.nabelsi.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
}
