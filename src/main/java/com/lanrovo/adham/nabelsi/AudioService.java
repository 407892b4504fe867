package com.lanrovo.adham.nabelsi;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;
import java.util.List;

/**
 * The app's player. PLAY plays a source (a URL or a cached file's path) for a playlist item; when
 * the track ends it goes on with the next track of the playlist and stops after the last.
 */
public class AudioService extends Service {
    static private final String ACTION_PLAY = "com.lanrovo.adham.nabelsi.AudioService.action.PLAY";
    static private final String EXTRA_SOURCE = "com.lanrovo.adham.nabelsi.extra.SOURCE";
    static private final String EXTRA_ITEM_SOURCE = "com.lanrovo.adham.nabelsi.extra.ITEM_SOURCE";
    // The playlist the next tracks come from, handed over by the playlist manager
    private static volatile Playlist playlist;
    MediaPlayer player;
    // Source of the playlist item being played
    String itemSource;

    static Intent createPlayIntent(Context context, String source, String itemSource) {
        Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(EXTRA_SOURCE, source);
        intent.putExtra(EXTRA_ITEM_SOURCE, itemSource);
        return intent;
    }

    static void onPlaylistLoaded(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    static void onPlaylistReplaced(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(EXTRA_SOURCE), intent.getStringExtra(EXTRA_ITEM_SOURCE));
        }
        return START_NOT_STICKY;
    }

    // Replaces the current track with source
    private void play(String source, String newItemSource) {
        itemSource = newItemSource;
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(mp -> mp.start());
        player.setOnCompletionListener(mp -> playNext());
        try {
            player.setDataSource(source);
            player.prepareAsync();
        } catch (IOException e) {
            player.release();
            player = null;
        }
    }

    // Plays the track after the current item, or stops after the last
    private void playNext() {
        Playlist current = playlist;
        if (current != null) {
            List<AudioItem> tracks = current.tracks;
            for (int i = 0; i < tracks.size() - 1; i++) {
                if (tracks.get(i).source.equals(itemSource)) {
                    AudioItem next = tracks.get(i + 1);
                    play(next.source, next.source);
                    return;
                }
            }
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
