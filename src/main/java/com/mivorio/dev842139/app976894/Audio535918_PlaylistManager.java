/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, while a cancel
 * request is acted on as soon as it arrives in onStartCommand. onHandleIntent dispatches by
 * action. It delegates to loadPlaylist or savePlaylist, or builds an expanded playlist from
 * resource string arrays, and then reports the outcome as a local broadcast. Status changes go
 * through setStatus, which keeps the value in a volatile field and also commits it to private
 * shared preferences, so the static readStatus and is* helpers can query it from any context. The
 * static currentPlaylist is shared state: load and expand replace it, and expand and save read it,
 * so a playlist must be loaded or set before either of those.
 */
package com.mivorio.dev842139.app976894;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Service to handle loading, expanding and saving of Playlists asynchronously. */
public class Audio535918_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev842139.app976894.Audio535918.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev842139.app976894.Audio535918.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev842139.app976894.Audio535918.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev842139.app976894.Audio535918.PlaylistManager.action.CANCEL";

	private static final String PREFS_NAME = "com.mivorio.dev842139.app976894.Audio535918.PlaylistManager";

	/**
	 * This is 24 hours: 24*60*60*1000 = 86,400,000, which fits in an int before widening to long.
	 * It applies only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	private static final String PREFIX = "com.mivorio.dev842139.app976894.Audio535918.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app976894.PlaylistManager.extra.";

	private static final String ON_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ON_PLAYLIST_LOAD_ERROR = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ON_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ON_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ON_ERROR = PREFIX + "broadcast.ERROR";

	private static final String KEY_STATUS = "STATUS";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Mirrors the last value written by setStatus; broadcastError and the load-error broadcast
	 * read it, so setStatus must be called before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Current and previously set playlist. */
	private static Playlist currentPlaylist;

	/**
	 * Set only by a cancel request in onStartCommand; onHandleIntent checks it after a load and
	 * before building an expansion.
	 */
	private volatile boolean cancelled;

	/**
	 * Hold the task now on the worker thread so onStartCommand and onDestroy can cancel it from
	 * another thread; volatile makes each newly assigned reference visible there.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Assigned in onCreate; every broadcast method uses it, so none of them may run before
	 * onCreate.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio535918_PlaylistManager() {
		super("Audio535918_PlaylistManager");
	}

	/** Creates an intent that starts this service to load a Playlist. If
	 * the service is already performing a task this action will be queued.
	 * <p />
	 * @param context The context for the intent.
	 * @param filename The name of the file to load.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, so this load accepts a
		// playlist of any age.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio535918_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist, or null with a status saying why. The time is taken before reading and
	 * the age is now minus loader.timestamp. With a max age of 86,400,000, a file stamped
	 * 90,000,000 ms ago is STALE, and so is one stamped in the future (negative age). A cancelled
	 * load changes no status and returns null, leaving the caller to report cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long ageMillisecs = now - loader.timestamp;
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a playlist that passed the age check reaches the audio service;
						// publishing it as currentPlaylist is left to the caller.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						/* Tell the audio service. */
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before the general IOException so that a missing file gets its own
				// NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/** Return the last known status of this manager.
	 * @param contextWrapper The context (activity or service).
	 * @return The status. */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Reads the value persisted by setStatus, so it works from any component even when the
		// service is not running; it yields UNKNOWN when nothing was ever stored. Enum valueOf
		// throws IllegalArgumentException if the stored text is not a constant name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
				Audio535918_PlaylistManager.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				String statusString = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}

		return status;
	}

	/**
	 * All broadcast actions start with this prefix, so receivers can match them.
	 */
	public static String getActionPrefix() {
		return PREFIX;
	}

	/**
	 * Lets a caller supply the playlist that expand and save work on without loading it from a
	 * file.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an
	 * error broadcast; success sets SAVED and broadcasts ON_PLAYLIST_SAVED. The loader field now
	 * holds a saving loader, which onDestroy leaves alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				success = true;

				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sent only after a successful save; the filename tells receivers which save finished.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ON_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so once setStatus returns, readStatus in another component sees
	 * the new value.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Audio535918_PlaylistManager.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				edit.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(KEY_STATUS, status);
	}

	/**
	 * Carries the current status name, so a receiver learns which step failed or was cancelled;
	 * the filename and id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ON_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/** @return the current playlist. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** @return true if an expand operation is currently active.
	 * @param contextWrapper The context (activity or service). */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// These helpers read the persisted status rather than the field. For example, after a load
		// ends as FRESH, all three return false.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/** @return true if a load or expand operation is currently active.
	 * @param contextWrapper The context (activity or service). */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/** @return true if a save or expand operation is currently active.
	 * @param contextWrapper The context (activity or service). */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before any intent is handled, which gives the broadcast methods their manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/* Cancel an active load (unless saving) or an active expand. */
		if (status != PlaylistStatus.SAVING) {
			// A load is stopped by setting its state to CANCELLED; while the status is SAVING the
			// loader is left running so the write is not interrupted.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time, in the order they arrived.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the intent lacks this extra, the 24-hour default applies; createLoadIntent
				// passes 0 to skip the check.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over a result, so a playlist loaded just before a cancel
					// is dropped and reported as CANCELLED_LOADING.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ON_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast so receivers can call
							// getCurrentPlaylist as soon as it arrives.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ON_PLAYLIST_LOAD_ERROR);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status normally holds the reason set by loadPlaylist, such as
						// STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Without a current playlist, the request ends in ERROR_EXPANDING and an error
				// broadcast with no id.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					// The four string-array resource ids come from the intent, and their arrays go
					// to addTracks in this order.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING. An empty filename skips the save.
					boolean saveAfterExpanding = !"".equals(expandedFilename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before building returns at once, and nothing is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						if (currentPlaylist != null) {
							final Resources res = getResources();
							if (res != null) {
								/* Build the expanded playlist starting from the current one. */
								expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);

									/* Copy the original playlist details. */
									expander.description = currentPlaylist.description;

									expander.imageUrl = currentPlaylist.imageUrl;
									expander.author = currentPlaylist.author;
									expander.album = currentPlaylist.album;

									playlist = expander.addTracks(
											files, titles,
											descriptions, trackTypes).build();
								}
							}
						}
					}

					// Checked after building because a cancel from onStartCommand may land while
					// addTracks runs.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						/* Tell the audio service. */
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ON_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current before the broadcast, so
							// receivers and the save below use it.
							Audio535918_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						/* Save the expanded playlist if requested. */
						if (saveAfterExpanding) {
							// The save runs within the same request, so the status goes EXPANDED,
							// then SAVING, then SAVED or ERROR_SAVING. ON_PLAYLIST_EXPANDED is
							// sent before the save result.
							savePlaylist(playlist, expandedFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the running task
	 * instead of waiting behind it. The cancel intent is still passed to super and queued, and
	 * onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/* Detect cancellation as a priority. */
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which again cancels any pending or
				// running loader or expander.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
