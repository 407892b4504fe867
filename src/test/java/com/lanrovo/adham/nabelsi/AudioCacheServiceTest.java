/*
 * Exercises AudioCacheService against a local HTTP server, recording the AudioCache broadcasts by
 * event suffix. Each test checks the event order, their extras, the in-memory AudioCacheMap and
 * the map file. setUp clears the static map registry for every file name used, runs AsyncTasks
 * inline and starts a service switched to "main". Commands go through the ServiceController and
 * TestHelper.runStartedServices, so services started along the way finish before the assertions.
 */
package com.lanrovo.adham.nabelsi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix joined to every action, event and extra name below.
     */
    private static final String A = "com.lanrovo.adham.nabelsi.";
    private static final String EVENT = A + "AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> events;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private String track;

    @Before
    public void setUp() throws Exception {
        TestHelper.resetBroadcasts();
        for (String name : new String[] {"main", "old", "b"})
            AudioCacheService.registerCacheMap(name, null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = TestHelper.serve();
        track = TestHelper.url(server, "/track.mp3");
        // Only the listed events are kept; any other broadcast under EVENT is ignored.
        events = TestHelper.record(EVENT, "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR",
                "DELETED", "SAVED", "LOADED");
        service = startService();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** A new service instance switched to "main", as the screen does once bound; no events kept. */
    private AudioCacheService startService() throws Exception {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Switching with a load and then running started services lets it finish; clearing events
        // drops what the load announced.
        controller.get().switchCache("main", true);
        TestHelper.runStartedServices();
        events.clear();
        return controller.get();
    }

    private void command(String action, String key) throws Exception {
        Intent intent = new Intent(app, AudioCacheService.class).setAction(A + "AudioCache.action." + action);
        if (key != null)
            intent.putExtra(A + "extra.FROM_URI", key);
        // Flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
        TestHelper.runStartedServices();
    }

    private List<String> actions() {
        List<String> list = new ArrayList<>();
        // Keeps only the suffix, so EVENT + "SAVED" becomes "SAVED".
        for (Intent intent : events)
            list.add(intent.getAction().substring(EVENT.length()));
        return list;
    }

    private Intent event(String name) {
        for (Intent intent : events)
            if (intent.getAction().equals(EVENT + name))
                return intent;
        // The message names the missing event and lists those seen.
        throw new AssertionError("no " + name + " in " + actions());
    }

    private static String extra(Intent intent, String name) {
        return intent.getStringExtra(A + "extra." + name);
    }

    private static void assertDownloaded(AudioCacheMap map, String key) {
        assertTrue(map.isCached(key));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, map.getCacheItem(key).status);
    }

    @Test
    public void downloadStoresFilePinsItemAndSavesMap() throws Exception {
        command("DOWNLOAD", track);

        // A fresh download is announced in this order, with SAVED last for the map written to
        // "main".
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED"), actions());
        String path = extra(event("DOWNLOADED"), "TO_PATH");
        assertEquals(track, extra(event("DOWNLOADED"), "FROM_URI"));
        assertTrue(path.endsWith(".mp3"));
        // The stored file must hold exactly the bytes the server sent.
        assertArrayEquals(TestHelper.AUDIO, Files.readAllBytes(new File(path).toPath()));
        CacheItem item = service.getItem(track);
        assertTrue(item.pinned);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertEquals("main", extra(event("SAVED"), "FILENAME"));
        // Reading the file back proves the save, not only the in-memory state.
        assertDownloaded(AudioCacheMap.read(app, "main"), track);
        assertEquals(path, AudioCacheMap.read(app, "main").getPath(track));
    }

    @Test
    public void cachedKeyIsAlreadyInCacheUntilDeleted() throws Exception {
        command("DOWNLOAD", track);
        String path = service.getCachePath(track);
        events.clear();
        Thread.sleep(2); // the change to READY must come a millisecond after the last save

        command("DOWNLOAD", track);
        // A cached key gets ALREADY_IN_CACHE with its existing path and no new download, and the
        // service leaves the foreground.
        assertEquals(List.of("ALREADY_IN_CACHE", "SAVED"), actions());
        assertEquals(path, extra(event("ALREADY_IN_CACHE"), "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
        events.clear();

        command("DELETE", track);
        // Work posted to the main thread runs before the file and the events are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertEquals(List.of("DELETED"), actions());
        assertEquals(track, extra(event("DELETED"), "FROM_URI"));
        assertEquals(path, extra(event("DELETED"), "TO_PATH"));
        assertFalse(service.isCached(track));
        events.clear();

        // Once deleted, the same key downloads again.
        command("DOWNLOAD", track);
        assertTrue(actions().contains("DOWNLOADED"));
        assertTrue(new File(service.getCachePath(track)).exists());
    }

    @Test
    public void htmlPageIsRefusedAsError() throws Exception {
        String page = TestHelper.url(server, "/page.html");
        command("DOWNLOAD", page);

        // The HTML page must end as ERROR, with no file left at its cache path and a message
        // naming text/html.
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(page).status);
        assertFalse(service.isCached(page));
        assertFalse(new File(service.getCachePath(page)).exists());
        Intent error = event("ERROR");
        assertEquals(page, extra(error, "FILE"));
        assertTrue(extra(error, "ERROR_MESSAGE").contains("text/html"));
        assertFalse(actions().contains("DOWNLOADED"));
    }

    @Test
    public void savedCacheIsLoadedBackBySwitchCache() throws Exception {
        // The map is changed directly, then SAVE_CACHE writes it to "main".
        service.setStatus("k", CacheItem.CacheStatus.DOWNLOADED);
        service.setPinned("k", true);
        command("SAVE_CACHE", null);
        assertEquals("main", extra(event("SAVED"), "FILENAME"));
        controller.destroy();
        TestHelper.runStartedServices();
        // With the registry entry cleared, the next service must read "main" back from disk.
        AudioCacheService.registerCacheMap("main", null);

        controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService fresh = controller.get();
        fresh.switchCache("main", true);
        // Right after switchCache, before started services run, the saved key is not yet
        // available.
        assertFalse(fresh.isAvailable("k"));
        TestHelper.runStartedServices();

        assertEquals("main", extra(event("LOADED"), "FILENAME"));
        assertDownloaded(AudioCacheService.getCacheMap("main"), "k");
        assertTrue(fresh.getItem("k").pinned);
    }

    @Test
    public void mergeAndDeleteJoinsOtherFileAndRetiresIt() throws Exception {
        service.setPinned("mine", true);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPinned("theirs", true);
        other.setStatus("theirs", CacheItem.CacheStatus.DOWNLOADED);
        // A separate map written to "old" plays the part of another cache file.
        other.write(app, "old");

        // The loader is started directly, asked to merge "old" into the current cache and then
        // remove it.
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(A + "extra.FILENAME", "old")
                .putExtra(A + "extra.MERGE_AND_DELETE", true));
        TestHelper.runStartedServices();

        assertEquals("old", extra(event("LOADED"), "FILENAME"));
        assertDownloaded(AudioCacheService.getCacheMap("main"), "theirs");
        assertTrue(service.isCached("theirs"));
        assertTrue(service.isCached("mine"));
        // After the merge, the old file is gone, its registry entry is empty, and wasNotFound
        // reports true for "old" only.
        assertFalse(app.getFileStreamPath("old").exists());
        assertNull(AudioCacheService.getCacheMap("old"));
        assertTrue(AudioCacheService.wasNotFound(app, "old"));
        assertFalse(AudioCacheService.wasNotFound(app, "main"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByUpdater() throws Exception {
        // The download is issued while "main" is current, then the cache switches to "b" before
        // any started service runs.
        controller.withIntent(new Intent(A + "AudioCache.action.DOWNLOAD")
                .putExtra(A + "extra.FROM_URI", track)).startCommand(0, 1);
        AudioCacheMap main = AudioCacheService.getCacheMap("main");
        service.switchCache("b", true);
        TestHelper.runStartedServices();

        assertEquals(track, extra(event("DOWNLOADED"), "FROM_URI"));
        assertFalse(actions().contains("DOWNLOADING"));
        // The same map object stays registered for "main" and is updated in place, and the result
        // is also saved to its file.
        assertSame(main, AudioCacheService.getCacheMap("main"));
        assertDownloaded(main, track);
        assertDownloaded(AudioCacheMap.read(app, "main"), track);
        assertTrue(new File(main.getPath(track)).exists());
        // The new current cache "b" does not hold the track.
        assertFalse(service.isAvailable(track));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientReadsAndUnpinsItems() throws Exception {
        // The binder hands back the service itself, used here through AudioCacheApi.
        AudioCacheApi api = ((ServiceBinder<AudioCacheService>) service.onBind(
                new Intent(app, AudioCacheService.class))).getService();
        api.setPinned("k", true);
        assertTrue(api.getItem("k").pinned);
        assertTrue(service.isCached("k"));
        // An unknown key yields an item that is not pinned.
        assertFalse(api.getItem("unknown").pinned);

        command("DOWNLOAD", track);
        String path = api.getItem(track).path;
        events.clear();
        // Unpinning a downloaded track deletes its file and sends DELETED with its path once the
        // main looper idles.
        api.setPinned(track, false);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(path).exists());
        assertFalse(api.getItem(track).pinned);
        assertEquals(List.of("DELETED"), actions());
        assertEquals(path, extra(event("DELETED"), "TO_PATH"));
    }
}
