/*
 * Reads the artist, album, genre and duration of one URL on a background thread and hands the
 * outcome to a TaskListener on that same thread. start creates the thread, retrieve does the read,
 * and onResult receives what retrieve returned. Before that, onStatus gets STATUS_NO_TAGS when
 * none of the three tags exists, or STATUS_FAILED when reading throws, in which case onResult
 * receives null.
 */
package com.zaldaria;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's tags on a thread of its own and reports to its listener on that thread.
 */
public class MetadataRetriever {
    /** onStatus code: the track could not be read; onResult gets null. */
    public static final int STATUS_FAILED = -1;
    /** onStatus code: the track was read but has no tags. */
    public static final int STATUS_NO_TAGS = -3;

    /**
     * Both methods are called on the worker thread, so an implementation that touches views must
     * pass that work to the main thread itself.
     */
    public interface TaskListener {
        void onStatus(String message, int code);

        void onResult(MetadataResult metadataResult);
    }

    private final String url;
    private final TaskListener listener;

    public MetadataRetriever(String url, TaskListener listener) {
        this.url = url;
        this.listener = listener;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onResult(retrieve());
            }
        }, "MetadataRetriever").start();
    }

    private MetadataResult retrieve() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            TrackInfo trackInfo = null;
            // One tag is enough for a TrackInfo; the absent ones stay null inside it, and a
            // duration alone does not count.
            if (artist != null || album != null || genre != null) {
                trackInfo = new TrackInfo(artist, album, genre);
            } else {
                listener.onStatus("No tags in " + url, STATUS_NO_TAGS);
            }
            // A missing duration becomes 0; one that is not a number throws NumberFormatException,
            // which the catch below reports as STATUS_FAILED.
            return new MetadataResult(trackInfo, duration != null ? Long.parseLong(duration) : 0);
        } catch (RuntimeException e) {
            // String.valueOf gives the text null when the exception has no message.
            listener.onStatus(String.valueOf(e.getMessage()), STATUS_FAILED);
            return null;
        } finally {
            try {
                // Release runs on every path; its IOException is only printed, so it cannot
                // replace the result.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
