package com.zaldaria;

/**
 * The player's side of the playlist managers: each playlist they hand over becomes the play queue.
 * Nothing here starts playback.
 */
public final class AudioService {
    static volatile Playlist queue;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist playlist) {
        queue = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        queue = playlist;
    }
}
