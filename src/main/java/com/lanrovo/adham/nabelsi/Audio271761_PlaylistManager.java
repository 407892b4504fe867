/*
 * Runs playlist commands on an IntentService worker thread: loading a saved playlist from a
 * private file, expanding the current playlist with tracks taken from string-array resources, and
 * saving a playlist back to a file. Commands arrive as intents and onHandleIntent handles them one
 * at a time, while a cancel intent is acted on at once in onStartCommand on the main thread by
 * setting a flag and cancelling the running loader or expander. The shared state is the static
 * current playlist, which loads and expansions replace, and a status that setStatus keeps both in
 * a field and in SharedPreferences so other components can poll it. Results and errors go out as
 * local broadcasts carrying the file name, the playlist id or the status name.
 */
package com.lanrovo.adham.nabelsi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio271761_PlaylistManager extends IntentService {
	// Identifiers
    static private final String ACTION_PREFIX = "com.lanrovo.adham.nabelsi.Audio271761.PlaylistManager.";
    /**
     * Extras use a prefix of their own, which differs from the prefix used for actions and
     * broadcasts.
     */
    static private final String EXTRA_PREFIX = "com.lanrovo.adham.nabelsi.PlaylistManager.";
    static private final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    // Commands
    static private final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static private final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static private final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static private final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Extra values for commands
    static private final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static private final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static private final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static private final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static private final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static private final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static private final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    // Broadcasts
    static private final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static private final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static private final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static private final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static private final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    // Extra values for broadcasts
    static private final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static private final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    // SharedPreferences
    static private final String SHARED_PREFS_FILE_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    static private final String STATUS_SHARED_PREF_KEY = "STATUS";
	// Local variables
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * These hold the running load or save and the running expansion so the main thread can cancel
     * them; neither is cleared after use, so each keeps the last operation of this instance.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * A cancel intent sets it and nothing resets it, so every later command handled by this
     * instance sees it.
     */
    private volatile boolean cancelled;
    /**
     * It is static, so it outlives each service instance and is what getCurrentPlaylist hands to
     * other components.
     */
    private static Playlist currentPlaylist;

    public Audio271761_PlaylistManager() {
        super("Audio271761_PlaylistManager");
    }

    static public String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Only LOAD has a factory here; the intent carries the file name and an explicit max age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio271761_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 disables the staleness check
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return loadIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread when the intent arrives, before it is queued, so a cancel
        // acts at once instead of waiting behind the operation it is meant to stop.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set a flag so that long-running operations and subsequent operations in the queue
                // can be cancelled abruptly
                cancelled = true;
                // Marks whichever loader is current, for a load or a save, as cancelled;
                // loadPlaylist and onHandleIntent check that state afterwards.
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent still goes into the queue, where onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Make sure that any possible ongoing long-running operations are cancelled
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null) {
                if (fileLoader.state == Playlist.PlaylistFile.FileState.PENDING ||
                        fileLoader.state == Playlist.PlaylistFile.FileState.RUNNING) {
                    fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
                    expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD sets LOADING, then FRESH, STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING
            // depending on the outcome.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Get file name from intent
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Get stale duration from intent
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    // Do the loading (will be aborted if cancellation has been requested)
                    Playlist newPlaylist = loadPlaylist(fileName, maxAge);

                    // Check for cancellation requests when loading was completed
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }

                    // Send off notification that loading is completed, depending on the result
                    if (newPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Update global playlist var with the playlist object
                        setCurrentPlaylist(newPlaylist);
                        loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on the current playlist, and fails with ERROR_EXPANDING and an
                // error broadcast without ids when there is none.
                setStatus(PlaylistStatus.EXPANDING);
                // The static is read once, so a concurrent setCurrentPlaylist cannot swap the
                // playlist midway.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist newPlaylist = null;
                    // Get resources
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Save attributes
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing file name passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Make sure the operations are still relevant
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so that a cancel in onStartCommand can stop
                            // addTracks while it runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.tracks);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                // Copy the attributes of the playlist to the expander
                                expander.title = playlist.title;
                                expander.subtitle = playlist.subtitle;
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                // Expand: this is a potentially long step
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Exit if operation got cancelled
                    if (expander != null && expander.isCancelled()) {
                        // A cancel during addTracks lands here, and newPlaylist is then ignored
                        // even if build returned one.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // Act according to result
                    if (newPlaylist != null) {
                        // The order is status, then AudioService, then current playlist, then
                        // broadcast, then the optional save, which moves the status on to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, so playback follows its tracks.
                        AudioService.onPlaylistReplaced(newPlaylist);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(newPlaylist);
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                        // Save playlist if caller requested it
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, fileName);
                        }
                    } else {
                        // Reached when build returned null or the resources could not be obtained.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static current playlist is at this moment; if there is none,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Get file name from intent
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Do the saving (will be aborted if cancellation has been requested)
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    // Save a playlist to a private file and broadcast the result
    private void savePlaylist(Playlist playlist, String fileName) {
        // Validate input values
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // This replaces the field, so onDestroy now sees a save and, with status SAVING, does not
        // mark it cancelled.
        fileLoader = new Playlist.PlaylistFile(playlist);
        if (fileLoader == null) {
            return;
        }

        // The inner try records the loader's state, and the outer try turns any IOException,
        // including one from flush or close, into ERROR_SAVING and an error broadcast.
        try {
            // Update status with the "operation-in-progress" code value
            fileLoader.state = Playlist.PlaylistFile.FileState.RUNNING;
            // Wrap the file output stream in a stream that can write higher-level data types
            DataOutputStream dos = null;
            // MODE_PRIVATE opens the file for this app only and replaces its existing content.
            try {
                // If file does not exist, it will be auto-created
                dos = new DataOutputStream(new BufferedOutputStream(
                        openFileOutput(fileName, Context.MODE_PRIVATE)));

                // Write to file
                fileLoader.write(dos);

                // Update status with the "operation finished successfully" value
                fileLoader.state = Playlist.PlaylistFile.FileState.DONE;
            } catch (IOException e) {
                // Update status with the "operation finished with error" value
                fileLoader.state = Playlist.PlaylistFile.FileState.FAILED;
                // Rethrown after the finally block has closed the stream, so the outer handler
                // reports it.
                throw e;
            } finally {
                if (dos != null) {
                    // flush sits in its own try so that close still runs when flush throws.
                    try {
                        dos.flush();
                    } finally {
                        dos.close();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // Send off a broadcast to notify other components that saving has completed successfully
        setStatus(PlaylistStatus.SAVED);
        // Reached only when writing, flushing and closing all succeeded, and the status is SAVED
        // before the broadcast goes out.
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(savedIntent);
    }

    // Load a playlist from a private file; returns null if it is missing, stale, cancelled or unreadable
    private Playlist loadPlaylist(String fileName, long maxAge) {
        // Every failure path returns null and leaves the reason in status for the not-loaded
        // broadcast.
        Playlist newPlaylist = null;

        // Load PlaylistFile
        fileLoader = new Playlist.PlaylistFile();
        if (fileLoader != null) {
            // The time is taken before load so that the age below is measured from the moment
            // loading began.
            try {
                // Get the fetching time before loading
                long loadTime = System.currentTimeMillis();
                // Perform the loading operation
                fileLoader.load(this, fileName);

                // Make sure that loading was successful
                if (fileLoader.isCancelled() ||
                        fileLoader.state == Playlist.PlaylistFile.FileState.FAILED) {
                    // A cancelled load returns null without a status change, and the caller's
                    // cancellation check then sets CANCELLED_LOADING.
                    if (fileLoader.state == Playlist.PlaylistFile.FileState.FAILED)
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return newPlaylist;
                }

                // Compute "age" of data
                long age = loadTime - fileLoader.savedTimeMillis;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    // Playlist data is "stale" (expired)
                    setStatus(PlaylistStatus.STALE);
                    return newPlaylist;
                }

                // If those checks pass, then the playlist is "fresh"
                newPlaylist = new Playlist(fileLoader, this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here, before the caller's cancellation check and
                // before the loaded broadcast.
                AudioService.onPlaylistLoaded(newPlaylist);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before the broader IOException, so a missing
                // file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                return newPlaylist;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return newPlaylist;
            }
        }
        return newPlaylist;
    }

    /**
     * Called from onHandleIntent on the worker thread after a load or an expansion.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status last stored by setStatus, or UNKNOWN when none has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_FILE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_SHARED_PREF_KEY)) {
                // valueOf turns the stored enum name back into a constant.
                status = PlaylistStatus.valueOf(
                        prefs.getString(STATUS_SHARED_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * True while the stored status is a load or an expansion.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * True for SAVING and also for EXPANDING.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously, so the stored value is in place before the broadcast that
     * callers send next.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        // Persist the status so that it can be read by other components
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_SHARED_PREF_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra carries the current status name, such as CANCELLED_LOADING or ERROR_SAVING,
     * and the file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
}
