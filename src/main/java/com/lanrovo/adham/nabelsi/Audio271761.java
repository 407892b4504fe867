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
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The launcher screen: a list of the current playlist's track titles. A tap plays the track, a
 * long press shows its tags. On start it loads the playlist file and then expands the playlist
 * through Audio271761_PlaylistManager, and binds AudioCacheService to the app's cache file.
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

    /** Dialog 2's message, built by buildInfoText. */
    private String infoText;

    /** The InfoTimeout posted for the running info read; null when none is awaited. */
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
        stopWaitingForInfo(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        AudioItem item = items.get(position);
        trackLoader.load(item.source, new TrackLoadListener(this, item));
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
     * Shows the progress dialog and reads the item's tags on a worker; InfoTimeout shows what
     * is known if no answer has come within INFO_TIMEOUT_MILLIS.
     */
    private void readTrackInfo(AudioItem item) {
        showDialog(3);
        Runnable timeout = new InfoTimeout(this, item);
        pendingInfoTimeout = timeout;
        handler.postDelayed(timeout, INFO_TIMEOUT_MILLIS);
        new InfoReader(item, timeout).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Plays the loaded track: AudioService's PLAY with the loaded source and the item's source. */
    static void playLoadedTrack(Audio271761 owner, AudioItem item, LoadedTrack track) {
        owner.startService(AudioService.createPlayIntent(owner, track.source, item.source));
    }

    /** Builds dialog 2's text from the info fields, one line each, leaving blank ones out. */
    static void buildInfoText(Audio271761 owner) {
        String[] labels = {"Artist", "Album", "Genre", "Comment", "Source"};
        String[] values = {owner.infoArtist, owner.infoAlbum, owner.infoGenre, owner.infoComment, owner.infoSource};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++)
            if (!TextUtils.isEmpty(values[i]))
                text.append(text.length() > 0 ? "\n" : "").append(labels[i]).append(": ").append(values[i]);
        owner.infoText = text.toString();
    }

    /** Stops waiting for the info read: the timeout is removed and a later answer is ignored. */
    static void stopWaitingForInfo(Audio271761 owner) {
        owner.handler.removeCallbacks(owner.pendingInfoTimeout);
        owner.pendingInfoTimeout = null;
    }

    /** Drops the managed dialog 2, so that showDialog(2) builds it afresh. */
    static void removeInfoDialog(Audio271761 owner) {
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
     * to InfoCallback, or to InfoFailure when the read threw, but only while its timeout is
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
                stopWaitingForInfo(Audio271761.this);
                new InfoFailure(Audio271761.this).run();
            } else
                new InfoCallback(Audio271761.this, item).onTrackInfo(info);
        }
    }

    static final class TrackLoadListener implements TrackLoader.Listener
    {
        final Audio271761 owner;
        final AudioItem item;

        TrackLoadListener(Audio271761 audio271761, AudioItem audioitem) {
            owner = audio271761;
            item = audioitem;
        }

        @Override
        public final void onTrackLoaded(LoadedTrack loadedtrack)
        {
            // A loaded track is handed back to the owner together with the item it was requested for.
            Audio271761.playLoadedTrack(owner, item, loadedtrack);
        }

        @Override
        public final void onLoadFailed(String url, int statusCode)
        {
            // Only codes -3 and -1 record the failing URL on the owner; any other code is dropped.
            switch (statusCode)
            {
            case -3:
            case -1:
                owner.failedTrackUrl = url;
                break;
            }
        }
    }

    static final class InfoCallback implements TrackInfoCallback
    {
        final Audio271761 owner;
        final AudioItem item;


        InfoCallback(Audio271761 audio271761, AudioItem audioitem){
            super();

            owner = audio271761;
            item = audioitem;
        }


        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            owner.removeDialog(3);
            Audio271761.stopWaitingForInfo(owner);

            owner.infoTitle = item.title;

            // With no track info, artist, album and genre are blank, so only the title and source
            // remain.
            if(trackinfo != null)
            {
                owner.infoArtist = trackinfo.artist;
                owner.infoAlbum = trackinfo.album;
                owner.infoGenre = trackinfo.genre;
            }
            else
            {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoGenre = "";
            }

            owner.infoComment = "";
            owner.infoSource = item.source;
            Audio271761.buildInfoText(owner);

            owner.showTrackInfo = true;
            Audio271761.removeInfoDialog(owner);
            owner.showDialog(2);
        }
    }

    static final class InfoTimeout implements Runnable
    {
        final Audio271761 owner;
        final AudioItem item;


        @Override
        public final void run()
        {
            owner.removeDialog(3);
            Audio271761.stopWaitingForInfo(owner);
            Audio271761.removeInfoDialog(owner);

            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
            owner.infoComment = "";
            owner.infoSource = item.source;
            Audio271761.buildInfoText(owner);

            owner.showTrackInfo = true;
            owner.showDialog(2);
        }


        InfoTimeout(Audio271761 audio271761, AudioItem audioitem){
            super();

            owner = audio271761;
            item = audioitem;
        }
    }

    static final class InfoFailure implements Runnable
    {
        final Audio271761 owner;

        @Override
        public final void run()
        {
            owner.removeDialog(3);
            Toast.makeText(owner,R.string.unable_to_get_track_info , Toast.LENGTH_LONG).show();
        }

        InfoFailure(Audio271761 audio271761){
            super();
            owner = audio271761;
        }
    }
}
