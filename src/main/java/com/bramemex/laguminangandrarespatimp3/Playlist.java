/*
 * Holds a playlist's details and its track list, and moves it between memory and a JSON file in
 * the app's private files. PlaylistLoader.load parses the file into a private Playlist, which the
 * public constructor then copies out. PlaylistLoader.save turns a playlist back into JSON and adds
 * the time it was saved. PlaylistExpander instead builds a playlist from parallel arrays,
 * resolving relative file names against a base directory, and build() hands out the playlist it
 * has been filling. Both helpers keep a volatile state that can be set to CANCELLED; they check it
 * before starting and again before marking themselves FINISHED.
 */
package com.bramemex.laguminangandrarespatimp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: what it is and its tracks. Saved in the app's files as one JSON object that also
 * holds the time it was saved.
 */
public class Playlist {
    String playlistId;
    String baseDir;
    String title;
    String description;
    String author;
    String coverUrl;
    /**
     * Final only as a reference: the loader, the expander and the copying constructor fill this
     * list after construction.
     */
    final List<Track> tracks = new ArrayList<>();

    public static class Track {
        final String file;
        final String title;
        final String description;
        final String trackType;

        /**
         * Any field may be null: the loader passes null for a missing JSON key, and the expander
         * passes null where an array is too short.
         */
        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * Private, so outside code gets a Playlist only through a loader or an expander.
     */
    private Playlist() {
    }

    /**
     * The playlist a loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // This is null unless the loader was built around a playlist or a load on it succeeded; if
        // it is null, the next line throws NullPointerException.
        Playlist read = loader.playlist;
        playlistId = read.playlistId;
        baseDir = read.baseDir;
        title = read.title;
        description = read.description;
        author = read.author;
        coverUrl = read.coverUrl;
        // This is a new list holding the same Track objects. Track fields are final, so neither
        // copy can change the other's tracks or its list.
        tracks.addAll(read.tracks);
    }

    /**
     * Loads a playlist from the app's files, or saves one there.
     */
    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        volatile State state = State.PENDING;
        /**
         * The savedAt time stored in the file, in milliseconds since the epoch, and not the time
         * the file was read.
         */
        long loadedAt;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when nothing is saved under fileName.
         */
        void load(Context context, String fileName) throws IOException {
            // A loader cancelled before it starts reads nothing and stays CANCELLED instead of
            // becoming RUNNING.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Collects every byte before decoding them all at once, so a multi-byte UTF-8
                // character split across two reads is not garbled.
                for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                    bytes.write(buffer, 0, count);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist read = new Playlist();
                // optString with a null fallback gives null for an absent key. save drops keys
                // whose value is null, so null fields survive a round trip as absent keys.
                read.playlistId = json.optString("playlistId", null);
                read.baseDir = json.optString("baseDir", null);
                read.title = json.optString("title", null);
                read.description = json.optString("description", null);
                read.author = json.optString("author", null);
                read.coverUrl = json.optString("coverUrl", null);
                // Unlike the other fields, tracks and savedAt are required. getJSONArray and
                // getLong throw JSONException when they are missing, which becomes an IOException
                // with state FAILED.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                loadedAt = json.getLong("savedAt");
                // Assigned only after the whole file has parsed, so a failed load leaves the
                // previous value in place.
                playlist = read;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist " + fileName, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // If a cancel arrives during reading, the state stays CANCELLED, although the playlist
            // read is still stored.
            if (!isCancelled()) {
                state = State.FINISHED;
            }
        }

        /**
         * Writes the playlist given to the constructor, or the one a successful load stored. With
         * neither, playlist is null and the first field access throws.
         */
        void save(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                json.put("savedAt", System.currentTimeMillis());
                json.put("playlistId", playlist.playlistId);
                json.put("baseDir", playlist.baseDir);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("coverUrl", playlist.coverUrl);
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                json.put("tracks", tracks);
                // The whole JSON text is written once, as UTF-8, to match the decoding in load.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Unwritable playlist " + fileName, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            state = State.FINISHED;
        }
    }

    /**
     * Builds a playlist from parallel arrays of files, titles, descriptions and track types.
     */
    public static class PlaylistExpander {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        volatile State state = State.PENDING;
        String title;
        String description;
        String author;
        String coverUrl;
        /**
         * Filled in place, and build returns this same object, so a later expand still adds tracks
         * to a playlist already handed out.
         */
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String playlistId, String baseDir) {
            playlist.playlistId = playlistId;
            playlist.baseDir = baseDir;
        }

        /**
         * One track a file, with the title, description and type at the same index (null where an
         * array is shorter). A relative file name is resolved against the base directory.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            // Cancellation is checked before each track, so a cancel from another thread stops the
            // loop part way and keeps the tracks already added. Each call appends, so several
            // calls build one list in order.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(resolve(files[i]), at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            return this;
        }

        private String resolve(String file) {
            String baseDir = playlist.baseDir;
            if (baseDir == null || baseDir.isEmpty() || file.startsWith("/") || file.contains("://")) {
                return file;
            }
            // Joins with exactly one slash: a baseDir of "music" or "music/" with "a.mp3" both
            // give "music/a.mp3".
            return baseDir.endsWith("/") ? baseDir + file : baseDir + "/" + file;
        }

        private static String at(String[] values, int i) {
            // For example, a titles array of length 2 gives null at index 3, and a null array
            // gives null at every index.
            return values != null && i < values.length ? values[i] : null;
        }

        /**
         * The metadata comes from the expander's fields as they stand when build is called, so set
         * them first.
         */
        Playlist build() {
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.coverUrl = coverUrl;
            // A cancelled expander still returns its partial playlist but stays CANCELLED.
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            return playlist;
        }

        /**
         * Only sets the state; a running expand sees it before its next track.
         */
        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
