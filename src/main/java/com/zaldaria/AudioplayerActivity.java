/*
 * Lists the current playlist's tracks and shows tag info for a tapped one. onCreate registers for
 * the playlist manager's loaded, not-loaded and expanded broadcasts, shows whatever playlist is
 * current, then asks AudioplayerPlaylistManager to load the app's playlist. A not-loaded reply
 * makes an empty playlist current and asks the manager to expand it from the app's string arrays
 * and save it. A tap opens dialog 3 and starts a MetadataRetriever. onMetadataResult hands the
 * result to the main thread through four factory methods a subclass can override, and
 * updateTrackInfoText builds dialog 2's message.
 */
package com.zaldaria;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/**
 * The player screen: the current playlist's tracks in a column grid. Tapping a track reads its
 * tags and shows them in dialog 2, with dialog 3 up while they are read.
 */
public class AudioplayerActivity extends Activity {
    /**
     * The prefix of the extras sent with the EXPAND request.
     */
    private static final String EXTRA_PREFIX = "com.zaldaria.PlaylistManager.extra.";

    /** The message of the last failed or tagless read. */
    volatile String statusMessage;
    /**
     * infoTitle, infoArtist, infoAlbum, infoGenre and infoDuration, in milliseconds, are what
     * updateTrackInfoText formats.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    long infoDuration;
    boolean trackInfoReady;
    /** What dialog 2 shows. */
    String trackInfoText;

    private final TrackAdapter adapter = new TrackAdapter();

    /** Shows the playlist once loaded or expanded. When there is none to load, it makes the app's own. */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the not-loaded action needs another response; loaded and expanded both redraw
            // from the current playlist.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandAppPlaylist();
            } else {
                showPlaylist();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        RecyclerView tracks = findViewById(R.id.tracks);
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        tracks.setAdapter(adapter);
        IntentFilter filter = new IntentFilter();
        // Each action is the manager's prefix plus broadcast. and the event, matching what the
        // manager sends.
        for (String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(AudioplayerPlaylistManager.getPrefix() + "broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is started, so a fast reply is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Draws the current playlist at once, or an empty list while there is none.
        showPlaylist();
        startService(AudioplayerPlaylistManager.createLoadIntent(this, getString(R.string.playlist_id)));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so no broadcast reaches a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void showPlaylist() {
        Playlist playlist = AudioplayerPlaylistManager.getCurrentPlaylist();
        // The adapter keeps the playlist's own list, not a copy.
        adapter.setTracks(playlist != null ? playlist.tracks : Collections.<AudioItem>emptyList());
    }

    /** Makes the app's playlist current and has it expanded from the app's arrays and saved. */
    private void expandAppPlaylist() {
        String id = getString(R.string.playlist_id);
        // An empty playlist with the app's id and name becomes current before EXPAND is sent.
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(id, getString(R.string.playlist_name)).build());
        Intent intent = new Intent(AudioplayerPlaylistManager.getPrefix() + "action.EXPAND", null, this, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        // The playlist id is also the name of the file it is saved under.
        intent.putExtra(EXTRA_PREFIX + "FILENAME", id);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /** Puts up dialog 3 and reads the track's tags. */
    void showTrackInfo(AudioItem item) {
        // The progress dialog goes up first; the tags are read on the retriever's own thread.
        showDialog(3);
        new MetadataRetriever(item.url, trackInfoListener(item)).start();
    }

    /** Runs on the retriever's thread and hands the outcome to the main thread. */
    void onMetadataResult(AudioItem item, final MetadataResult result) {
        // A null result means the read failed; the item is left as it was.
        if (result == null) {
            runOnUiThread(readFailedAction());
            return;
        }
        // The duration is stored on the item even when the track has no tags.
        item.duration = result.duration;
        if (result.trackInfo == null) {
            runOnUiThread(noTagsAction(item));
            return;
        }
        // The callback is built here on the retriever thread and captured as final for the posted
        // Runnable.
        final DialogCallback callback = trackInfoCallback(item);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onTrackInfo(result.trackInfo);
            }
        });
    }

    /**
     * Along with the next three factories, this lets a subclass supply its own listener, callback
     * and actions while onMetadataResult keeps the dispatch.
     */
    MetadataRetriever.TaskListener trackInfoListener(AudioItem item) {
        return new TrackInfoListener(this, item);
    }

    DialogCallback trackInfoCallback(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    Runnable noTagsAction(AudioItem item) {
        return new NoTagsAction(this, item);
    }

    Runnable readFailedAction() {
        return new ReadFailedAction(this);
    }

    void updateTrackInfoText() {
        // Dividing by 1000 turns milliseconds into seconds: infoDuration 185000 becomes 185
        // seconds, shown as three minutes and five seconds.
        trackInfoText = getString(R.string.track_info, infoTitle, infoArtist, infoAlbum, infoGenre,
                DateUtils.formatElapsedTime(infoDuration / 1000));
    }

    void clearStatusMessage() {
        statusMessage = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 takes its message from trackInfoText at the moment the dialog is built.
        if (id == 2) {
            return new AlertDialog.Builder(this).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        // Other ids go to the default handling.
        return super.onCreateDialog(id);
    }

    /** The tracks' titles; tapping one shows its info. */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Starts as an empty list, so the count is 0 before any playlist arrives.
         */
        private List<AudioItem> tracks = Collections.emptyList();

        void setTracks(List<AudioItem> tracks) {
            this.tracks = tracks;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // ViewHolder is abstract, so an empty anonymous subclass wraps the row;
            // simple_list_item_1's root is a TextView, which onBindViewHolder relies on.
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // A listener is set on every bind, so a recycled row opens the item it now shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTrackInfo(item);
                }
            });
        }
    }
}
