package com.zaldaria;

/**
 * One track of a playlist. The duration, in milliseconds, is 0 until the track's tags are read.
 */
public class AudioItem {
    public final String url;
    public final String title;
    public final String description;
    public final String type;
    public long duration;

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
