/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported twice: as a status written to shared preferences, and as a local
 * broadcast. onHandleIntent picks the work by action. Load reads a file through
 * Playlist.PlaylistLoader and checks its age; expand rebuilds the last loaded playlist from four
 * resource string arrays through Playlist.PlaylistExpander and may then save it; save writes
 * lastLoaded to a file. The static lastLoaded field passes playlists between requests, and cancel
 * requests reach the worker through volatile fields set in onStartCommand.
 */
package com.bramemex.laguminangandrarespatimp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1583223102_56cde9fb95_PlaylistManager extends IntentService {
    /**
     * Set only by a cancel intent in onStartCommand on the main thread and read on the worker,
     * hence volatile. Nothing resets it, so once set, every later load or expand handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Static so it outlives service instances. The loaded and expanded broadcasts and
     * setLastLoaded write it, and expand and save take their playlist from it.
     */
    private static Playlist lastLoaded;
    /**
     * Stored in a field so onStartCommand and onDestroy can cancel the expansion that is running;
     * volatile because it is replaced on the worker thread and read on the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Holds the loader for the current load, or the loader that wraps the playlist during a save,
     * so cancel and destroy can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * In-memory copy of the last status set; error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Reads the persisted status, so it works from any context without a service instance. The
     * value stays until the next setStatus overwrites it.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Uses the same preferences file and key as persistStatus. A missing key yields UNKNOWN; the
     * fallback string is only the getString default.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        String status = PlaylistStatus.UNKNOWN.name();
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.bramemex.laguminangandrarespatimp3.Audioplayer_1583223102_56cde9fb95.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            return PlaylistStatus.valueOf(prefs.getString("STATUS", status));
        }
        return PlaylistStatus.UNKNOWN;
    }

    public Audioplayer_1583223102_56cde9fb95_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1583223102_56cde9fb95_PlaylistManager.class.getSimpleName());
    }

    /**
     * Same text as the preferences file name, with a trailing dot.
     */
    public static String getPrefix() {
        return "com.bramemex.laguminangandrarespatimp3.Audioplayer_1583223102_56cde9fb95.PlaylistManager.";
    }

    /**
     * Creates the intent that makes this service load a playlist file.
     *
     * @param context  the context used to build the intent
     * @param filename the playlist file to load
     * @return the intent to start this service
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.bramemex.laguminangandrarespatimp3.Audioplayer_1583223102_56cde9fb95.PlaylistManager.action.LOAD", null, context, Audioplayer_1583223102_56cde9fb95_PlaylistManager.class);
        intent.putExtra("com.bramemex.laguminangandrarespatimp3.PlaylistManager.extra.FILENAME", filename);
        // Zero turns off the age check in loadPlaylist, since any maxAgeMillisecs of zero or less
        // accepts any age.
        intent.putExtra("com.bramemex.laguminangandrarespatimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getLastLoaded() {
        return lastLoaded;
    }

    static void setLastLoaded(Playlist playlist) {
        lastLoaded = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched before any intent is handled, so every broadcast method can rely on it.
        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, and so is any action other than load, expand or save,
        // including the cancel intent, which onStartCommand has already acted on.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.bramemex.laguminangandrarespatimp3.Audioplayer_1583223102_56cde9fb95.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the filename is checked, so status readers see the
                // request at once.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist;
                String filename = intent.getStringExtra("com.bramemex.laguminangandrarespatimp3.PlaylistManager.extra.FILENAME");
                // The 24-hour limit (DAY_IN_MILLIS) applies only when the intent carries no max-age
                // extra.
                long maxAgeMillisecs = intent.getLongExtra("com.bramemex.laguminangandrarespatimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once. A null name is left out of the error
                // broadcast, while an empty one is sent as the empty string.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                }
                // Cancellation overrides a loaded playlist: nothing is broadcast as loaded and
                // lastLoaded is kept. An expander left over from an earlier expand still counts if
                // it was cancelled.
                if (cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, and this
                    // broadcast carries that status.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if ("com.bramemex.laguminangandrarespatimp3.Audioplayer_1583223102_56cde9fb95.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so the whole expansion works on one playlist even if
                // lastLoaded is reassigned meanwhile.
                Playlist loadedPlaylist = lastLoaded;
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept apart so the error broadcasts below can name the playlist.
                String playlistId = loadedPlaylist.playlistId;
                Playlist expandedPlaylist = null;
                // Each resource ID is 0 when its extra is absent.
                int filesResId = intent.getIntExtra("com.bramemex.laguminangandrarespatimp3.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.bramemex.laguminangandrarespatimp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.bramemex.laguminangandrarespatimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.bramemex.laguminangandrarespatimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.bramemex.laguminangandrarespatimp3.PlaylistManager.extra.FILENAME");
                // True only when the save flag is set and the filename is not empty. A null
                // filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                boolean afterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.bramemex.laguminangandrarespatimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // Only the service flag is checked before expanding; a cancel of the expander
                // itself is checked afterwards.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.playlistId);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expanding, so a cancel arriving mid-expansion
                        // reaches this instance.
                        this.playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.playlistId, loadedPlaylist.baseDir);
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander expander = this.playlistExpander;
                        // Metadata comes from the loaded playlist; the tracks come only from the
                        // four resource arrays.
                        expander.title = loadedPlaylist.title;
                        expander.description = loadedPlaylist.description;
                        expander.author = loadedPlaylist.author;
                        expander.coverUrl = loadedPlaylist.coverUrl;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
                // A cancelled expander discards even a built playlist. If resources were null and
                // no expander exists, expandedPlaylist stays null and ERROR_EXPANDING follows.
                if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the loaded playlist before
                        // broadcastPlaylistExpanded replaces lastLoaded with the expanded one.
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (afterExpanding) {
                            // Runs after the broadcast, so EXPANDED is then overwritten by SAVING,
                            // then by SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.bramemex.laguminangandrarespatimp3.Audioplayer_1583223102_56cde9fb95.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever lastLoaded holds. A null playlist or a missing filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastLoaded, intent.getStringExtra("com.bramemex.laguminangandrarespatimp3.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    /**
     * Returns a playlist only if the loader finished without cancel or failure and the data is
     * young enough. Every path sets a status. Example: startedAt 10,000,000 and loadedAt 9,000,000
     * give an age of 1,000,000 ms; that is within the one-day default of 86,400,000, so the result
     * is FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // A new loader for each load, stored so a cancel can mark it.
        this.playlistLoader = new Playlist.PlaylistLoader();
        PlaylistStatus errorStatus;
        try {
            // Age is measured from when this request started. A loadedAt later than this gives a
            // negative age, which counts as STALE unless the limit is zero or less.
            long startedAt = System.currentTimeMillis();
            this.playlistLoader.load(this, filename);
            // A cancelled or failed loader ends as ERROR_LOADING here; onHandleIntent then changes
            // a cancel to CANCELLED_LOADING.
            if (!this.playlistLoader.isCancelled() && this.playlistLoader.state != Playlist.PlaylistLoader.State.FAILED) {
                long age = startedAt - this.playlistLoader.loadedAt;
                if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                    Playlist playlist = new Playlist(this.playlistLoader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(errorStatus);
        return null;
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent("com.bramemex.laguminangandrarespatimp3.Audioplayer_1583223102_56cde9fb95.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // lastLoaded is set before sending, so receivers calling getLastLoaded get this
            // playlist.
            lastLoaded = playlist;
            intent.putExtra("com.bramemex.laguminangandrarespatimp3.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.bramemex.laguminangandrarespatimp3.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
            this.localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects bad input before touching storage, and reports the given filename in the error
        // broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the field means onDestroy sees this save loader; its SAVING check keeps a save
        // from being marked cancelled.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        try {
            this.playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.laguminangandrarespatimp3.Audioplayer_1583223102_56cde9fb95.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.laguminangandrarespatimp3.PlaylistManager.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.laguminangandrarespatimp3.Audioplayer_1583223102_56cde9fb95.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn why loading failed from the status name.
        intent.putExtra("com.bramemex.laguminangandrarespatimp3.PlaylistManager.extra.STATUS", this.status.name());
        intent.putExtra("com.bramemex.laguminangandrarespatimp3.PlaylistManager.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.laguminangandrarespatimp3.Audioplayer_1583223102_56cde9fb95.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, as in broadcastPlaylistLoaded, so receivers see the expanded
        // playlist.
        lastLoaded = playlist;
        intent.putExtra("com.bramemex.laguminangandrarespatimp3.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is always present. Filename and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.laguminangandrarespatimp3.Audioplayer_1583223102_56cde9fb95.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.laguminangandrarespatimp3.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.bramemex.laguminangandrarespatimp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.bramemex.laguminangandrarespatimp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may be busy, so a cancel takes effect on the
        // running work at once instead of waiting in the queue. The intent still goes to super and
        // is queued, but onHandleIntent ignores its action.
        if (intent != null && "com.bramemex.laguminangandrarespatimp3.Audioplayer_1583223102_56cde9fb95.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // Ending the service leads to onDestroy, which cancels any loader or expander still
            // pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Kept in memory for broadcasts and persisted for the static readers.
        persistStatus("STATUS", status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.bramemex.laguminangandrarespatimp3.Audioplayer_1583223102_56cde9fb95.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit() writes to disk before returning, so the status is stored by the time
                // setStatus returns.
                edit.commit();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Only pending or running work is cancelled on destroy. A loader used for an ongoing save
        // is skipped through the SAVING check, so the save is not marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null
                && (this.playlistLoader.state == Playlist.PlaylistLoader.State.PENDING || this.playlistLoader.state == Playlist.PlaylistLoader.State.RUNNING)) {
            this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (this.playlistExpander != null
                && (this.playlistExpander.state == Playlist.PlaylistExpander.State.PENDING || this.playlistExpander.state == Playlist.PlaylistExpander.State.RUNNING)) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
}
