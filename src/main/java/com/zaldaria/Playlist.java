/*
 * Holds a playlist's id, name, metadata and a read-only track list, together with two helpers that
 * produce one. PlaylistStore writes a playlist as one JSON object with a save time to a private
 * app file and parses it back, tracking progress in loadState, where a cancel set from another
 * thread is never overwritten. PlaylistBuilder collects tracks from parallel arrays, copies them
 * into a Playlist on build, and returns null instead if it was cancelled.
 */
package com.zaldaria;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named list of tracks with its metadata. PlaylistStore keeps one in the app's private files,
 * and PlaylistBuilder makes one from parallel arrays of track data.
 */
public class Playlist {
    public final String id;
    public final String name;
    public String author;
    public String coverArt;
    public String description;
    public String category;
    public int version;
    /**
     * A read-only view of the list given to the constructor rather than a copy, which is why build
     * hands over a fresh list.
     */
    public final List<AudioItem> tracks;

    Playlist(String id, String name, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * Saves a playlist to a private file with the time of saving, and loads it back. Another
     * thread may set loadState to CANCELLED while a load runs.
     */
    public static class PlaylistStore {
        /**
         * PENDING until the first load or save, RUNNING during one, then FINISHED or FAILED;
         * nothing here sets CANCELLED, and once it is set end keeps it.
         */
        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so that a cancel written by another thread is seen by the per-track check in
         * load.
         */
        public volatile LoadState loadState = LoadState.PENDING;
        /** When the playlist that load read was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Null after the no-argument constructor until a load finishes; save needs it set.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads what save wrote under this name. A missing file throws FileNotFoundException, an
         * unreadable one IOException.
         */
        public void load(Context context, String name) throws IOException {
            // Set before the file is opened, so even a missing file passes through the finally
            // block and ends as FAILED.
            loadState = LoadState.RUNNING;
            boolean done = false;
            try (InputStream in = context.openFileInput(name)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuilder text = new StringBuilder();
                // Lines are joined without their breaks; save writes a single line, and any breaks
                // between JSON tokens would only be whitespace.
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    text.append(line);
                }
                JSONObject json = new JSONObject(text.toString());
                JSONArray items = json.getJSONArray("tracks");
                List<AudioItem> tracks = new ArrayList<>();
                // A cancel stops reading further tracks, yet the method still finishes and stores
                // a playlist holding the tracks read so far, with loadState left CANCELLED.
                for (int i = 0; i < items.length() && !isCancelled(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    // url is required, and a missing one aborts the load; the other fields read
                    // back as null when absent, which is also how null values come back, because
                    // JSONObject.put leaves them out.
                    tracks.add(new AudioItem(item.getString("url"), item.optString("title", null),
                            item.optString("description", null), item.optString("type", null)));
                }
                Playlist read = new Playlist(json.getString("id"), json.optString("name", null), tracks);
                read.author = json.optString("author", null);
                read.coverArt = json.optString("coverArt", null);
                read.description = json.optString("description", null);
                read.category = json.optString("category", null);
                read.version = json.optInt("version");
                // timestamp and playlist change only after every required key has been read, so a
                // failed load keeps the previous ones.
                timestamp = json.getLong("timestamp");
                playlist = read;
                done = true;
            } catch (JSONException e) {
                // JSON errors leave as IOException, with done still false so the state ends
                // FAILED.
                throw new IOException(e);
            } finally {
                end(done ? LoadState.FINISHED : LoadState.FAILED);
            }
        }

        /** Writes the playlist given to the constructor under this name, stamped with the time. */
        public void save(Context context, String name) throws IOException {
            loadState = LoadState.RUNNING;
            boolean done = false;
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    items.put(new JSONObject().put("url", track.url).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // The same time goes into the field and into the file, so a later load of this
                // file sets timestamp to this value.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("name", playlist.name)
                        .put("author", playlist.author).put("coverArt", playlist.coverArt)
                        .put("description", playlist.description).put("category", playlist.category)
                        .put("version", playlist.version).put("tracks", items);
                out.write(json.toString().getBytes("UTF-8"));
                done = true;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                end(done ? LoadState.FINISHED : LoadState.FAILED);
            }
        }

        /**
         * Returns the constructor's playlist or the last one a load stored, and null if neither
         * happened.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** A cancel that came in while running stays. */
        private void end(LoadState state) {
            // Example: cancel arrives during a load, the load throws, end(FAILED) changes nothing,
            // and the state stays CANCELLED.
            if (loadState != LoadState.CANCELLED) {
                loadState = state;
            }
        }

        public boolean isPending() {
            return loadState == LoadState.PENDING;
        }

        public boolean isRunning() {
            return loadState == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return loadState == LoadState.FAILED;
        }
    }

    /**
     * Makes a playlist with the given id, name and metadata, and one track per entry of the
     * arrays given to addTracks. cancel may be called from another thread while it runs.
     */
    public static class PlaylistBuilder {
        private final String id;
        private final String name;
        public String author;
        public String coverArt;
        public String description;
        public String category;
        public int version;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile because cancel and the state checks may run on a different thread from
         * addTracks and build.
         */
        private volatile boolean running;
        private volatile boolean built;
        private volatile boolean cancelled;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * All four arrays are read at the same index, so each of the others must be at least as
         * long as files or an ArrayIndexOutOfBoundsException is thrown; repeated calls append, and
         * a cancel ends the loop before the next track.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /** Returns null once cancelled. */
        public Playlist build() {
            // The copy keeps later addTracks calls from reaching the built playlist.
            Playlist playlist = new Playlist(id, name, new ArrayList<>(tracks));
            playlist.author = author;
            playlist.coverArt = coverArt;
            playlist.description = description;
            playlist.category = category;
            playlist.version = version;
            running = false;
            built = true;
            // The playlist is built and the flags are updated even when cancelled; only the return
            // value shows the cancel.
            return cancelled ? null : playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * True only before any addTracks, build or cancel; calling build alone, with no tracks,
         * also ends it.
         */
        public boolean isPending() {
            return !running && !built && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }
}
