/*
 * Robolectric tests of the audio cache. They drive AudioCacheService through direct calls,
 * onStartCommand intents and binding, and test AudioCacheMap, AudioCacheSaver, AudioCacheLoader
 * and AudioCacheUpdater on their own. Each test starts from a newly created service switched to a
 * cache name of its own. Tests wait, through TestSupport, on broadcasts or item states. They check
 * the local broadcasts the components send, the files left in the app's storage and the map's
 * contents.
 */
package com.bramemex.laguminangandrarespatimp3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.bramemex.laguminangandrarespatimp3.CacheItem.ItemState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes of the service's own action and broadcast names. The helper services reply under
     * other names, so the last test listens for those separately.
     */
    private static final String ACTION = "com.bramemex.laguminangandrarespatimp3.AudioCache.action.";
    private static final String BROADCAST = "com.bramemex.laguminangandrarespatimp3.AudioCache.broadcast.";
    private static final String EXTRA = "com.bramemex.laguminangandrarespatimp3.extra.";
    private static int caches;
    private TestSupport support;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private String cacheName;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws IOException {
        // Every service broadcast a test waits on must be in this list given to TestSupport.
        String[] actions = {"DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE"};
        for (int i = 0; i < actions.length; i++) {
            actions[i] = BROADCAST + actions[i];
        }
        support = new TestSupport(actions);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // The caches are static: each test takes names of its own.
        cacheName = "cache" + (++caches);
        // The new cache name has no saved file, and switching to it brings an ERROR broadcast.
        // setUp waits for that broadcast so it cannot land in a test's counts, and the clear
        // afterwards starts each test from zero.
        service.switchCache(cacheName, false);
        support.await(() -> !support.received(BROADCAST + "ERROR").isEmpty());
        support.broadcasts.clear();
    }

    @After
    public void tearDown() {
        support.close();
    }

    /**
     * Commands for onStartCommand name the target URL in the FROM_URI extra.
     */
    private Intent command(String action, String fromUri) {
        return new Intent(ACTION + action).putExtra(EXTRA + "FROM_URI", fromUri);
    }

    /**
     * Downloads through the intent path and returns once the item reaches DOWNLOADED, giving tests
     * a cached URL to work with.
     */
    private String download(String path) {
        String url = support.url(path);
        service.onStartCommand(command("DOWNLOAD", url), 0, 1);
        support.await(() -> service.getCacheItem(url).state == ItemState.DOWNLOADED);
        return url;
    }

    @Test
    public void downloadsIntoTheCurrentCacheAndSavesAfterTheLast() throws IOException {
        List<ItemState> states = new ArrayList<>();
        service.setStateListener((key, state) -> states.add(state));
        String first = support.url("/one.mp3"), second = support.url("/two.mp3");
        assertTrue(service.download(first, false, false, null));
        assertTrue(service.download(second, false, false, null));
        // Waiting for exactly one SAVED after two downloads expects the cache to be written once,
        // after the last download, and not after each one.
        support.await(() -> support.received(BROADCAST + "SAVED").size() == 1);
        assertEquals(2, support.received(BROADCAST + "DOWNLOADED").size());
        assertEquals(cacheName, support.received(BROADCAST + "SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        for (String url : new String[]{first, second}) {
            assertTrue(service.isCached(url));
            // Each file must hold exactly TestSupport.AUDIO, read back from the path the service
            // reports.
            assertArrayEquals(TestSupport.AUDIO, Files.readAllBytes(new File(service.getCachedPath(url)).toPath()));
        }
        assertTrue(states.toString(), states.containsAll(List.of(ItemState.QUEUED, ItemState.DOWNLOADING, ItemState.DOWNLOADED)));
        // The first DOWNLOADED broadcast belongs to the first URL and carries its file's path in
        // TO_PATH.
        assertEquals(service.getCachedPath(first), support.received(BROADCAST + "DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(context.getFileStreamPath(cacheName).exists());

        // The request count must not move: a URL already cached gets ALREADY_IN_CACHE without a
        // new fetch.
        int requests = support.requests.get();
        service.onStartCommand(command("DOWNLOAD", first), 0, 2);
        support.await(() -> support.received(BROADCAST + "ALREADY_IN_CACHE").size() == 1);
        assertEquals(requests, support.requests.get());

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, NetworkChecker.isAvailable returns false, so download must
        // refuse and create no item.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.download(support.url("/three.mp3"), false, false, null));
        assertFalse(service.hasItem(support.url("/three.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void reportsErrorsForMissingAndHtmlReplies() {
        // Both requests must end in ERROR, with one ERROR broadcast each.
        for (String path : new String[]{"/missing.mp3", "/page.mp3x"}) {
            String url = support.url(path);
            service.download(url, false, false, null);
            support.await(() -> service.getCacheItem(url).state == ItemState.ERROR);
        }
        assertEquals(2, support.received(BROADCAST + "ERROR").size());
    }

    @Test
    public void deletesACachedItem() {
        String url = download("/gone.mp3");
        File file = new File(service.getCachedPath(url));
        // DELETE must remove the file, clear the cached flag and announce it with one DELETED
        // broadcast.
        service.onStartCommand(command("DELETE", url), 0, 2);
        support.await(() -> support.received(BROADCAST + "DELETED").size() == 1);
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void savesLoadsAndMergesCaches() throws IOException {
        String url = support.url("/kept.mp3");
        // Fills an item by hand, without a download, so the saved file has known content.
        service.setItemState(url, ItemState.DOWNLOADED);
        service.setItemFlag(url, true);
        service.currentMap.setFileName(url, "kept.mp3");
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 1);
        support.await(() -> support.received(BROADCAST + "SAVED").size() == 1);
        // Nothing has changed since the last save, so ONLY_IF_CHANGED must start no service.
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        String path = service.getCachedPath(url);
        controller.destroy();
        // Drops the cache registered in memory under this name, so the new service has to read it
        // back from the file.
        AudioCacheService.putCache(cacheName, null);
        AudioCacheService loaded = Robolectric.buildService(AudioCacheService.class).create().get();
        loaded.switchCache(cacheName, false);
        support.await(() -> support.received(BROADCAST + "LOADED").size() == 1);
        assertEquals(ItemState.DOWNLOADED, loaded.getCacheItem(url).state);
        assertTrue(loaded.isCached(url));
        assertEquals(path, loaded.getCachedPath(url));

        // LOAD_CACHE for a name with no file must give ERROR.
        loaded.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "absent"), 0, 1);
        support.await(() -> support.received(BROADCAST + "ERROR").size() == 1);

        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setCached("other-url", true);
        AudioCacheSaver.writeCache(context, cacheName + "other", other);
        // The other cache is written straight to a file and loaded with MERGE_AND_DELETE. The test
        // then waits for a second LOADED and for that file to disappear.
        support.start(new Intent(context, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", cacheName + "other")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        support.await(() -> support.received(BROADCAST + "LOADED").size() == 2 && !context.getFileStreamPath(cacheName + "other").exists());
        assertTrue(loaded.isCached("other-url"));
        // The merge must add other-url without losing the item the cache already had.
        assertTrue(loaded.isCached(url));
    }

    @Test
    public void recordsADownloadForAnotherCacheAndAutoplays() throws IOException {
        Intent play = new Intent("test.PLAY");
        // TO_PATH points into the app's cache folder, and AUDIO_CACHE_FILENAME names a cache that
        // is not the current one. AUTOPLAY with a broadcast PendingIntent asks for test.PLAY to be
        // sent once the download finishes.
        Intent request = new Intent(context, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", support.url("/elsewhere.mp3"))
                .putExtra(EXTRA + "TO_PATH", new File(context.getCacheDir(), "elsewhere.mp3").getPath())
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", cacheName + "elsewhere")
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(context, 0, play, PendingIntent.FLAG_IMMUTABLE));
        support.start(request);
        support.await(() -> support.received(BROADCAST + "DOWNLOADED").size() == 1);
        assertEquals("test.PLAY", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        // AudioCacheUpdater stores only the name of TO_PATH's file, hence "elsewhere.mp3", in that
        // other cache. The current cache must not gain the item.
        AudioCacheMap recorded = AudioCacheLoader.readCache(context, cacheName + "elsewhere");
        assertTrue(recorded.isCached(support.url("/elsewhere.mp3")));
        assertEquals("elsewhere.mp3", recorded.getFileName(support.url("/elsewhere.mp3")));
        assertFalse(service.hasItem(support.url("/elsewhere.mp3")));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientsGetTheServiceAndItsStateChanges() {
        String url = download("/bound.mp3");
        // onBind returns a ServiceBinder whose getService gives the service itself, so the bound
        // client sees the same state.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(context, AudioCacheService.class))).getService();
        assertTrue(bound.isCached(url));
        assertEquals(ItemState.DOWNLOADED, bound.getCacheItem(url).state);
        assertEquals(bound.getCachePath() + File.separator + bound.getCacheFileName(url), bound.getCachedPath(url));
        List<String> heard = new ArrayList<>();
        bound.setStateListener((key, state) -> heard.add(key + " " + state));
        // Cleared so the STATUS_CHANGE count covers only the next change.
        support.broadcasts.clear();
        bound.setItemState(url, ItemState.READY);
        support.await(() -> support.received(BROADCAST + "STATUS_CHANGE").size() == 1);
        // The listener hears the URL and the new state, and the broadcast carries the state's name
        // in STATUS.
        assertEquals(List.of(url + " READY"), heard);
        assertEquals("READY", support.received(BROADCAST + "STATUS_CHANGE").get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void mapEvictsTheLeastRecentlyUsedAndDeletesItsFile() throws IOException {
        List<String> deleted = new ArrayList<>();
        // The map holds at most 2 items, and each eviction is recorded as its key plus whether the
        // delete succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        File file = new File(map.getPath(), "a.mp3");
        file.getParentFile().mkdirs();
        file.createNewFile();
        map.setFileName("a", "a.mp3");
        map.setCached("b", true);
        // Reading "a" makes it the most recently used, so "b" is now the eldest.
        map.getItem("a");
        // A third item goes past 2, so "b" is dropped. Its file name is empty, so nothing is
        // deleted and success is true.
        map.setCached("c", true);
        assertEquals(List.of("b true"), deleted);
        // The order is now a, c, d, so "a" is the eldest. Its file exists and is deleted, giving
        // success true and leaving no file.
        map.setCached("d", true);
        assertEquals(List.of("b true", "a true"), deleted);
        assertFalse(file.exists());
        // An evicted key answers like an unknown one: its file name and path are both empty.
        assertEquals("", map.getFilePath("b"));
        // The query string must not end up in the extension.
        assertTrue(map.createFileName("http://host/x/song.mp3?x=1").endsWith(".mp3"));
    }

    @Test
    public void mapMergesAndSurvivesItsFileFormat() throws IOException {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setSizeAndState("a", 10, ItemState.DOWNLOADED);
        map.setFileName("a", "a.mp3");
        map.setCached("a", true);
        map.setState("b", ItemState.ERROR);
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setState("b", ItemState.QUEUED);
        other.setCached("c", true);
        map.merge(other);
        // putAll replaces b's whole item with the other map's, so QUEUED wins over ERROR.
        assertEquals(ItemState.QUEUED, map.getItem("b").state);
        assertTrue(map.isCached("c"));

        StringWriter written = new StringWriter();
        map.write(written);
        AudioCacheMap read = new AudioCacheMap(8, null);
        read.read(new BufferedReader(new StringReader(written.toString())));
        // read inserts lines in the order they were written, so writing the read map gives
        // identical text, order included.
        assertEquals(written.toString(), readBack(read));
        assertEquals(10, read.getItem("a").size);
        assertEquals(map.getFilePath("a"), read.getFilePath("a"));
        try {
            // Two fields instead of five must throw IOException.
            read.read(new BufferedReader(new StringReader("a\tb\n")));
            fail("a short line is read");
        } catch (IOException expected) {
        }
    }

    private static String readBack(AudioCacheMap map) throws IOException {
        StringWriter writer = new StringWriter();
        map.write(writer);
        return writer.toString();
    }

    @Test
    public void saverAndLoaderReplyWithErrors() throws IOException {
        // A line with no tab splits into one field, so the loader's read throws IOException and it
        // replies ERROR instead of FILE_NOT_FOUND.
        Files.write(context.getFileStreamPath("broken").toPath(), "no tabs here\n".getBytes());
        String[] replies = {"AudioCacheSaver.broadcast.ERROR", "AudioCacheLoader.broadcast.ERROR"};
        support.close();
        // The helpers reply under their own action names, so a new recorder listens for those.
        // Assigning it to support lets tearDown close it.
        TestSupport replyRecorder = support = new TestSupport("com.bramemex.laguminangandrarespatimp3." + replies[0],
                "com.bramemex.laguminangandrarespatimp3." + replies[1]);
        // No cache is registered as "unregistered", so the saver writes nothing and replies ERROR.
        replyRecorder.start(new Intent(context, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "unregistered"));
        replyRecorder.start(new Intent(context, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "broken"));
        replyRecorder.await(() -> replyRecorder.broadcasts.size() == 2);
        // Replies copy the request's extras, so the saver's ERROR still names its FILENAME.
        assertEquals("unregistered", replyRecorder.received("com.bramemex.laguminangandrarespatimp3." + replies[0]).get(0).getStringExtra(EXTRA + "FILENAME"));
    }
}
