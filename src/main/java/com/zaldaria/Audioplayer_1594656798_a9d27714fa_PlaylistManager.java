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
 * An {@link android.app.IntentService} subclass for loading/saving Playlists.
 */
public class Audioplayer_1594656798_a9d27714fa_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.zaldaria.Audioplayer_1594656798_a9d27714fa.PlaylistManager.";

	/**
	 * The extra keys use a shorter prefix than the actions. Senders and receivers must use these
	 * constants rather than the action prefix.
	 */
	private static final String EXTRA_PREFIX = "com.zaldaria.PlaylistManager.extra.";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	// ACTION values
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// EXTRA parameters
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
			EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
			EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
			EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
			EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
			EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered in this process
	 * with these exact action strings get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
			BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
			BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Constant for not specifying a maximum age for a playlist.
	static final long MAX_AGE_IGNORE = 0;

	/**
	 * This field is static, so it outlives each service instance. SAVE and EXPAND act on whatever
	 * was stored here last.
	 */
	private static Playlist currentPlaylist; // the most recently LOADED/EXPANDED playlist

	// In-flight objects, for handling cancelled requests.
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled; // set when a CANCEL request arrives
	// For sending broadcast Intents.
	private LocalBroadcastManager broadcastManager;
	private static final String PREF_FILE = "com.zaldaria.Audioplayer_1594656798_a9d27714fa.PlaylistManager"; // shared pref file

	// Key for Status of loading/expanding/saving operations in PREF_FILE.
	private static final String PREF_STATUS = "STATUS";
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	@Override
	public void onCreate() {
		super.onCreate();

		// The broadcast manager for this context.
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	/**
	 * Creates an IntentService.  Invoked by your subclass's constructor.
	 */
	public Audioplayer_1594656798_a9d27714fa_PlaylistManager() {
		super("Audioplayer_1594656798_a9d27714fa_PlaylistManager");
	}

	/**
	 * Creates an {@link Intent} for starting a load of a Playlist from a file.
	 * @param fileName Name of the file to load. Must not be <code>null</code> or empty.
	 * @param context The {@link Context} where to construct the Intent.
	 * @return The Intent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1594656798_a9d27714fa_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, fileName);

		// Loads started through this intent are never rejected as stale.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_IGNORE);

		return intent;
	}

	/*
	 * INTERNAL IMPLEMENTATION
	 */
	/**
	 * Loads the specified Playlist file into a playlist, returning the Playlist as its result.
	 *
	 * @return The return value is the {@link Playlist}.  If <code>null</code> is returned,
	 * there either was an error loading the playlist or the playlist is too old.
	 * @param fileName The file from which to load the playlist.
	 * @param maxAgeMillisecs The playlist will only be loaded if it was saved more recently
	 *                        than this many milliseconds ago, <i>or</i>
	 *                        {@link #MAX_AGE_IGNORE} if this restriction is not applied.
	 *
	 * @see #isLoading(ContextWrapper)
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		// We're beginning a load...
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// Get the current time, to see how old the playlist is.
				long now = System.currentTimeMillis();

				// This blocks while loading.
				// Possible that file name doesn't exist, throwing a FileNotFoundException.
				loader.load(this, fileName);
				// On cancel no status is written here: the caller writes CANCELLED_LOADING. A
				// failure is a load error. Either way null is returned.
				if (!(loader.isCancelled() || loader.hasFailed())) {

					// If the playlist's too old,
					long age = now - loader.timestamp;
					// The age limit applies only when the maximum is positive. A save timestamp in
					// the future (negative age) also counts as stale. For example, max 86,400,000
					// and age 90,000,000 give STALE, return null, and lead to a NOT_LOADED
					// broadcast.
					if (maxAgeMillisecs > MAX_AGE_IGNORE &&
							(age < 0 || age > maxAgeMillisecs)) {
						// say so.
						setStatus(PlaylistStatus.STALE);
					} else {
						// Get the loaded playlist.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Tell the AudioService we've just loaded a playlist.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException noFileEx) {
				// Couldn't find the file from which the user wants to load.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioEx) {
				// Got some other screwy IO exception.
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the playlist manager's status from the shared preferences.
	 * @param app The {@link Context} whose value is to be read.
	 * @return The playlist manager's status.
	 */
	static PlaylistStatus readStatus(ContextWrapper app) {
		// Defaults to UNKNOWN when no status has been written yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences pref = app.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains(PREF_STATUS)) {
				// The stored string must be a PlaylistStatus constant name, because valueOf throws
				// IllegalArgumentException for anything else. A missing key yields UNKNOWN.
				status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, status.name()));
			}
		}

		return status;
	}

	/**
	 * Gets the prefix for this package's actions.
	 *
	 * @return The prefix for this package's actions.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets the current Playlist.
	 * @param playlist The new current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a {@link Playlist} to a file.
	 *
	 * @param playlist The Playlist to save.
	 * @param fileName The file in which to save the playlist.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {

		// Can't save it if we don't have a filename.
		boolean saved = false;
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			// We're about to save the playlist.
			setStatus(PlaylistStatus.SAVING);

			// Create the Saver task you need.
			loader = new Playlist.PlaylistStore(playlist);
			if (loader != null) {
				// Try to save the playlist to the file.
				try {
					loader.save(this, fileName);

					// The playlist's been saved.
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileName);
					saved = true;
				} catch (IOException ioEx) {
					// Can't save the playlist.
					ioEx.printStackTrace();
				}
			}
		}

		if (!saved) {
			// Can't save the playlist.
			setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcastError copies the status field, so setStatus must come first. This also
			// covers a null playlist, as with SAVE before any load or expand, and a null or empty
			// file name.
			broadcastError(fileName, null);
		}
	}

	/**
	 * Sets the status of this playlist manager.
	 *
	 * @param newStatus The new status for this playlist manager.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit() writes synchronously, so readStatus in other components sees the new value
		// before any broadcast that follows.
		putStatus(PREF_STATUS, status);
	}

	/**
	 * Broadcasts an Intent indicating that the Playlist was saved successfully.
	 *
	 * @param fileName The file to which the playlist was saved.
	 */
	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Puts a status to the Shared Preferences file.
	 *
	 * @param key The preferences key whose value to put.
	 * @param value The new value for the specified key.
	 */
	private void putStatus(String key, PlaylistStatus value) {
		// Get the shared preferences to which we'll write the value.
		SharedPreferences pref = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (pref != null) {
			// Get the Editor we'll use to modify the preferences.
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				// Write the status name under the key.
				editor.putString(key, value.name());

				// Make it so, Number One.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an Intent with information about the most recent
	 * Playlist load/expand/save error for this playlist manager.
	 *
	 * @param fileName The file being saved or loaded, if any.
	 * @param playlistId The ID of the playlist that was being expanded.
	 */
	private void broadcastError(String fileName, String playlistId) {

		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver sees whatever status was set last, so every caller sets the error status
		// before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Gets the current playlist; that is, the most recent
	 * Expanded or (successfully) Loaded playlist, or
	 * <code>null</code> if none.
	 *
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Determines whether the specified Context's PlaylistManager is expanding a Playlist.
	 * @param app The Context to check.
	 * @return <code>true</code> if the PlaylistManager running in the specified Context
	 * is expanding a Playlist; <code>false</code> if not.
	 */
	static boolean isExpanding(ContextWrapper app) {
		return readStatus(app) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines whether the specified Context's PlaylistManager is loading a Playlist.
	 * @param app The Context to check.
	 * @return <code>true</code> if the PlaylistManager running in the specified Context
	 * is loading or expanding a Playlist; <code>false</code> if not.
	 */
	static boolean isLoading(ContextWrapper app) {
		PlaylistStatus status = readStatus(app);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determines whether the specified Context's PlaylistManager is saving or expanding a Playlist.
	 * @param app The Context to check.
	 * @return <code>true</code> if the PlaylistManager running in the specified Context
	 * is saving or expanding a Playlist; <code>false</code> if not.
	 */
	static boolean isSavingOrExpanding(ContextWrapper app) {
		PlaylistStatus status = readStatus(app);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Performs cleanup when this service is destroyed.
	 */
	@Override
	public void onDestroy() {
		// While SAVING, the store's state is left untouched so an in-progress save is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			// If we're loading but not saving
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				// cancel the load,
				loader.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			// If we're expanding, cancel it.
			expander.cancel();
		}

		// Other cleanup done by super.
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Get the name of the file, in case there's an error with loading that file.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent always supplies MAX_AGE_IGNORE, so this one-day default
				// (24*60*60*1000 = 86,400,000 ms) applies only to LOAD intents that omit the
				// extra.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						MAX_AGE_IGNORE + 24 * 60 * 60 * 1000);
				if (fileName != null && !"".equals(fileName)) {
					// Go load the playlist.
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Any of the three cancel signals turns the outcome into CANCELLED_LOADING,
					// even when a playlist was returned. In that case currentPlaylist is not
					// updated.
					if (!cancelled && (loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// The playlist has been loaded.
							broadcastPlaylistLoaded(fileName, playlist);
						} else {
							// The playlist has been not been loaded.
							broadcastPlaylistNotLoaded(fileName);
						}
					} else {
						// We've cancelled the loading of this playlist.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					// We weren't even told what file to load.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Get the current playlist that we're expanding.
				Playlist current = getCurrentPlaylist();
				String playlistId = (current != null ? current.id : null);
				Playlist playlist = null;
				// All four resource ids must be supplied. The default 0 is not a valid resource
				// id, and getStringArray throws Resources.NotFoundException for it.
				int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name still reads the flag. savePlaylist then rejects it and reports
				// ERROR_SAVING after the EXPANDED broadcast.
				boolean saveAfterExpansion = (!"".equals(fileName) ?
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);
				// Expanding needs a current playlist. With none, control falls through to
				// ERROR_EXPANDING with a null playlist id.
				if (current != null && cancelled) {
					// Uh oh, we're being cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, (current != null ? current.id : null));
				} else if (current != null) {
					// We've got arrays of URIs and titles: create tracks from them.
					Resources resources = getResources();
					if (resources != null) {
						// Retrieve the user's arrays of URIs, titles, and descriptions.
						expander = new Playlist.PlaylistBuilder(current.id, current.name);
						if (expander != null) {
							String[] trackFileNames = resources.getStringArray(trackFilesResId);
							String[] trackTitles = resources.getStringArray(titlesResId);
							String[] trackDescs = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Create the new playlist from the arrays of track information.
							expander.description = current.description;
							expander.coverArt = current.coverArt;
							expander.author = current.author;
							expander.category = current.category;

							// Combine CURRENT with what we've expanded into PLAYLIST.
							playlist = expander
									.addTracks(trackFileNames, trackTitles, trackDescs, trackTypes)
									.build();
						}
					}
				}

				// If we were cancelled, broadcast an error.
				if (current != null && expander != null && expander.isCancelled()) {
					// Uh oh, we've being cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					// We're successfully expanded: tell the AudioService and broadcast out.
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService, the broadcast and currentPlaylist get the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(playlist);

					// If there's a filename, save the list to a file.
					if (saveAfterExpansion) {
						// Write the expanded list to the specified file.
						savePlaylist(playlist, fileName);
					}
				} else {
					// Uh oh, we've run aground.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// Go save the playlist to the passed filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Broadcasts the newly-loaded Playlist.
	 *
	 * @param fileName The file from which the playlist was loaded.
	 * @param playlist The newly-loaded Playlist.
	 */
	private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
		if (playlist != null) {
			// It's loaded; go broadcast the fact.
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Keep track of the current list.
			currentPlaylist = playlist;

			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			// currentPlaylist is assigned before sending, so receivers calling
			// getCurrentPlaylist() get this playlist. A load only becomes current through this
			// method.
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Broadcasts the newly-expanded Playlist.
	 *
	 * @param playlist The newly-expanded Playlist.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			// It's expanded; go broadcast the fact.
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Keep track of the current list.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			// As with loading, currentPlaylist is updated before receivers are notified.
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Broadcasts an Intent indicating that a Playlist at the specified File could not be loaded.
	 * @param fileName The file from which the playlist was to be loaded.
	 */
	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Performs actions upon the Service receiving a command to start.
	 * In our case, this implementation checks if there's an Intent with
	 * ACTION CANCEL, and if there is, cancels it.
	 *
	 * @param intent The intent being processed.
	 * @param flags Additional data about this start request, passed along.
	 * @param startID A unique integer representing this specific request to start.
	 *                Used with stopSelfResult(int).
	 * @return Either START_STICKY, START_NOT_STICKY, START_REDELIVER_INTENT,
	 *         or START_STICKY_COMPATIBILITY.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		if (intent != null) {
			// If the Intent is cancelling a load/expand/save operation...
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Flip the flag that indicates we're cancelling.
				cancelled = true;

				// Cancel any load/save operations in-progress.
				if (loader != null) {
					loader.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
				}

				// Cancel any expander in-progress.
				if (expander != null) {
					expander.cancel();
				}

				// Now stop the service.
				stopSelf();
			}
		}
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
		// a request already running in onHandleIntent. The CANCEL intent is still queued
		// afterwards and does nothing there.
		return super.onStartCommand(intent, flags, startID);
	}
}
