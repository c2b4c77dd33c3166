package com.zaldaria;

/**
 * Shows the track info dialog for the tags read.
 */
public interface DialogCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
