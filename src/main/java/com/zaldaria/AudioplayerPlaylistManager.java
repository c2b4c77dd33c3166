/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus in the status
 * field and in private shared preferences. The static getStatus, isLoading, isExpanding and
 * isSavingOrExpanding helpers read that stored status from any ContextWrapper. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE then work on, so
 * a LOAD or setCurrentPlaylist must come first. A CANCEL request is caught in onStartCommand on
 * the main thread, which flags the worker and cancels the active store or builder.
 */
package com.zaldaria;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService
{
    public AudioplayerPlaylistManager()
    {
        super("Audioplayer_1594656794_d7dbb09069_PlaylistManager");
    }
    
    /**
     * Static, so it outlives a single run of the service; inside this class it is replaced only
     * after a successful load or expansion.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist()
    {
        return AudioplayerPlaylistManager.currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        AudioplayerPlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Reads the status from the preferences file rather than the instance field, so it works while
     * no service instance exists. Missing preferences or a missing STATUS key give UNKNOWN, and a
     * stored name that is not a PlaylistStatus constant makes Enum.valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
    {
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.zaldaria.Audioplayer_1594656794_d7dbb09069.PlaylistManager", Context.MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if(sharedPreferences != null)
            {
                if(sharedPreferences.contains("STATUS"))
                    {
                        status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
                    }
            }
        return status;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts here as well as in isSavingOrExpanding, so both helpers return true during
     * an expansion.
     */
    static boolean isLoading(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    public static String getPrefix()
    {
        return "com.zaldaria.Audioplayer_1594656794_d7dbb09069.PlaylistManager.";
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. Nothing resets it, so each later LOAD or EXPAND handled by this
     * instance reports a cancellation.
     */
    private volatile boolean cancelled;
    
    /**
     * The STATUS extra tells the receiver which step failed. fileName and playlistId are added
     * only when non-null, so receivers must allow either extra to be absent.
     */
    private void broadcastError(final String fileName, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction("com.zaldaria.Audioplayer_1594656794_d7dbb09069.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zaldaria.PlaylistManager.extra.STATUS", this.status.name());
        if(fileName != null)
            {
                intent.putExtra("com.zaldaria.PlaylistManager.extra.FILENAME", fileName);
            }
        if(playlistId != null)
            {
                intent.putExtra("com.zaldaria.PlaylistManager.extra.PLAYLIST_ID", playlistId);
            }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(final String fileName)
    {
        final Intent intent = new Intent();
        intent.setAction("com.zaldaria.Audioplayer_1594656794_d7dbb09069.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zaldaria.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist tests the age only for a
     * positive limit; without this extra, onHandleIntent would apply a one-day default.
     */
    static Intent createLoadIntent(final Context context, final String fileName)
    {
        final Intent intent = new Intent("com.zaldaria.Audioplayer_1594656794_d7dbb09069.PlaylistManager.action.LOAD", null, context, AudioplayerPlaylistManager.class);
        intent.putExtra("com.zaldaria.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.zaldaria.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Volatile so that onStartCommand and onDestroy on the main thread can cancel it while the
     * worker is building.
     */
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * Returns null when the read is cancelled, fails, is stale, is not found or hits an I/O error.
     * Cancelled reads leave the status at LOADING, failed ones set ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis)
    {
        // A new store is made for each read and kept in loader, where a CANCEL can mark it
        // CANCELLED partway through.
        this.loader = new Playlist.PlaylistStore();
        if(this.loader != null)
            {
                try {
                    // The time is taken before the read. Example with the default limit of
                    // 86,400,000 ms: a playlist saved two days earlier has an age of 172,800,000,
                    // which is above the limit, so the status becomes STALE.
                    final long currentTimeMillis = System.currentTimeMillis();
                    this.loader.load(this, fileName);
                    if(this.loader.isCancelled() || this.loader.hasFailed()) {
                        if(this.loader.hasFailed()) {
                            this.setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                        return null;
                    }
                    final long age = currentTimeMillis - this.loader.timestamp;
                    // A positive max age rejects playlists that are too old or saved in the future
                    if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // AudioService learns of the playlist here, before onHandleIntent stores it in
                    // currentPlaylist and broadcasts it.
                    final Playlist playlist = this.loader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                catch (FileNotFoundException ex) {
                    this.setStatus(PlaylistStatus.NOT_FOUND);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
        return null;
    }
    
    /**
     * Holds the store from the latest load or save. It is volatile because the main thread sets
     * its loadState to CANCELLED.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * commit returns only after the write, so the status is stored before the caller goes on to
     * broadcast.
     */
    private void putStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.zaldaria.Audioplayer_1594656794_d7dbb09069.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }
    
    /**
     * A null playlist, a null or empty fileName and an IOException all end in ERROR_SAVING with an
     * ERROR broadcast naming the file. Only a completed save sets SAVED and sends PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The save store replaces loader. onDestroy leaves it alone while the status is
            // SAVING.
            this.loader = new Playlist.PlaylistStore(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(fileName);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }
    
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.putStatus("STATUS", status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // The loader is not cancelled during SAVING, so a save under way can finish. Otherwise a
        // pending or running load, and likewise a builder, is cancelled as the service stops.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.zaldaria.Audioplayer_1594656794_d7dbb09069.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the read so that isLoading returns true for its whole
            // length.
            this.setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra("com.zaldaria.PlaylistManager.extra.FILENAME");
            // The default is DateUtils.DAY_IN_MILLIS (86,400,000 ms); createLoadIntent passes 0 so
            // a playlist of any age is accepted.
            final long maxAgeMillis = intent.getLongExtra("com.zaldaria.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (fileName != null && !"".equals(fileName)) {
                final Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                // This check runs after the read because a CANCEL is flagged from the main thread.
                // Any of the three signals overrides a loaded playlist, which is then neither
                // stored in currentPlaylist nor broadcast.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.zaldaria.Audioplayer_1594656794_d7dbb09069.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast so that receivers calling
                        // getCurrentPlaylist see it.
                        AudioplayerPlaylistManager.currentPlaylist = playlist;
                        loadedIntent.putExtra("com.zaldaria.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.zaldaria.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                else {
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.zaldaria.Audioplayer_1594656794_d7dbb09069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra("com.zaldaria.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.zaldaria.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
            else {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
            }
        }
        else if ("com.zaldaria.Audioplayer_1594656794_d7dbb09069.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the playlist left by an earlier LOAD or setCurrentPlaylist.
            // Without one it ends with ERROR_EXPANDING and an ERROR broadcast that carries no ids.
            final Playlist currentPlaylist = AudioplayerPlaylistManager.currentPlaylist;
            if (currentPlaylist != null) {
                final String playlistId = currentPlaylist.id;
                // Each id names a string array resource, and the four arrays are passed together
                // to addTracks.
                final int filesResId = intent.getIntExtra("com.zaldaria.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.zaldaria.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.zaldaria.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.zaldaria.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String fileName = intent.getStringExtra("com.zaldaria.PlaylistManager.extra.FILENAME");
                // No save follows when FILENAME is the empty string or when SAVE_AFTER_EXPANDING
                // is absent or false.
                final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.zaldaria.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expanded;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylist.id);
                    expanded = null;
                }
                else if (currentPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources == null) {
                        expanded = null;
                    }
                    else {
                        // The builder takes the current id and name, and the lines below copy
                        // author, cover art, category and version, so the result keeps the current
                        // playlist's identity and metadata.
                        this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                        if (this.expander == null) {
                            expanded = null;
                        }
                        else {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.author = currentPlaylist.author;
                            this.expander.coverArt = currentPlaylist.coverArt;
                            this.expander.category = currentPlaylist.category;
                            this.expander.version = currentPlaylist.version;
                            expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                else {
                    expanded = null;
                }
                // A builder cancelled during build reports CANCELLED_EXPANDING even when build
                // returned a playlist; that playlist is then neither stored nor broadcast.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                else if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, which replaces currentPlaylist just
                    // below.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.zaldaria.Audioplayer_1594656794_d7dbb09069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces currentPlaylist before PLAYLIST_EXPANDED
                        // is sent, so a later SAVE writes the expanded version.
                        AudioplayerPlaylistManager.currentPlaylist = expanded;
                        expandedIntent.putExtra("com.zaldaria.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // The save runs after the EXPANDED broadcast and moves the status on to
                    // SAVING, then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expanded, fileName);
                    }
                }
                else {
                    // Missing resources, a null builder or a null build result end here, with the
                    // playlist id in the ERROR broadcast.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                return;
            }
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
        }
        else if ("com.zaldaria.Audioplayer_1594656794_d7dbb09069.PlaylistManager.action.SAVE".equals(action)) {
            // The currentPlaylist from the last load or expansion is written to the file given in
            // the intent.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(AudioplayerPlaylistManager.currentPlaylist, intent.getStringExtra("com.zaldaria.PlaylistManager.extra.FILENAME"));
        }
        else if ("com.zaldaria.Audioplayer_1594656794_d7dbb09069.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL can reach a load
        // or expansion that the worker is still busy with. Once queued, it would arrive only after
        // that work had ended.
        if (intent != null && "com.zaldaria.Audioplayer_1594656794_d7dbb09069.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
