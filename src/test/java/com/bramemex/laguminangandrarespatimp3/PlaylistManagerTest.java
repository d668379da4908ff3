/*
 * Tests the playlist manager service, which saves, loads, expands and cancels playlists through
 * intents and reports each outcome as a broadcast. It also tests the playlist file round trip on
 * its own. Each test starts with a one-track playlist set as the last loaded one. The run helper
 * sends intents and returns the status carried by the last broadcast, or else the status the
 * manager stored. The cancel test pauses the service's worker looper, so a load and a cancel are
 * both queued before either runs.
 */
package com.bramemex.laguminangandrarespatimp3;

import static com.bramemex.laguminangandrarespatimp3.Audioplayer_1583223102_56cde9fb95_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names are this prefix plus action. or broadcast. plus a name; extra
     * keys use the separate EXTRA prefix.
     */
    private static final String PREFIX = "com.bramemex.laguminangandrarespatimp3.Audioplayer_1583223102_56cde9fb95.PlaylistManager.";
    private static final String EXTRA = "com.bramemex.laguminangandrarespatimp3.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private TestSupport support;

    @Before
    public void setUp() throws IOException {
        support = new TestSupport(PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.PLAYLIST_LOADED",
                PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.ERROR");
        // Seeds a playlist with id list1 and one track, a.mp3 titled A under /music, so SAVE and
        // EXPAND have something to work on.
        setLastLoaded(new Playlist.PlaylistExpander("list1", "/music").expand(new String[]{"a.mp3"}, new String[]{"A"}, null, null).build());
    }

    @After
    public void tearDown() {
        support.close();
    }

    private Intent action(String name) {
        return new Intent(PREFIX + "action." + name, null, app, Audioplayer_1583223102_56cde9fb95_PlaylistManager.class);
    }

    /** Runs the intents through the manager and returns the status its last broadcast carried. */
    private String run(Intent... intents) {
        support.broadcasts.clear();
        for (Intent intent : intents) {
            support.start(intent);
        }
        // Waits for one broadcast per intent, so run assumes each intent produces exactly one
        // broadcast.
        support.await(() -> support.broadcasts.size() == intents.length);
        Intent last = support.broadcasts.get(intents.length - 1);
        // When the last broadcast carries no STATUS extra, the status stored by the manager is
        // read back and returned as its enum name.
        return last.hasExtra(EXTRA + "STATUS") ? last.getStringExtra(EXTRA + "STATUS") : readStatus(app).name();
    }

    @Test
    public void savesTheLastLoadedPlaylist() {
        // A save with a filename succeeds. A save without one, or with no last-loaded playlist,
        // reports ERROR_SAVING.
        assertEquals("SAVED", run(action("SAVE").putExtra(EXTRA + "FILENAME", "list.json")));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", support.broadcasts.get(0).getAction());
        assertTrue(app.getFileStreamPath("list.json").exists());
        assertEquals("ERROR_SAVING", run(action("SAVE")));
        setLastLoaded(null);
        assertEquals("ERROR_SAVING", run(action("SAVE").putExtra(EXTRA + "FILENAME", "list.json")));
    }

    @Test
    public void loadsFreshStaleMissingAndUnnamedPlaylists() throws InterruptedException {
        Playlist saved = getLastLoaded();
        run(action("SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
        setLastLoaded(null);
        // Loading the saved file while nothing is loaded reports FRESH, restores the id and
        // tracks, and hands the same instance to the audio service.
        assertEquals("FRESH", run(createLoadIntent(app, "list.json")));
        assertEquals("list1", support.broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(saved.tracks.get(0).file, getLastLoaded().tracks.get(0).file);
        assertSame(getLastLoaded(), AudioService.currentPlaylist);

        assertEquals("NOT_FOUND", run(createLoadIntent(app, "absent.json")));
        // Sleeping 20 ms makes the file older than the 10 ms max age given next, so the same file
        // now loads as STALE. An empty filename gives ERROR_LOADING rather than NOT_FOUND.
        Thread.sleep(20);
        assertEquals("STALE", run(createLoadIntent(app, "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
        assertEquals("ERROR_LOADING", run(createLoadIntent(app, "")));
    }

    @Test
    public void expandsTheLoadedPlaylistAndSavesIt() {
        // With SAVE_AFTER_EXPANDING set, expansion broadcasts EXPANDED and then SAVED, so two
        // broadcasts are awaited. The second track built from the four array resources must come
        // out as /music/track2.mp3 titled Track 2.
        Intent expand = action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded.json");
        support.start(expand);
        support.await(() -> support.broadcasts.size() == 2);
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", support.broadcasts.get(0).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", support.broadcasts.get(1).getAction());
        Playlist.Track second = getLastLoaded().tracks.get(1);
        assertEquals("/music/track2.mp3", second.file);
        assertEquals("Track 2", second.title);
        assertTrue(app.getFileStreamPath("expanded.json").exists());

        // With no loaded playlist there is nothing to expand, so the same intent now reports
        // ERROR_EXPANDING.
        setLastLoaded(null);
        assertEquals("ERROR_EXPANDING", run(expand));
    }

    @Test
    public void cancelReachingAHeldLoadCancelsItAndTheStatusIsReadBack() throws Exception {
        run(action("SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
        Audioplayer_1583223102_56cde9fb95_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1583223102_56cde9fb95_PlaylistManager.class).create().get();
        // The service's private worker looper is read from IntentService by reflection and paused,
        // so both commands below are queued before either is handled.
        java.lang.reflect.Field worker = android.app.IntentService.class.getDeclaredField("mServiceLooper");
        worker.setAccessible(true);
        Looper looper = (Looper) worker.get(manager);
        shadowOf(looper).pause();
        support.broadcasts.clear();
        manager.onStartCommand(createLoadIntent(app, "list.json"), 0, 1);
        manager.onStartCommand(action("CANCEL"), 0, 2);
        shadowOf(looper).unPause();
        // Only one broadcast is awaited, and it must carry CANCELLED_LOADING. The stored status
        // must match, and loading must no longer be reported.
        support.await(() -> support.broadcasts.size() == 1);
        assertEquals("CANCELLED_LOADING", support.broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(app));
        assertFalse(isLoadingOrExpanding(app));

        // Writes EXPANDING straight into the manager's preferences, named by the prefix without
        // its trailing dot. The status checks must read that value and count expanding as both
        // loading-or-expanding and saving-or-expanding.
        app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(isExpanding(app) && isLoadingOrExpanding(app) && isSavingOrExpanding(app));
    }

    @Test
    public void playlistFilesKeepEveryFieldAndTheSaveTime() throws IOException {
        // The base URL ends in a slash. Relative names are appended to it, while absolute paths
        // and full URLs are kept as given. Missing titles and descriptions stay null.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "http://host/dir/");
        expander.title = "Title";
        expander.author = "Author";
        Playlist playlist = expander.expand(new String[]{"a.mp3", "/abs/b.mp3", "http://other/c.mp3"},
                new String[]{"A", "B"}, new String[]{"about A"}, new String[]{"audio", "audio", "stream"}).build();
        assertEquals("http://host/dir/a.mp3", playlist.tracks.get(0).file);
        assertEquals("/abs/b.mp3", playlist.tracks.get(1).file);
        assertEquals("http://other/c.mp3", playlist.tracks.get(2).file);
        assertNull(playlist.tracks.get(2).title);

        // The time is taken before saving so that loadedAt, the save time read back from the file,
        // can be bounded on both sides.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(app, "round.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "round.json");
        assertTrue(loader.loadedAt >= before && loader.loadedAt <= System.currentTimeMillis());
        // No playlist description was set, so it must still be null after the round trip. The
        // loader must finish in FINISHED.
        Playlist read = new Playlist(loader, app);
        assertEquals("Author", read.author);
        assertNull(read.description);
        assertEquals("about A", read.tracks.get(0).description);
        assertEquals("stream", read.tracks.get(2).trackType);
        assertEquals(Playlist.PlaylistLoader.State.FINISHED, loader.state);
    }
}
