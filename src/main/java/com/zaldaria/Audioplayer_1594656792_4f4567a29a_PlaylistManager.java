/*
 * Runs playlist load, expand and save requests one at a time on a background worker, reporting
 * each outcome through local broadcasts and recording a status that other components read back
 * from shared preferences. A load reads a stored playlist, checks its age and makes it the shared
 * current playlist. An expand builds a new playlist from the current one plus tracks from resource
 * string arrays, and may then save it. A save writes the current playlist to a file. Cancel
 * requests are acted on as they arrive, ahead of queued work, by setting a flag and cancelling the
 * active loader or builder.
 */
package com.zaldaria;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, onHandleIntent runs on a single worker thread for one queued intent at a
 * time, while onStartCommand runs on the main thread as each intent arrives.
 */
public class Audioplayer_1594656792_4f4567a29a_PlaylistManager extends

IntentService {

	public static final String ACTION_LOAD = "com.zaldaria.Audioplayer_1594656792_4f4567a29a.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.zaldaria.Audioplayer_1594656792_4f4567a29a.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.zaldaria.Audioplayer_1594656792_4f4567a29a.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.zaldaria.Audioplayer_1594656792_4f4567a29a.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.zaldaria.Audioplayer_1594656792_4f4567a29a.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldaria.Audioplayer_1594656792_4f4567a29a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.zaldaria.Audioplayer_1594656792_4f4567a29a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.zaldaria.Audioplayer_1594656792_4f4567a29a.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.zaldaria.Audioplayer_1594656792_4f4567a29a.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a shorter prefix than the action and broadcast names, so the prefix from
	 * getActionPrefix does not match them.
	 */
	protected static final String EXTRA_FILENAME = "com.zaldaria.PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_FILES_RES_ID = "com.zaldaria.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = "com.zaldaria.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldaria.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldaria.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldaria.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldaria.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_PLAYLIST_ID = "com.zaldaria.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String EXTRA_STATUS = "com.zaldaria.PlaylistManager.extra.STATUS";

	private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.zaldaria.Audioplayer_1594656792_4f4567a29a.PlaylistManager";
	/**
	 * Key under which setStatus stores the status name in the preferences file named above.
	 */
	private static final String STATUS = "STATUS";

	/**
	 * Static so the playlist outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist in the same process.
	 */
	private static Playlist currentPlaylist;
 	/**
 	 * These fields are written on the main thread by onStartCommand and onDestroy and read on the
 	 * worker thread, hence volatile. Once set, cancelled stays true for the rest of this
 	 * instance's life.
 	 */
 	private volatile boolean cancelled;
	private volatile Playlist.PlaylistStore playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1594656792_4f4567a29a_PlaylistManager() {
		super("Audioplayer_1594656792_4f4567a29a_PlaylistManager");
	}

	/* Intent factory methods */

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1594656792_4f4567a29a_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		// Zero turns off the age check in loadPlaylist, so a saved playlist of any age loads;
		// without this extra the handler would apply its 24-hour default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return "com.zaldaria.Audioplayer_1594656792_4f4567a29a.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/* Static methods for dereferencing status */

	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted status, so it works from any component, not just from inside this
		// service.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, since an expand can end in a
		// save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		// With no stored status the result is UNKNOWN. A stored string must be a PlaylistStatus
		// constant name, as valueOf throws IllegalArgumentException otherwise; putStatus only
		// writes such names.
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/* Service/IntentService methods */

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast helper uses it and onHandleIntent runs only after
		// onCreate.
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running load is cancelled on destroy unless the status is SAVING, so the
		// store object a save is using is left alone; a pending or running builder is cancelled
		// regardless.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.loadState = (Playlist.PlaylistStore.LoadState.CANCELLED);
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Default max age of existing playlist is 24 hours
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 1000L * 3600L * 24L);

				// Neither a null nor an empty name reaches the store; both report ERROR_LOADING
				// through an error broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading, whether it came from the flag, the
					// loader or the builder, and wins over any result loaded meanwhile.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);										
					}
					else {
						if (playlist == null) {
							// The NOT_LOADED broadcast carries the status loadPlaylist set, such
							// as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why
							// nothing loaded.
							Intent statusIntent = new Intent();
							statusIntent
									.setAction(Audioplayer_1594656792_4f4567a29a_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							statusIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							statusIntent.putExtra(
									EXTRA_STATUS,
									status.name());
							statusIntent.putExtra(
									EXTRA_FILENAME,
									filename);
							broadcastManager.sendBroadcast(statusIntent);
						}
						else {
							Intent statusIntent = new Intent();
							statusIntent
									.setAction(Audioplayer_1594656792_4f4567a29a_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							statusIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers that call getCurrentPlaylist
							// see the new playlist.
							setCurrentPlaylist(playlist);
							statusIntent.putExtra(
									EXTRA_FILENAME,
									filename);
							statusIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(statusIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist newPlaylist = null;
				// Expansion always starts from the shared current playlist; without one the
				// request ends in ERROR_EXPANDING below.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// Each resource id defaults to 0 when absent, so the caller must supply all
					// four string-array ids, which are passed together to addTracks.
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one does not, and then
					// savePlaylist reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING,
									false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
					else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel it
							// mid-build; it copies the current playlist's id, name and metadata so
							// that only tracks change.
							playlistExpander = new Playlist.PlaylistBuilder(
									currentPlaylist.id,
									currentPlaylist.name);
							if (playlistExpander != null) {
								String[] urls = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.category = currentPlaylist.category;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.coverArt = currentPlaylist.coverArt;
								newPlaylist = playlistExpander
										.addTracks(urls, titles, descriptions,
												trackTypes).build();
							}
						}
					}

					// A builder cancelled during the build reports CANCELLED_EXPANDING even if it
					// still returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before the new playlist replaces the current
							// one and the EXPANDED broadcast goes out.
							AudioService.onPlaylistExpanded(newPlaylist);
							if (newPlaylist != null) {
								Intent statusIntent = new Intent();
								statusIntent
										.setAction(Audioplayer_1594656792_4f4567a29a_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
								statusIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(newPlaylist);
								statusIntent.putExtra(
										EXTRA_PLAYLIST_ID,
										newPlaylist.id);
								broadcastManager
										.sendBroadcast(statusIntent);
							}

							// The save runs on this same worker thread after the EXPANDED
							// broadcast, so its SAVED or error broadcast always comes after it.
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist handles a missing current playlist or filename by reporting
				// ERROR_SAVING.
				savePlaylist(
						getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here rather than in onHandleIntent because the worker may be busy with the
			// very load or expand being cancelled, and queued work would otherwise run first.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.loadState = (Playlist.PlaylistStore.LoadState.CANCELLED);
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still queued to onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/* Private methods */

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in a field so a cancel from the main thread can reach the store while load runs.
		playlistLoader = new Playlist.PlaylistStore();
		if (playlistLoader != null) {
			try {
				// Taken before the load so the time spent reading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled load that did not fail leaves the status as LOADING; onHandleIntent
				// then sees the cancellation and reports CANCELLED_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					playlist = null;
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					long age = now - playlistLoader.timestamp;
					// Age must lie between 0 and the maximum: with the 86,400,000 ms default, a
					// playlist stamped 1,000 ms ago is FRESH, one stamped 90,000,000 ms ago is
					// STALE, and one stamped in the future, giving a negative age, is also STALE.
					// A maximum of zero or less accepts any age.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// If a max age is specified, this playlist has expired
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException, its superclass, so a missing
				// file reports NOT_FOUND rather than ERROR_LOADING.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Set only after save returns, so a null playlist, a null or empty filename or an
		// IOException all end in ERROR_SAVING and an error broadcast.
		boolean success = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the same field a load uses, which is why onDestroy skips cancelling it
			// while the status is SAVING.
			playlistLoader = new Playlist.PlaylistStore(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();					
				}
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field feeds broadcast extras; the persisted copy serves readStatus in other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent statusIntent = new Intent();
		statusIntent
				.setAction(Audioplayer_1594656792_4f4567a29a_PlaylistManager.BROADCAST_ERROR);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status name so receivers can tell which operation failed and why; filename
		// and playlist id are added only when known.
		statusIntent.putExtra(EXTRA_STATUS,
				status.name());
		if (filename != null) {
			statusIntent.putExtra(EXTRA_FILENAME,
					filename);
		}
		if (playlistId != null) {
			statusIntent.putExtra(EXTRA_PLAYLIST_ID,
					playlistId);
		}
		broadcastManager.sendBroadcast(statusIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent statusIntent = new Intent();
		statusIntent
				.setAction(Audioplayer_1594656792_4f4567a29a_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(statusIntent);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows setStatus is sent.
				prefsEditor.commit();
			}
		}
	}
}
