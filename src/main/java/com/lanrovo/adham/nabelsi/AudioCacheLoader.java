package com.lanrovo.adham.nabelsi;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file FILENAME into a new AudioCacheMap and registers it under that name, then
 * broadcasts LOADED; FILE_NOT_FOUND when the file is missing, ERROR when it is unreadable,
 * CANCELLED when destroyed mid-load. Each broadcast carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CacheHelperService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent startIntent) {
        String filename = startIntent.getStringExtra("com.lanrovo.adham.nabelsi.extra.FILENAME");
        boolean mergeAndDelete = startIntent.getBooleanExtra("com.lanrovo.adham.nabelsi.extra.MERGE_AND_DELETE", false);
        String event;

        try {
            AudioCacheMap map = AudioCacheMap.read(this, filename);
            if (cancelled)
                event = "CANCELLED";
            else {
                AudioCacheService.registerCacheMap(filename, map);
                event = "LOADED";
            }
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException e) {
            event = "ERROR";
        }

        Intent intent = new Intent("com.lanrovo.adham.nabelsi.AudioCacheLoader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrovo.adham.nabelsi.extra.FILENAME", filename);
        intent.putExtra("com.lanrovo.adham.nabelsi.extra.MERGE_AND_DELETE", mergeAndDelete);
        broadcastManager.sendBroadcast(intent);
    }
}
