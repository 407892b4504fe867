package com.lanrovo.adham.nabelsi;

import android.app.IntentService;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The helper services AudioCacheService drives: each works on its IntentService thread, reports
 * through local broadcasts, and is cancelled when destroyed, so the work in progress stops.
 */
abstract class CacheHelperService extends IntentService {
    /** Set when the service is destroyed. */
    volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;

    CacheHelperService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
