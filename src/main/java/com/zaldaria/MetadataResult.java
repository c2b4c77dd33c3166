package com.zaldaria;

/**
 * What MetadataRetriever read of a track: its tags, or null when it has none, and its duration in
 * milliseconds.
 */
public class MetadataResult {
    public final TrackInfo trackInfo;
    public final long duration;

    public MetadataResult(TrackInfo trackInfo, long duration) {
        this.trackInfo = trackInfo;
        this.duration = duration;
    }
}
