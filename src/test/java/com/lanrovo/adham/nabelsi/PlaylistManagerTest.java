/*
 * Robolectric tests drive the playlist manager service through its start intents and check three
 * results of each command: the status it persists, the local broadcasts it sends and the static
 * current playlist. Each test starts from the state setUp leaves. It builds intents with command
 * or expand and runs them synchronously through run, which relies on TestHelper to execute queued
 * services and deliver broadcasts. Playlists are compared by their dump string. The last test
 * hands an expanded playlist to AudioService and steps the shadow media player through every
 * track.
 */
package com.lanrovo.adham.nabelsi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * P prefixes both action names (after "action.") and broadcast names (after "broadcast."); X
     * prefixes every extra key.
     */
    private static final String P = "com.lanrovo.adham.nabelsi.Audio271761.PlaylistManager.";
    private static final String X = "com.lanrovo.adham.nabelsi.PlaylistManager.extra.";
    private static final String OWN = "http://example.com/own.mp3";
    private static final String FIRST = "http://example.com/audio/first.mp3";
    /**
     * Broadcasts heard by the receiver from setUp, in arrival order; run clears it, so last only
     * sees the current command's broadcasts.
     */
    private List<Intent> received;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestHelper.resetBroadcasts();
        // The current playlist is static and outlives a test, so it is nulled here so that every
        // test starts without one.
        Audio271761_PlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        received = TestHelper.record(P + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
    }

    /**
     * Every track gets title "Mine", description "d" and type audio/mpeg, and the id is always
     * "pl-1", which the tests compare against the PLAYLIST_ID extra.
     */
    private static Playlist playlist(String... sources) {
        List<AudioItem> tracks = new ArrayList<>();
        for (String s : sources) tracks.add(new AudioItem(s, "Mine", "d", "audio/mpeg"));
        return new Playlist("pl-1", "T", "S", "D", "art.png", tracks);
    }

    private static String dump(Playlist p) {
        StringBuilder b = new StringBuilder(p.id + p.title + p.subtitle + p.description + p.artwork);
        for (AudioItem t : p.tracks) b.append('|').append(t.source + t.title + t.description + t.type);
        return b.toString();
    }

    /**
     * The intent names the manager class explicitly and has no data URI, so startService queues it
     * for that service.
     */
    private Intent command(String action, String fileName) {
        return new Intent(P + "action." + action, null, app, Audio271761_PlaylistManager.class)
                .putExtra(X + "FILENAME", fileName);
    }

    /**
     * The four array resources supply the bundled tracks that EXPAND appends; SAVE_AFTER_EXPANDING
     * decides whether the result is also written to the file.
     */
    private Intent expand(String fileName, boolean save) {
        return command("EXPAND", fileName).putExtra(X + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(X + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", save);
    }

    /**
     * The intent only sits in Robolectric's started-service queue until runStartedServices creates
     * the service, runs it and idles the main looper. The status returned is the one the service
     * persisted, not one taken from a broadcast.
     */
    private PlaylistStatus run(Intent intent) throws Exception {
        received.clear();
        app.startService(intent);
        TestHelper.runStartedServices();
        return Audio271761_PlaylistManager.readStatus(app);
    }

    /**
     * Returns the latest matching broadcast, or null if none arrived, which the assertNull checks
     * rely on.
     */
    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent i : received) if (i.getAction().equals(P + "broadcast." + broadcast)) found = i;
        return found;
    }

    private String status(String broadcast) {
        return last(broadcast).getStringExtra(X + "STATUS");
    }

    /**
     * Nulling the playlist after saving means a later load can only have its content from the
     * file.
     */
    private void save(Playlist p) throws Exception {
        Audio271761_PlaylistManager.setCurrentPlaylist(p);
        assertEquals(PlaylistStatus.SAVED, run(command("SAVE", "pl")));
        Audio271761_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void loadRestoresSavedPlaylist() throws Exception {
        Playlist saved = playlist(OWN, FIRST);
        save(saved);
        assertEquals(PlaylistStatus.FRESH, run(Audio271761_PlaylistManager.createLoadIntent(app, "pl")));
        assertEquals("pl-1", last("PLAYLIST_LOADED").getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(dump(saved), dump(Audio271761_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void loadReportsMissingStaleUnreadableAndUnnamedFiles() throws Exception {
        assertEquals(PlaylistStatus.NOT_FOUND, run(command("LOAD", "missing")));
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));

        save(playlist(OWN));
        // Overwrites the first eight bytes of the saved file with a time one hour (3,600,000 ms)
        // ago. Against the 60,000 ms maximum age below, the load is reported as STALE.
        try (RandomAccessFile f = new RandomAccessFile(app.getFileStreamPath("pl"), "rw")) {
            f.writeLong(System.currentTimeMillis() - 3_600_000);
        }
        assertEquals(PlaylistStatus.STALE, run(command("LOAD", "pl").putExtra(X + "MAX_AGE_MILLISECS", 60_000L)));
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));

        try (RandomAccessFile f = new RandomAccessFile(app.getFileStreamPath("pl"), "rw")) {
            // Cutting the file to 12 bytes leaves the playlist unreadable, so the load fails and
            // no current playlist is set.
            f.setLength(12);
        }
        assertEquals(PlaylistStatus.ERROR_LOADING, run(command("LOAD", "pl")));
        assertEquals("ERROR_LOADING", status("PLAYLIST_NOT_LOADED"));
        assertNull(Audio271761_PlaylistManager.getCurrentPlaylist());

        // An empty name is reported through the ERROR broadcast, not PLAYLIST_NOT_LOADED.
        assertEquals(PlaylistStatus.ERROR_LOADING, run(command("LOAD", "")));
        assertEquals("ERROR_LOADING", status("ERROR"));
    }

    @Test
    public void expandAppendsBundledTracksOnceAndSaves() throws Exception {
        Audio271761_PlaylistManager.setCurrentPlaylist(playlist(OWN, FIRST));
        // With saving requested, the status persisted last is SAVED, yet the EXPANDED broadcast is
        // still sent first.
        assertEquals(PlaylistStatus.SAVED, run(expand("pl", true)));
        assertEquals("pl-1", last("PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
        assertNotNull(last("PLAYLIST_SAVED"));
        String expanded = dump(Audio271761_PlaylistManager.getCurrentPlaylist());
        // FIRST was already in the playlist and is not appended a second time, so only the second
        // and third bundled tracks follow the two original ones.
        assertEquals("pl-1TSDart.png|" + OWN + "Minedaudio/mpeg|" + FIRST + "Minedaudio/mpeg"
                + "|http://example.com/audio/second.mp3Second TrackThe second sample trackaudio/mpeg"
                + "|http://example.com/audio/third.mp3Third TrackThe third sample trackaudio/mpeg", expanded);

        Audio271761_PlaylistManager.setCurrentPlaylist(null);
        // Reloading from the file shows that the expanded list, not the original, was saved.
        assertEquals(PlaylistStatus.FRESH, run(Audio271761_PlaylistManager.createLoadIntent(app, "pl")));
        assertEquals(expanded, dump(Audio271761_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void expandWithoutPlaylistFails() throws Exception {
        assertEquals(PlaylistStatus.ERROR_EXPANDING, run(expand("pl", true)));
        assertEquals("ERROR_EXPANDING", status("ERROR"));
        assertNull(last("PLAYLIST_EXPANDED"));
    }

    @Test
    public void saveWritesFileAndNeedsName() throws Exception {
        Audio271761_PlaylistManager.setCurrentPlaylist(playlist(OWN));
        assertEquals(PlaylistStatus.SAVED, run(command("SAVE", "pl")));
        assertEquals("pl", last("PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(app.getFileStreamPath("pl").length() > 0);

        // run has cleared received, so the PLAYLIST_SAVED from the first save does not count here.
        assertEquals(PlaylistStatus.ERROR_SAVING, run(command("SAVE", null)));
        assertEquals("ERROR_SAVING", status("ERROR"));
        assertNull(last("PLAYLIST_SAVED"));
    }

    @Test
    public void cancelAbortsQueuedLoad() throws Exception {
        save(playlist(OWN));
        received.clear();
        // Both commands are queued on the service's worker looper before it runs, so the cancel is
        // delivered while the load is still pending.
        ServiceController<Audio271761_PlaylistManager> controller = Robolectric
                .buildService(Audio271761_PlaylistManager.class, command("CANCEL", null)).create().startCommand(0, 1);
        controller.withIntent(Audio271761_PlaylistManager.createLoadIntent(app, "pl")).startCommand(0, 2);
        // IntentService keeps its worker looper in a private field; idling it runs the queued
        // commands, and idling the main looper then delivers their broadcasts.
        shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio271761_PlaylistManager.readStatus(app));
        assertEquals("CANCELLED_LOADING", status("ERROR"));
        assertNull(last("PLAYLIST_LOADED"));
        assertNull(Audio271761_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void audioServicePlaysNextTrackOfExpandedPlaylist() throws Exception {
        Audio271761_PlaylistManager.setCurrentPlaylist(playlist(OWN));
        // A null file name and no save keep the expansion in memory only, giving AudioService four
        // tracks to play.
        run(expand(null, false));
        List<String> sources = Arrays.asList(OWN, FIRST,
                "http://example.com/audio/second.mp3", "http://example.com/audio/third.mp3");
        for (String s : sources)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(s), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService service = Robolectric.buildService(AudioService.class,
                AudioService.createPlayIntent(app, OWN, OWN)).create().startCommand(0, 1).get();
        for (String s : sources) {
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(DataSource.toDataSource(s), shadowOf(service.player).getDataSource());
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
            assertFalse(shadowOf(service).isStoppedBySelf());
            // Advancing 1000 ms ends the current track, which moves the service on to the next
            // source; after the fourth it stops itself.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
