/*
 * Keeps the last playlist it is given in a static volatile field, so a read on any thread sees the
 * most recently loaded or expanded playlist.
 */
package com.quadazo.abulqaremabdulqader;

/**
 * The playback side as far as the playlist manager reaches it: it keeps the playlist that it is
 * told of. Nothing here plays audio.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
