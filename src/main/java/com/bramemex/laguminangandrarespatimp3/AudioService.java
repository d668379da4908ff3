package com.bramemex.laguminangandrarespatimp3;

/**
 * The player's hooks for the playlist manager: each makes the playlist it is given the current
 * one.
 */
public class AudioService {
    static volatile Playlist currentPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
