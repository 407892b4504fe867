package com.lanrovo.adham.nabelsi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The launcher screen: a list of the current playlist's track titles. A tap plays the track, a
 * long press shows its tags. On start it loads the playlist file and then expands the playlist
 * through Audio271761_PlaylistManager, and binds AudioCacheService to the app's cache file.
 * Receiver, connection and tasks are named nested classes and everything else is a lambda, so
 * javac numbers no anonymous class among the Audio271761$16 to $19 callbacks.
 */
public class Audio271761 extends ListActivity {
    static final String PLAYLIST_FILE = "playlist";
    static final String CACHE_FILE = "audio_cache";
    static final long INFO_TIMEOUT_MILLIS = 10000;

    static private final String BROADCAST_PREFIX = Audio271761_PlaylistManager.getActionPrefix() + "broadcast.";

    String failedTrackUrl;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoSource;
    boolean showTrackInfo;

    /** Dialog 2's message, built by access$5100. */
    private String infoText;

    /** The Audio271761$18 posted for the running info read; null when none is awaited. */
    private Runnable pendingInfoTimeout;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AudioItem> items = new ArrayList<>();
    private final PlaylistReceiver receiver = new PlaylistReceiver();
    private final CacheConnection connection = new CacheConnection();
    private final TrackLoader trackLoader = new TrackLoader(CACHE_FILE);
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        setListAdapter(adapter);
        getListView().setOnItemLongClickListener((parent, view, position, id) -> {
            readTrackInfo(items.get(position));
            return true;
        });

        // The manager's broadcasts carry CATEGORY_DEFAULT, so the filter must have it too.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
        filter.addAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
        filter.addAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        startService(Audio271761_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        access$5300(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        AudioItem item = items.get(position);
        trackLoader.load(item.source, new Audio271761$16(this, item));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2:
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> showTrackInfo = false)
                    .create();
        case 3:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /** Fills the list with the current playlist's track titles. */
    private void showPlaylist() {
        items.clear();
        adapter.clear();
        for (AudioItem track : Audio271761_PlaylistManager.getCurrentPlaylist().tracks) {
            items.add(track);
            adapter.add(track.title);
        }
    }

    /**
     * Shows the progress dialog and reads the item's tags on a worker; Audio271761$18 shows what
     * is known if no answer has come within INFO_TIMEOUT_MILLIS.
     */
    private void readTrackInfo(AudioItem item) {
        showDialog(3);
        Runnable timeout = new Audio271761$18(this, item);
        pendingInfoTimeout = timeout;
        handler.postDelayed(timeout, INFO_TIMEOUT_MILLIS);
        new InfoReader(item, timeout).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Plays the loaded track: AudioService's PLAY with the loaded source and the item's source. */
    static void access$3300(Audio271761 owner, AudioItem item, LoadedTrack track) {
        owner.startService(AudioService.createPlayIntent(owner, track.source, item.source));
    }

    /** Builds dialog 2's text from the info fields, one line each, leaving blank ones out. */
    static void access$5100(Audio271761 owner) {
        String[] labels = {"Artist", "Album", "Genre", "Comment", "Source"};
        String[] values = {owner.infoArtist, owner.infoAlbum, owner.infoGenre, owner.infoComment, owner.infoSource};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++)
            if (!TextUtils.isEmpty(values[i]))
                text.append(text.length() > 0 ? "\n" : "").append(labels[i]).append(": ").append(values[i]);
        owner.infoText = text.toString();
    }

    /** Stops waiting for the info read: the timeout is removed and a later answer is ignored. */
    static void access$5300(Audio271761 owner) {
        owner.handler.removeCallbacks(owner.pendingInfoTimeout);
        owner.pendingInfoTimeout = null;
    }

    /** Drops the managed dialog 2, so that showDialog(2) builds it afresh. */
    static void access$5500(Audio271761 owner) {
        owner.removeDialog(2);
    }

    /**
     * When loading ends, with or without a playlist, makes sure there is a current one and sends
     * the manager's EXPAND command; the list shows the current playlist after every broadcast.
     */
    private class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!(BROADCAST_PREFIX + "PLAYLIST_EXPANDED").equals(intent.getAction())) {
                if (Audio271761_PlaylistManager.getCurrentPlaylist() == null)
                    Audio271761_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_FILE,
                            getString(R.string.app_name), "", "", "", new ArrayList<>()));
                Intent expandIntent = new Intent("com.lanrovo.adham.nabelsi.Audio271761.PlaylistManager.action.EXPAND",
                        null, Audio271761.this, Audio271761_PlaylistManager.class);
                expandIntent.putExtra("com.lanrovo.adham.nabelsi.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
                expandIntent.putExtra("com.lanrovo.adham.nabelsi.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
                expandIntent.putExtra("com.lanrovo.adham.nabelsi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
                expandIntent.putExtra("com.lanrovo.adham.nabelsi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types);
                expandIntent.putExtra("com.lanrovo.adham.nabelsi.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
                expandIntent.putExtra("com.lanrovo.adham.nabelsi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
                startService(expandIntent);
            }
            showPlaylist();
        }
    }

    /** Once bound, makes AudioCacheService load from and save to CACHE_FILE. */
    private static class CacheConnection implements ServiceConnection {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            ((ServiceBinder<AudioCacheService>) service).getService().switchCache(CACHE_FILE, true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * Reads artist, album and genre with MediaMetadataRetriever from the cached file or the URL;
     * the TrackInfo is null when all three are missing. Back on the main thread the answer goes
     * to Audio271761$17, or to Audio271761$19 when the read threw, but only while its timeout is
     * still the pending one.
     */
    private class InfoReader extends AsyncTask<Void, Void, TrackInfo> {
        private final AudioItem item;
        private final Runnable timeout;
        private boolean failed;

        InfoReader(AudioItem item, Runnable timeout) {
            this.item = item;
            this.timeout = timeout;
        }

        @Override
        protected TrackInfo doInBackground(Void... params) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                String path = trackLoader.getCachedPath(item.source);
                if (path != null)
                    retriever.setDataSource(path);
                else
                    retriever.setDataSource(item.source, new HashMap<>());
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                if (artist == null && album == null && genre == null)
                    return null;
                return new TrackInfo(artist, album, genre);
            } catch (RuntimeException e) {
                failed = true;
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    // Declared only because release() is AutoCloseable's close() since API 29.
                }
            }
        }

        @Override
        protected void onPostExecute(TrackInfo info) {
            if (pendingInfoTimeout != timeout)
                return;
            if (failed) {
                access$5300(Audio271761.this);
                new Audio271761$19(Audio271761.this).run();
            } else
                new Audio271761$17(Audio271761.this, item).onTrackInfo(info);
        }
    }
}
