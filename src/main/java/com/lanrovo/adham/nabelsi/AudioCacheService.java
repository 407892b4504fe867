/*
 * Keeps the in-memory cache map of downloaded audio, keyed by source URI, and drives helper
 * services for downloading, saving, loading and updating it by starting them with intents and
 * listening for their local broadcasts. Each helper result updates item status in the current map,
 * is re-broadcast as an AudioCache event, and adjusts a count of active downloads that keeps the
 * service in the foreground with a progress notification. When that count drops to zero, the map
 * is saved if a status change or load happened after the last confirmed save. A static registry of
 * maps by filename lets other components find a map by the same name. switchCache and loadCache
 * choose the current file; startDownload must run after onCreate, which sets up the broadcast
 * manager, notification channel and receivers.
 */
package com.lanrovo.adham.nabelsi;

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
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through ServiceBinder; the AudioCacheApi calls all forward to
 * whichever map is current, and become no-ops once onDestroy has set it to null.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    public AudioCacheService() {
    }

    /**
     * Stores map under filename in the static registry, or removes the entry when map is null;
     * null or empty names are ignored. The registry is created on first use. startSaver registers
     * a map here before passing only its filename to the saver.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null) {
            if (filename.length() > 0) {
                if (cacheMaps == null)
                    cacheMaps = new ConcurrentHashMap<>();
                if (cacheMaps != null) {
                    if (map != null)
                        cacheMaps.put(filename, map);
                    else
                        cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes to the private "AudioCacheService" preferences,
     * defaulting to false. filename must not be null, because length() is called on it before any
     * check.
     */
    static boolean wasNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null)
                return settings.getBoolean("notfound_" + filename, false);
        }
        return false;
    }

    /**
     * Shared by every instance of the service because it is static; null until registerCacheMap
     * first runs, so getCacheMap returns null for any name before then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the file a loader was last started for; loadCache refuses to start a second loader
     * for the same name, and the loader receiver clears it on LOADED, CANCELLED, FILE_NOT_FOUND or
     * ERROR for that name.
     */
    private String loadingFile;

    /**
     * Name of the file a saver is running for; startSaver drops a request for the same name while
     * it is set, and the saver receiver ignores results whose FILENAME differs from it.
     */
    private String savingFile;

    /**
     * Filename under which the current map is known; every download is tagged with it, so the
     * downloader receiver can tell whether a result still belongs to the current map after a
     * switch.
     */
    String currentFile = "";

    /**
     * startDownload increments this, and finished, cancelled or failed downloads decrement it; on
     * reaching zero or below it is clamped to 0, the map is saved if changed, and the foreground
     * notification is removed.
     */
    private int activeDownloads;

    private NotificationCompat.Builder notificationBuilder;

    private NotificationManager notificationManager;

    /**
     * When non-empty, a finished, cancelled or failed save triggers loadCache for this name;
     * loadCache clears it when it starts that same file.
     */
    private String pendingLoadFile = "";

    /**
     * Keys whose download this service is tracking; set back to null whenever it becomes empty,
     * which is why isPending checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Starts a save of the current map under currentFile only when hasChanged reports a change
     * after the last confirmed save.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Needs a non-empty filename and a non-null map. The map is registered under the name first,
     * so getCacheMap with the FILENAME extra finds it, and the saver runs as a foreground service.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null)
            if (filename.length() > 0)
                if (map != null) {
                    // A request for a file already being saved is dropped rather than queued;
                    // savingFile is cleared only by the saver receiver on SAVED, CANCELLED or
                    // ERROR for that name.
                    if (!filename.equals(savingFile)) {
                        Intent saveServiceIntent = new Intent(this, AudioCacheSaver.class);

                        registerCacheMap(filename, map);

                        saveServiceIntent.putExtra("com.lanrovo.adham.nabelsi.extra.FILENAME", filename);
                        savingFile = filename;
                        ContextCompat.startForegroundService(this, saveServiceIntent);
                    }
                }
    }

    /**
     * Returns null for a null or empty name, when nothing was ever registered, or when no map is
     * stored under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null)
            if (filename.length() > 0) {
                if (cacheMaps != null)
                    return cacheMaps.get(filename);
            }

        return null;
    }

    /**
     * Sets "notfound_" plus the filename to true in the same preferences wasNotFound reads;
     * apply() writes asynchronously, so the method returns before the value is on disk.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null)
            if (filename.length() > 0) {
                SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (settings != null) {
                    SharedPreferences.Editor editor = settings.edit();
                    if (editor != null) {
                        editor.putBoolean("notfound_" + filename, true);
                        editor.apply();
                    }
                }
            }
    }

    /**
     * Set when the saver confirms a save of savingFile; compared with lastChangeTime by
     * hasChanged.
     */
    private long lastSaveTime;

    /**
     * Moved forward by every status change of an adopted map and by every successful load, so the
     * next saveIfChanged writes the map.
     */
    private long lastChangeTime;

    /**
     * Strict comparison: with a change at 1000 and a save at 900 it returns true; with both at
     * 1000 it returns false, so the equal case counts as saved.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so progress updates rebuild the same notification; it uses the
     * "audio_cache" channel created in onCreate, and setOnlyAlertOnce keeps repeated updates
     * silent.
     */
    private NotificationCompat.Builder createNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory("service")
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);

        return notificationBuilder;
    }

    /**
     * Sends the generic ERROR event with an empty FILE extra and no ERROR_MESSAGE; receivers
     * cannot tell from it which item failed.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.lanrovo.adham.nabelsi.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.lanrovo.adham.nabelsi.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Given to every map this service adopts; AudioCacheMap reports deletion results through it,
     * which become a DELETED event or an ERROR event carrying the formatted "unable to delete"
     * message with the path.
     */
    private AudioCacheMap.DeleteResultCallback cacheCallback = (filename, path, deleted) -> {
        if (deleted)
            broadcastDeleted(filename, path);
        else
            broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
    };

    /**
     * Starts out without the status listener; onCreate attaches it before any download can change
     * a status.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheCallback);

    /**
     * Saves the current map under the given name, which need not be currentFile; the SAVE_CACHE
     * action falls back to currentFile only when no name is supplied.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Forwards the percentage to the current map; does nothing once onDestroy has set the map to
     * null.
     */
    @Override
    public final void setProgress(String key, int progressPercent) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progressPercent);
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    /**
     * Shared by the downloader and updater receivers to announce a finished file, carrying the
     * source key as FROM_URI and the local file as TO_PATH.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent downloadedIntent = new Intent();

        downloadedIntent.setAction("com.lanrovo.adham.nabelsi.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.lanrovo.adham.nabelsi.extra.FROM_URI", key);
        downloadedIntent.putExtra("com.lanrovo.adham.nabelsi.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Optional second listener, told of each status change after the STATUS_CHANGE broadcast has
     * gone out.
     */
    private StatusListener listener;
    /**
     * Attached to every map this service adopts, so any status change marks the cache dirty for
     * saveIfChanged and is broadcast with the enum name as STATUS and the key as FILE.
     */
    private StatusListener statusListener = (key, status) -> {
        lastChangeTime = System.currentTimeMillis();

        Intent statusIntent = new Intent();
        statusIntent.setAction("com.lanrovo.adham.nabelsi.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.lanrovo.adham.nabelsi.extra.STATUS", status.name());
        statusIntent.putExtra("com.lanrovo.adham.nabelsi.extra.FILE", key);
        AudioCacheService.this.broadcastManager.sendBroadcast(statusIntent);

        if (listener != null)
            listener.onStatusChanged(key, status);
    };

    /**
     * With no map registered for filename, creates an empty one, registers it and starts a loader
     * to fill it; the later LOADED broadcast calls this again with merge true, which then finds
     * the registered map. With a registered map, it rebinds this service's callbacks, optionally
     * merges the old current map into it, and adopts it. currentFile changes in both cases, so
     * later downloads are tagged with the new name.
     */
    final void switchCache(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(cacheCallback);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            map.deleteCallback = cacheCallback;
            map.statusListener = statusListener;
            // The merge is skipped when the target already is the current map, so a map never
            // merges from itself.
            if (merge && cacheMap != null)
                if (map != cacheMap) {
                    map.mergeFrom(cacheMap);
                }
            cacheMap = map;
        }
        currentFile = filename;
    }

    /**
     * Returns true at once for a key already pending, without touching the counter or the
     * notification. Otherwise it goes foreground (and leaves it again, saving the map, when it
     * starts no download and none is active), then returns true if a cached file exists
     * (ALREADY_IN_CACHE) or a download was started, and false when there is no map, the key is
     * empty, or the network is unavailable.
     */
    public final boolean startDownload(String key, boolean forceDownload, boolean playOnComplete, PendingIntent pendingIntentOnDownloaded) {
        if (isPending(key))
            return true;

        Notification notification = createNotificationBuilder()
                .setContentText("")
                .build();

        // Counted and shown in the foreground before any check; the downloader and updater
        // receivers decrement the count when downloads end, and a call that starts none takes it
        // back before it returns.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null) {
            if ((key != null) && (key.length() > 0)) {
                // forceDownload skips this check. A cached entry whose file is gone from disk also
                // falls through and is downloaded again to a newly generated path.
                if (!forceDownload && cacheMap.isCached(key)) {
                    String path = cacheMap.getPath(key);
                    if (new File(path).exists()) {
                        cacheMap.setStatus(key, CacheItem.CacheStatus.READY);

                        Intent downloadedIntent = new Intent();

                        downloadedIntent.setAction("com.lanrovo.adham.nabelsi.AudioCache.broadcast.ALREADY_IN_CACHE");
                        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadedIntent.putExtra("com.lanrovo.adham.nabelsi.extra.FROM_URI", key);
                        downloadedIntent.putExtra("com.lanrovo.adham.nabelsi.extra.TO_PATH", path);

                        broadcastManager.sendBroadcast(downloadedIntent);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }

                        return true;
                    }
                }

                // Without network the method returns false and leaves the item's status as it was.
                if (NetworkChecker.isAvailable()) {
                    cacheMap.setStatus(key, CacheItem.CacheStatus.QUEUED);

                    // Creates the cache directory when missing; an existing directory is left as
                    // it is and the result of mkdirs is not checked.
                    File dir = new File(cacheMap.getDirectory());
                    dir.mkdirs();

                    // The target path is generated and stored in the map before the download
                    // starts, so getCachePath already reports it while the download is running.
                    String path = cacheMap.generatePath(key);

                    cacheMap.setPath(key, path);

                    Intent downloaderIntent = new Intent(this, FileDownloader.class);

                    downloaderIntent.putExtra("com.lanrovo.adham.nabelsi.extra.FROM_URI", key);
                    downloaderIntent.putExtra("com.lanrovo.adham.nabelsi.extra.TO_PATH", cacheMap.getPath(key));
                    downloaderIntent.putExtra("com.lanrovo.adham.nabelsi.extra.ACCEPT_HEADER", "audio/*");
                    downloaderIntent.putExtra("com.lanrovo.adham.nabelsi.extra.AUTOPLAY", playOnComplete);
                    // Tags the download with the current file name; if switchCache changes
                    // currentFile before the result arrives, the receiver hands the result to the
                    // updater for that file.
                    downloaderIntent.putExtra("com.lanrovo.adham.nabelsi.extra.AUDIO_CACHE_FILENAME", currentFile);
                    downloaderIntent.putExtra("com.lanrovo.adham.nabelsi.extra.TIMESTAMP", System.currentTimeMillis());

                    if (pendingIntentOnDownloaded != null)
                        downloaderIntent.putExtra("com.lanrovo.adham.nabelsi.extra.AUTOPLAY_INTENT", pendingIntentOnDownloaded);

                    downloaderIntent.putExtra("com.lanrovo.adham.nabelsi.extra.OVERWRITE", false);

                    ArrayList<String> unacceptable = new ArrayList<>();

                    unacceptable.add("text/html");

                    downloaderIntent.putStringArrayListExtra("com.lanrovo.adham.nabelsi.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                    // The key is recorded as pending right after the downloader starts, so a
                    // repeated call for the same key returns early at the top of this method.
                    startService(downloaderIntent);
                    addPendingDownload(key);

                    return true;
                }
            }
        }

        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;

            saveIfChanged();
            stopForeground(true);
        }
        return false;
    }

    /**
     * Ignores null or empty names and a name already being loaded; the outcome arrives through
     * AudioCacheLoaderReceiver, which clears loadingFile.
     */
    final void loadCache(String filename) {
        if (filename != null)
            if (filename.length() > 0) {
                if (!filename.equals(loadingFile)) {
                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

                    loaderIntent.putExtra("com.lanrovo.adham.nabelsi.extra.FILENAME", filename);
                    loadingFile = filename;

                    startService(loaderIntent);

                    if (filename.equals(pendingLoadFile))
                        pendingLoadFile = "";
                }
            }
    }

    /**
     * Used both by the map's delete callback and by deleteCache once a file is gone, carrying the
     * key and the deleted path.
     */
    final void broadcastDeleted(String key, String path) {
        Intent deletedIntent = new Intent();

        deletedIntent.setAction("com.lanrovo.adham.nabelsi.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.lanrovo.adham.nabelsi.extra.FROM_URI", key);
        deletedIntent.putExtra("com.lanrovo.adham.nabelsi.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Forwards to the current map; does nothing after onDestroy.
     */
    @Override
    public final void setPinned(String key, boolean shouldPin) {
        if (cacheMap != null)
            cacheMap.setPinned(key, shouldPin);
    }

    /**
     * Carries both the human-readable message and the key of the affected item, unlike
     * broadcastError.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.lanrovo.adham.nabelsi.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.lanrovo.adham.nabelsi.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.lanrovo.adham.nabelsi.extra.FILE", key);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * ArraySet is created lazily; adding a key that is already present changes nothing.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(key);
    }

    /**
     * Assigned in onCreate; every broadcast method here needs onCreate to have run first.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Returns false when there is no current map, as after onDestroy.
     */
    public final boolean isAvailable(String key) {
        if (cacheMap != null)
            return cacheMap.isAvailable(key);
        else
            return false;
    }

    /**
     * Returns false when there is no current map.
     */
    public final boolean isCached(String key) {
        if (cacheMap != null)
            return cacheMap.isCached(key);
        else
            return false;
    }

    /**
     * Returns an empty string when there is no current map; otherwise whatever the map holds for
     * the key.
     */
    public final String getCachePath(String key) {
        String path = "";
        if (cacheMap != null)
            path = cacheMap.getPath(key);
        return path;
    }

    /**
     * Sent after a load is adopted or merged, with the loaded file's name.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lanrovo.adham.nabelsi.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrovo.adham.nabelsi.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads, so receivers see only the filename, not
     * which operation stopped.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lanrovo.adham.nabelsi.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrovo.adham.nabelsi.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reacts only to results for the file in savingFile, so a late result for another name is
     * ignored. Every handled outcome clears savingFile and then starts any deferred load in
     * pendingLoadFile.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent incomingIntent) {
            String action = incomingIntent.getAction();

            if ("com.lanrovo.adham.nabelsi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = incomingIntent.getStringExtra("com.lanrovo.adham.nabelsi.extra.FILENAME");
                if (filename != null)
                    if (filename.equals(savingFile)) {
                        // Taken at receipt time, so hasChanged stays false until a later status
                        // change or load moves lastChangeTime past it.
                        lastSaveTime = System.currentTimeMillis();

                        Intent intent = new Intent();
                        intent.setAction("com.lanrovo.adham.nabelsi.AudioCache.broadcast.SAVED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.lanrovo.adham.nabelsi.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(intent);

                        // Clearing it lets startSaver accept another save of this file.
                        savingFile = "";

                        // A load deferred behind the save runs only after the save has ended;
                        // loadCache also clears pendingLoadFile itself when the names match.
                        if (pendingLoadFile != null)
                            if (pendingLoadFile.length() > 0) {
                                loadCache(pendingLoadFile);
                                pendingLoadFile = "";
                            }
                    }
            } else if ("com.lanrovo.adham.nabelsi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = incomingIntent.getStringExtra("com.lanrovo.adham.nabelsi.extra.FILENAME");
                if (filename != null)
                    if (filename.equals(savingFile)) {
                        broadcastCancelled(filename);
                        savingFile = "";

                        if (pendingLoadFile != null)
                            if (pendingLoadFile.length() > 0) {
                                loadCache(pendingLoadFile);
                                pendingLoadFile = "";
                            }
                    }
            } else if ("com.lanrovo.adham.nabelsi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = incomingIntent.getStringExtra("com.lanrovo.adham.nabelsi.extra.FILENAME");
                if (filename != null)
                    if (filename.equals(savingFile)) {
                        // A failed save is reported as the generic ERROR event, without a file
                        // name or message.
                        broadcastError();
                        savingFile = "";

                        if (pendingLoadFile != null)
                            if (pendingLoadFile.length() > 0) {
                                loadCache(pendingLoadFile);
                                pendingLoadFile = "";
                            }
                    }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles the downloader's broadcasts and acts on a result when the download was tagged with
     * currentFile or the current map already knows the key. It updates item status, re-broadcasts
     * the event, and balances activeDownloads against startDownload.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent incomingIntent) {
            String action = incomingIntent.getAction();

            String incomingAudioCacheFilename = incomingIntent.getStringExtra("com.lanrovo.adham.nabelsi.extra.AUDIO_CACHE_FILENAME");
            // False when the tag is missing. Example: a download started while currentFile was "a"
            // and then switchCache("b") ran; the tag "a" no longer matches, so the result is
            // processed here only if b's map has the key.
            boolean fileBelongsToCurrentCacheMap = ((incomingAudioCacheFilename != null) && (incomingAudioCacheFilename.equals(currentFile)));

            if ("com.lanrovo.adham.nabelsi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = incomingIntent.getStringExtra("com.lanrovo.adham.nabelsi.extra.FROM_URI");

                if ((key != null) && (key.length() > 0)) {
                    // cacheMap is used without a null check; onDestroy unregisters this receiver
                    // before it sets cacheMap to null.
                    if (fileBelongsToCurrentCacheMap || cacheMap.isAvailable(key)) {
                        String path = incomingIntent.getStringExtra("com.lanrovo.adham.nabelsi.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                        // Keeps isPending true for the rest of the download.
                        addPendingDownload(key);

                        Intent downloadingIntent = new Intent();

                        downloadingIntent.setAction("com.lanrovo.adham.nabelsi.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.lanrovo.adham.nabelsi.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.lanrovo.adham.nabelsi.extra.TO_PATH", path);

                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            // Completion pins the item, marks it DOWNLOADED, fires the autoplay PendingIntent if
            // one was supplied, broadcasts DOWNLOADED and, for tracked downloads, lowers the
            // active count.
            if ("com.lanrovo.adham.nabelsi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = incomingIntent.getStringExtra("com.lanrovo.adham.nabelsi.extra.FROM_URI");

                if ((key != null) && (key.length() > 0)) {
                    if (fileBelongsToCurrentCacheMap || cacheMap.isAvailable(key)) {
                        String path = incomingIntent.getStringExtra("com.lanrovo.adham.nabelsi.extra.TO_PATH");

                        cacheMap.setPinned(key, true);

                        cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoplay = incomingIntent.getBooleanExtra("com.lanrovo.adham.nabelsi.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // A cancelled PendingIntent is ignored, so autoplay failing never
                            // stops the bookkeeping that follows.
                            PendingIntent pendingIntentOnDownloaded = incomingIntent.getParcelableExtra("com.lanrovo.adham.nabelsi.extra.AUTOPLAY_INTENT");

                            if (pendingIntentOnDownloaded != null)
                                try {
                                    pendingIntentOnDownloaded.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                        }

                        // Computed before the key is removed from pendingDownloads, because
                        // isPending would be false afterwards and the count would never drop.
                        boolean decrementCount = fileBelongsToCurrentCacheMap || isPending(key);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);
                        if (decrementCount) {
                            activeDownloads--;

                            // Clamped at zero so extra results cannot drive the count negative;
                            // the last active download saves the map if changed and removes the
                            // notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs whether or not the block above matched the key through the current map,
                    // so a result for another cache file is always forwarded when the file name,
                    // key and path are all non-empty.
                    if (fileBelongsToCurrentCacheMap == false) {
                        String path = incomingIntent.getStringExtra("com.lanrovo.adham.nabelsi.extra.TO_PATH");

                        // the download belongs to another cache file: let the updater record it there
                        if ((incomingAudioCacheFilename != null) &&
                                (!incomingAudioCacheFilename.isEmpty()) &&
                                (key != null) &&
                                (!key.isEmpty()) &&
                                (path != null) &&
                                (!path.isEmpty())) {
                            Intent filenameIntent = new Intent("com.lanrovo.adham.nabelsi.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All of the downloader's extras are copied, including AUTOPLAY and
                            // AUTOPLAY_INTENT, before the explicit filename, key and path
                            // overwrite their own names.
                            if (incomingIntent != null)
                                filenameIntent.putExtras(incomingIntent.getExtras());
                            filenameIntent.putExtra("com.lanrovo.adham.nabelsi.extra.AUDIO_CACHE_FILENAME", incomingAudioCacheFilename);
                            filenameIntent.putExtra("com.lanrovo.adham.nabelsi.extra.KEY", key);
                            filenameIntent.putExtra("com.lanrovo.adham.nabelsi.extra.PATH", path);
                            // Started as a foreground service; its outcome comes back as
                            // AudioCacheUpdater broadcasts handled by AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, filenameIntent);
                        }
                    }
                }
            } else if ("com.lanrovo.adham.nabelsi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only updates the notification; the map and the counters are left
                // unchanged.
                String key = incomingIntent.getStringExtra("com.lanrovo.adham.nabelsi.extra.FROM_URI");

                if ((key != null) && (key.length() > 0)) {
                    if (fileBelongsToCurrentCacheMap || cacheMap.isAvailable(key)) {
                        long bytesSoFar = incomingIntent.getLongExtra("com.lanrovo.adham.nabelsi.extra.PROGRESS_BYTES", 0);
                        long bytesTotal = incomingIntent.getLongExtra("com.lanrovo.adham.nabelsi.extra.TOTAL_BYTES", 0);

                        String filename = "";
                        String path = incomingIntent.getStringExtra("com.lanrovo.adham.nabelsi.extra.TO_PATH");

                        if (path != null) {
                            filename = path;

                            // Takes the text after the last separator, for example
                            // "/data/cache/a.mp3" becomes "a.mp3"; backslash is tried only when
                            // there is no slash, and a path with neither is shown whole.
                            int afterSlash = filename.lastIndexOf('/');
                            if (afterSlash < 0)
                                afterSlash = filename.lastIndexOf('\\');
                            if (afterSlash >= 0) {
                                ++afterSlash;
                                filename = filename.substring(afterSlash);
                            }
                        }

                        // The long byte counts are narrowed to int for the progress bar, so counts
                        // above the int range wrap; missing extras default to 0.
                        Notification notification = createNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) bytesTotal, (int) bytesSoFar, false)
                                .build();

                        // Uses the same id as startForeground, so this replaces the text and
                        // progress of the foreground notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.lanrovo.adham.nabelsi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download is marked CANCELLED in the map; only a tracked download is
                // removed from pending and lowers the active count.
                String key = incomingIntent.getStringExtra("com.lanrovo.adham.nabelsi.extra.FROM_URI");

                if ((key != null) && (key.length() > 0)) {
                    if (fileBelongsToCurrentCacheMap || cacheMap.isAvailable(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheStatus.CANCELLED);

                        if (fileBelongsToCurrentCacheMap || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.lanrovo.adham.nabelsi.FileDownloader.broadcast.ERROR".equals(action)) {
                // A failed download is marked ERROR and reported. Only a tracked download is
                // removed from pending and lowers the active count.
                String key = incomingIntent.getStringExtra("com.lanrovo.adham.nabelsi.extra.FROM_URI");

                if ((key != null) && (key.length() > 0)) {
                    if (fileBelongsToCurrentCacheMap || cacheMap.isAvailable(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheStatus.ERROR);

                        String errorMessage = incomingIntent.getStringExtra("com.lanrovo.adham.nabelsi.extra.ERROR_MESSAGE");
                        // A non-empty message from the downloader is passed on in an ERROR event;
                        // otherwise the generic error is sent.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.lanrovo.adham.nabelsi.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.lanrovo.adham.nabelsi.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.lanrovo.adham.nabelsi.extra.FILE", key);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else
                            broadcastError();

                        if (fileBelongsToCurrentCacheMap || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles the outcome of a result handed to the updater for another cache file; the current
     * map is not touched. A key still pending here is removed and lowers the active count, just as
     * a direct download result would.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent incomingIntent) {
            String action = incomingIntent.getAction();

            if ("com.lanrovo.adham.nabelsi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = incomingIntent.getStringExtra("com.lanrovo.adham.nabelsi.extra.KEY");

                if ((key != null) && (key.length() > 0)) {
                    String path = incomingIntent.getStringExtra("com.lanrovo.adham.nabelsi.extra.PATH");

                    // Autoplay fires from the extras the updater sends back, which is how an
                    // autoplay request survives the hand-off to another cache file.
                    boolean autoplay = incomingIntent.getBooleanExtra("com.lanrovo.adham.nabelsi.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntentOnDownloaded = incomingIntent.getParcelableExtra("com.lanrovo.adham.nabelsi.extra.AUTOPLAY_INTENT");

                        if (pendingIntentOnDownloaded != null)
                            try {
                                pendingIntentOnDownloaded.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                    }

                    // A key that is not pending is still announced as DOWNLOADED, but leaves the
                    // counter alone.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.lanrovo.adham.nabelsi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update is not re-broadcast; only the pending set and the counter
                // change, and only for a pending key.
                String key = incomingIntent.getStringExtra("com.lanrovo.adham.nabelsi.extra.KEY");

                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.lanrovo.adham.nabelsi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An update error is not re-broadcast either; a pending key is removed and lowers
                // the active count.
                String key = incomingIntent.getStringExtra("com.lanrovo.adham.nabelsi.extra.KEY");

                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) { if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }

                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;

                    saveIfChanged();
                    stopForeground(true);
                }
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles loader results. A normal load is adopted only if its file is still currentFile. A
     * merge-and-delete load folds another file's map into the current one and retires that file.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent incomingIntent) {
            String action = incomingIntent.getAction();

            if ("com.lanrovo.adham.nabelsi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = incomingIntent.getStringExtra("com.lanrovo.adham.nabelsi.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0))
                {
                    // Without this flag the loader was started by loadCache; with it, the file
                    // being loaded is a different cache file to absorb into the current one.
                    boolean mergeAndDelete = incomingIntent.getBooleanExtra("com.lanrovo.adham.nabelsi.extra.MERGE_AND_DELETE", false);

                    if (!mergeAndDelete) {
                        // A load that finishes after currentFile has moved on is ignored, and
                        // loadingFile stays set.
                        if (filename.equals(currentFile)) {
                            switchCache(filename, true);

                            if (filename.equals(pendingLoadFile))
                                pendingLoadFile = "";

                            // Marked as changed so the next saveIfChanged writes the merged
                            // result.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    } else {
                        boolean notify = false;

                        // merge the loaded map into the current one, then delete the loaded file
                        if (filename.length() > 0 && filename.equals(currentFile) == false) {
                            // Needs the loaded map to be in the registry. The loaded map absorbs
                            // the current map's entries and becomes current under currentFile.
                            // Example: currentFile "main" and loaded "old"; "old" gets main's
                            // entries, is registered as "main", its file is deleted, and
                            // "notfound_old" is set.
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteCallback = cacheCallback;
                                    map.statusListener = statusListener;
                                    if (map != cacheMap)
                                        if (cacheMap != null)
                                            map.mergeFrom(cacheMap);
                                    cacheMap = map;
                                    registerCacheMap(currentFile, cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the cache file lives.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // Deletion runs asynchronously and its result is ignored; the
                                    // map is already merged.
                                    FileDeleteTask deleteFileTask = new FileDeleteTask(
                                            (deleted) -> {
                                            });
                                    deleteFileTask.execute(path);
                                }

                                // Recording the file as not found lets wasNotFound report it
                                // later; the registry entry under the old name is then dropped.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null) {
                                    if (filename.length() > 0) {
                                        if (cacheMaps != null) {
                                            cacheMaps.remove(filename);
                                        }
                                    }
                                }

                                notify = true;
                            }
                        }

                        // LOADED is broadcast only when a registered map was actually merged.
                        if (notify) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                }
            } else if ("com.lanrovo.adham.nabelsi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Reported only when the cancellation is for the file currently loading.
                String filename = incomingIntent.getStringExtra("com.lanrovo.adham.nabelsi.extra.FILENAME");
                if (filename != null)
                    if (filename.equals(loadingFile)) {
                        broadcastCancelled(filename);
                        loadingFile = "";
                    }
            } else if ("com.lanrovo.adham.nabelsi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // For merge-and-delete the missing file is only recorded through markNotFound,
                // with no broadcast; for a normal load that is still current it is reported as a
                // generic error and the load state is cleared.
                String filename = incomingIntent.getStringExtra("com.lanrovo.adham.nabelsi.extra.FILENAME");

                boolean mergeAndDelete = incomingIntent.getBooleanExtra("com.lanrovo.adham.nabelsi.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this, filename);
                else if (filename != null)
                    if (filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
            } else if ("com.lanrovo.adham.nabelsi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors from merge-and-delete loads are dropped; errors from the current normal
                // load are reported as the generic error.
                String filename = incomingIntent.getStringExtra("com.lanrovo.adham.nabelsi.extra.FILENAME");

                boolean mergeAndDelete = incomingIntent.getBooleanExtra("com.lanrovo.adham.nabelsi.extra.MERGE_AND_DELETE", false);

                if (!mergeAndDelete)
                    if (filename != null)
                        if (filename.equals(loadingFile)) {
                            broadcastError();
                            loadingFile = "";
                        }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Plain download: uses the cache when the file exists, no autoplay, no callback intent.
     */
    public final boolean downloadFile(String key) {
        boolean playOnComplete = false;
        boolean forceDownload = false;
        return startDownload(key, forceDownload, playOnComplete, null);
    }

    /**
     * Returns CacheItem.empty() when there is no current map.
     */
    @Override
    public final CacheItem getItem(String key) {
        if (cacheMap != null)
            return cacheMap.getCacheItem(key);
        else
            return CacheItem.empty();
    }

    /**
     * Requires a map, a non-empty key, available network and a cached entry, and returns false
     * otherwise. It returns true when deletion has started, when the file is already gone, or when
     * the stored path is empty. Only the first case broadcasts, after the asynchronous delete
     * finishes.
     */
    public final boolean deleteCache(String key) {
        if (cacheMap != null)
            if ((key != null) && (key.length() > 0))
                if (NetworkChecker.isAvailable())
                    if (cacheMap.isCached(key)) {
                        String path = cacheMap.getPath(key);

                        if ((path != null) && (path.length() > 0)) {
                            if (new File(path).exists()) {
                                // The callback runs after the delete completes and then unpins the
                                // item and resets it to READY before broadcasting DELETED; a
                                // failed delete only reports the error.
                                FileDeleteTask deleteFileTask = new FileDeleteTask(
                                        (deleted) -> {
                                            if (deleted) {
                                                cacheMap.setPinned(key, false);
                                                cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                                                broadcastDeleted(key, path);
                                            } else
                                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                        });
                                deleteFileTask.execute(path);
                                return true;
                            } else {
                                // The file is already gone, so the entry is reset at once and no
                                // DELETED event is sent.
                                cacheMap.setPinned(key, false);
                                cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                                return true;
                            }
                        } else
                            return true;
                    }
        return false;
    }

    /**
     * False when the set is null or the key is null.
     */
    final boolean isPending(String key) {
        if ((pendingDownloads != null) && (key != null) && (pendingDownloads.contains(key)))
            return true;
        else
            return false;
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Sets up the broadcast manager and notification channel first, because the receivers and
     * startDownload depend on them. Each receiver is registered only if its field is still null.
     * savingFile and loadingFile are reset when their receivers register.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O; the id must equal the "audio_cache" id used by
        // createNotificationBuilder, and low importance with no lights, vibration or badge keeps
        // download progress unobtrusive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //create notification channel
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Ensures the service always works on a map of its own and never edits
        // AudioCacheMap.EMPTY.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
            cacheMap = new AudioCacheMap(cacheCallback);
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanrovo.adham.nabelsi.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.lanrovo.adham.nabelsi.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.lanrovo.adham.nabelsi.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.lanrovo.adham.nabelsi.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.lanrovo.adham.nabelsi.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanrovo.adham.nabelsi.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.lanrovo.adham.nabelsi.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.lanrovo.adham.nabelsi.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);

                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanrovo.adham.nabelsi.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.lanrovo.adham.nabelsi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.lanrovo.adham.nabelsi.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.lanrovo.adham.nabelsi.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);

                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanrovo.adham.nabelsi.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.lanrovo.adham.nabelsi.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.lanrovo.adham.nabelsi.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Receivers are unregistered first, so no helper result can reach them after cacheMap becomes
     * null. A save is then started if needed, but its result is no longer observed. Callbacks are
     * detached because the map may still be held in the static registry.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The intent and its action must be non-null, since the action is compared directly. START and
     * SET_ITEM only make sure the service is running. SAVE_CACHE and LOAD_CACHE fall back to
     * currentFile when no FILENAME is given. START_NOT_STICKY means the system does not recreate
     * the service after killing it unless start intents are still waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.lanrovo.adham.nabelsi.AudioCache.action.START")) {

        } else if (action.equals("com.lanrovo.adham.nabelsi.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.lanrovo.adham.nabelsi.extra.FILENAME");

            if ((filename == null) || (filename.length() == 0))
                if ((currentFile != null) && (currentFile.length() > 0))
                    filename = currentFile;

            // With ONLY_IF_CHANGED the save runs only when hasChanged reports a change; otherwise
            // it always runs, subject to startSaver's own checks.
            if (intent.getBooleanExtra("com.lanrovo.adham.nabelsi.extra.ONLY_IF_CHANGED", false)) {
                if (hasChanged())
                    saveCache(filename);
            } else
                saveCache(filename);
        } else if (action.equals("com.lanrovo.adham.nabelsi.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.lanrovo.adham.nabelsi.extra.FILENAME");

            if ((filename == null) || (filename.length() == 0))
                if ((currentFile != null) && (currentFile.length() > 0))
                    filename = currentFile;

            loadCache(filename);
        } else if (action.equals("com.lanrovo.adham.nabelsi.AudioCache.action.SET_ITEM"))
        {

        } else if (action.equals("com.lanrovo.adham.nabelsi.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE here becomes forceDownload, so the cache check is skipped and the file is
            // fetched again.
            String key = intent.getStringExtra("com.lanrovo.adham.nabelsi.extra.FROM_URI");
            boolean forceDownload = intent.getBooleanExtra("com.lanrovo.adham.nabelsi.extra.OVERWRITE", false);
            boolean playOnComplete = intent.getBooleanExtra("com.lanrovo.adham.nabelsi.extra.AUTOPLAY", false);
            PendingIntent pendingIntentOnDownloaded = intent.getParcelableExtra("com.lanrovo.adham.nabelsi.extra.AUTOPLAY_INTENT");

            startDownload(key, forceDownload, playOnComplete, pendingIntentOnDownloaded);
        } else if (action.equals("com.lanrovo.adham.nabelsi.AudioCache.action.DELETE")) {
            // Returns silently when deleteCache refuses; the result is not reported.
            String key = intent.getStringExtra("com.lanrovo.adham.nabelsi.extra.FROM_URI");

            deleteCache(key);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
