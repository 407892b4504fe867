/*
 * Drives the Audio271761 activity under Robolectric against a local HTTP server. An
 * AudioCacheService instance is bound through the shadow application, and AsyncTasks run inline or
 * are queued by overriding ShadowPausedAsyncTask's executor. setUp clears the static current
 * playlist, the registered cache map and AudioService's playlist so no state carries between
 * tests. The tests cover the start-up load and expansion, taps that play or record failures per
 * source, and the long-press info dialog with its timeout.
 */
package com.lanrovo.adham.nabelsi;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio271761Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private ActivityController<Audio271761> controller;
    private Audio271761 activity;

    @Before
    public void setUp() throws Exception {
        TestHelper.resetBroadcasts();
        Audio271761_PlaylistManager.setCurrentPlaylist(null);
        // Registering null drops any map an earlier test left under this name; the first test
        // expects it set again only after start.
        AudioCacheService.registerCacheMap(Audio271761.CACHE_FILE, null);
        AudioService.onPlaylistLoaded(null);
        server = TestHelper.serve();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The activity's bindService is answered with this created instance's binder, so the
        // activity works with a real service object.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Runs the activity through setup, then re-sends the load it requested and runs the started
     * services, so the playlist is in place before any assertion.
     */
    private void start() throws Exception {
        controller = Robolectric.buildActivity(Audio271761.class).setup();
        activity = controller.get();
        // Robolectric lists the bind as a started service too; the system would not start it.
        Intent load = shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).getNextStartedService().getAction());
        app.startService(load);
        TestHelper.runStartedServices();
    }

    private List<String> titles() {
        ListView list = activity.getListView();
        List<String> titles = new ArrayList<>();
        // Items are read from the adapter as strings; the list's count includes entries beyond the
        // playlist's tracks (see the tap test).
        for (int i = 0; i < list.getCount(); i++)
            titles.add((String) list.getItemAtPosition(i));
        return titles;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the track at position with the loader run inline; returns the AudioService it started, if any. */
    private AudioService tap(int position) throws Exception {
        // Runnable::run makes the track loader's AsyncTask run on the calling thread; the idle
        // below then delivers its result to the listener.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(activity.getListView()).performItemClick(position);
        idle();
        // Null when the tap started no service.
        return (AudioService) TestHelper.runStartedServices();
    }

    /** Long-presses the track at position; returns the shown info dialog, or null. */
    private AlertDialog longPress(int position) {
        ListView list = activity.getListView();
        // Calls the listener directly with no view and the position as id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A ProgressDialog is also an AlertDialog and the latest dialog may be an old one, so only
        // a showing, non-progress dialog counts.
        return dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
    }

    private static void waitOutInfoTimeout() {
        // Moves the main looper's clock on by the activity's info timeout, running whatever it had
        // scheduled for then.
        shadowOf(Looper.getMainLooper()).idleFor(Audio271761.INFO_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void startsLoadsAndExpandsThePlaylistAndListsTheBundledTitles() throws Exception {
        start();
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles)), titles());
        assertNotNull(AudioCacheService.getCacheMap(Audio271761.CACHE_FILE));
        assertTrue(new File(app.getFilesDir(), Audio271761.PLAYLIST_FILE).exists());
        controller.destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void tapPlaysAnAudioTrackAndRecordsOnlyConnectionAndTypeFailures() throws Exception {
        int closedPort;
        // A port bound and released at once is most likely closed, so a request to it fails to
        // connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String track = TestHelper.url(server, "/track.mp3");
        // Four sources: a served audio file, a missing path, the closed port, and an HTML page.
        String[] sources = {track, TestHelper.url(server, "/missing.mp3"),
                "http://127.0.0.1:" + closedPort + "/track.mp3", TestHelper.url(server, "/page.html")};
        List<AudioItem> tracks = new ArrayList<>();
        for (String source : sources)
            tracks.add(new AudioItem(source, source, "", "audio/mpeg"));
        Audio271761_PlaylistManager.setCurrentPlaylist(new Playlist("p", "P", "", "", "", tracks));
        start();
        // The list is expected to hold three entries more than the four tracks.
        assertEquals(sources.length + 3, titles().size());

        // Registering the data source lets ShadowMediaPlayer accept it, so the started
        // AudioService can set it on its player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo());
        AudioService service = tap(0);
        assertEquals(DataSource.toDataSource(track), shadowOf(service.player).getDataSource());
        assertEquals(track, service.itemSource);

        // A non-2xx answer leaves failedTrackUrl unset, while a connection failure (-1) and a 2xx
        // answer that is not audio (-3) record the URL.
        assertNull(tap(1));
        assertNull(activity.failedTrackUrl);
        assertNull(tap(2));
        assertEquals(sources[2], activity.failedTrackUrl);
        assertNull(tap(3));
        assertEquals(sources[3], activity.failedTrackUrl);
    }

    @Test
    public void infoDialogShowsTheTagsOrLeavesBlankFieldsOut() throws Exception {
        start();
        // The metadata read runs inline, so the dialog is already built when longPress looks for
        // it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String first = "http://example.com/audio/first.mp3";
        ShadowMediaMetadataRetriever.addMetadata(first, METADATA_KEY_ARTIST, "Nabelsi");
        ShadowMediaMetadataRetriever.addMetadata(first, METADATA_KEY_ALBUM, "Lessons");
        ShadowMediaMetadataRetriever.addMetadata(first, METADATA_KEY_GENRE, "Speech");
        AlertDialog dialog = longPress(0);
        assertEquals("First Track", shadowOf(dialog).getTitle().toString());
        // Tags appear as Artist, Album, Genre, then Source, one per line.
        assertEquals("Artist: Nabelsi\nAlbum: Lessons\nGenre: Speech\nSource: " + first, message(dialog));
        assertTrue(activity.showTrackInfo);
        // A timeout that fires after the answer must leave the shown dialog in place.
        waitOutInfoTimeout();
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(activity.showTrackInfo);

        dialog = longPress(1);
        assertEquals("Second Track", shadowOf(dialog).getTitle().toString());
        // With no tags registered for the second track, only the Source line remains.
        assertEquals("Source: http://example.com/audio/second.mp3", message(dialog));
    }

    @Test
    public void infoDialogAfterTheTimeoutShowsWhatIsKnownAndIgnoresALateAnswer() throws Exception {
        start();
        List<Runnable> reads = new ArrayList<>();
        // Reads are queued rather than run, so the one for the third track is still pending when
        // the timeout fires.
        ShadowPausedAsyncTask.overrideExecutor(reads::add);
        assertNull(longPress(2));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        waitOutInfoTimeout();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Third Track", shadowOf(dialog).getTitle().toString());
        assertEquals("Source: http://example.com/audio/third.mp3", message(dialog));
        // Running the queued read late must not replace the dialog that the timeout produced.
        reads.get(0).run();
        idle();
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void failedInfoReadShowsAToastAndNoDialog() throws Exception {
        start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Throwing from the retriever for the first track's URL makes the read fail.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource("http://example.com/audio/first.mp3"), new IllegalArgumentException());
        assertNull(longPress(0));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        waitOutInfoTimeout();
        // Only the progress dialog was shown (Robolectric's removeDialog does not dismiss it).
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
