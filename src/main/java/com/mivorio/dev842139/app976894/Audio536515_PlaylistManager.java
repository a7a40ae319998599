/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a playlist file and accepts it
 * only if it is fresh enough. EXPAND rebuilds the current playlist with tracks from string-array
 * resources and can save it afterwards, and SAVE writes the current playlist to a file. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so static helpers
 * such as isLoadingOrExpanding can query it from any ContextWrapper. Results go out as local
 * broadcasts, and the last loaded or expanded playlist is kept in a static field shared with
 * callers. CANCEL is handled in onStartCommand on the main thread, which marks the running loader
 * or expander cancelled and stops the service.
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

/**
 * Handles loading, expanding and saving of playlists.
 */
public class Audio536515_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last status set here; broadcastError reads it, so callers must set the status
	 * before broadcasting an error.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced by each load, save or expand; onStartCommand and onDestroy reach into these from
	 * the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static, so it outlives the service instance; LOAD and EXPAND replace it and SAVE writes it
	 * out.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audio536515_PlaylistManager() {
		super("Audio536515_PlaylistManager");
	}

	static Intent createLoadIntent(Context ctx, String filename) {
		Intent i = new Intent("com.mivorio.dev842139.app976894.Audio536515.PlaylistManager.action.LOAD", null, ctx,
				Audio536515_PlaylistManager.class);
		i.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist accept the file however old it is.
		i.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from when loading started, e.g. a timestamp 5000 ms before now
				// is FRESH with maxAge 86400000 but STALE with maxAge 3000.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If cancelled, the result stays null and the status stays as the caller left it
				// (LOADING).
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A negative age, meaning a timestamp later than now, counts as stale unless
					// maxAge is 0 or less.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx
				.getSharedPreferences("com.mivorio.dev842139.app976894.Audio536515.PlaylistManager",
						Context.MODE_PRIVATE);
		// With no stored status UNKNOWN is returned; a stored value must be a PlaylistStatus
		// constant name, which is what writeStatus stores.
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev842139.app976894.Audio536515.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist p) {
		Audio536515_PlaylistManager.currentPlaylist = p;
	}

	private void savePlaylist(Playlist p, String filename) {
		// A null playlist, null filename or empty filename skips the save and ends as ERROR_SAVING
		// below.
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for saving, which is why onDestroy leaves it alone while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps a successful save from falling through to the error status
				// and broadcast.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Every status change is persisted, so readStatus called from another component sees it.
		writeStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev842139.app976894.Audio536515.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev842139.app976894.Audio536515.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(key, value.name());
				// commit writes synchronously, so the status is stored before the next step runs.
				e.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev842139.app976894.Audio536515.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so the receiver can tell which failure occurred.
		i.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return Audio536515_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// Expansion counts as loading here and as saving in isSavingOrExpanding, because it may end with a
		// save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Clean up any resources held by the Playlist Manager.
	 */
	@Override
	public void onDestroy() {
		// While saving, the loader is left running so the write can finish.
		if (status != PlaylistStatus.SAVING) {
			// Stop any further loading.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// Stop any further expanding.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev842139.app976894.Audio536515.PlaylistManager.action.LOAD".equals(action)) {
				// Status becomes LOADING before the extras are read, so isLoadingOrExpanding
				// reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.FILENAME");
				long maxAge = intent
						.getLongExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L); // Default 1 day in ms.
				if (filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAge);
					// Any cancellation, by the flag or on the loader or expander, overrides the
					// load result and ends as CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (p != null) {
							Intent loaded = new Intent();
							loaded.setAction("com.mivorio.dev842139.app976894.Audio536515.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast so receivers
							// calling getCurrentPlaylist see the new one.
							currentPlaylist = p;
							loaded.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.FILENAME", filename);
							loaded.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.PLAYLIST_ID",
									p.id);
							broadcastManager.sendBroadcast(loaded);
						} else {
							Intent notLoaded = new Intent();
							notLoaded.setAction("com.mivorio.dev842139.app976894.Audio536515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							notLoaded.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.STATUS",
									status.name());
							notLoaded.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.FILENAME",
									filename);
							broadcastManager.sendBroadcast(notLoaded);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename fails without touching the file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev842139.app976894.Audio536515.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static playlist, so a LOAD, an earlier EXPAND or
				// setCurrentPlaylist must have set it first.
				Playlist p = currentPlaylist;
				if (p != null) {
					final String playlistId = p.id;
					Playlist newPlaylist = null;
					final int filesResId = intent
							.getIntExtra(
									"com.mivorio.dev842139.app976894.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titlesResId = intent
							.getIntExtra(
									"com.mivorio.dev842139.app976894.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptionsResId = intent
							.getIntExtra(
									"com.mivorio.dev842139.app976894.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResId = intent.getIntExtra(
							"com.mivorio.dev842139.app976894.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent
							.getStringExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving; a null one passes this check and is then
					// rejected in savePlaylist with ERROR_SAVING.
					boolean save = !("".equals(filename))
							&& intent
									.getBooleanExtra(
											"com.mivorio.dev842139.app976894.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
					if (cancelled) {
						// Cancelled expansion.
						newPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else if (p != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder keeps the old playlist's id and title, copies its
							// description, image, author and album, then adds tracks from the four
							// string arrays.
							expander = new Playlist.PlaylistBuilder(
									p.id, p.title);
							if (expander != null) {
								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								expander.description = p.description;
								expander.imageUrl = p.imageUrl;
								expander.author = p.author;
								expander.album = p.album;
								newPlaylist = expander.addTracks(files,
										titles,
										descriptions,
										trackTypes).build();
							}
						}
					}
					// A cancel that arrives while the playlist is being built is caught here and
					// reported as CANCELLED_EXPANDING.
					if (expander == null || !expander.isCancelled()) {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(newPlaylist);
							Intent expanded = new Intent();
							expanded.setAction("com.mivorio.dev842139.app976894.Audio536515.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers calling
							// getCurrentPlaylist see the expanded playlist.
							currentPlaylist = newPlaylist;
							expanded.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.PLAYLIST_ID",
									newPlaylist.id);
							broadcastManager.sendBroadcast(expanded);
							if (save) {
								// Saving runs only after EXPANDED is broadcast, moving the status
								// on to SAVING and then SAVED or ERROR_SAVING.
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev842139.app976894.Audio536515.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist p = getCurrentPlaylist();
				String filename = intent
						.getStringExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.FILENAME");
				savePlaylist(p, filename);
			} else if ("com.mivorio.dev842139.app976894.Audio536515.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Nothing to do here because onStartCommand has already set
				// the cancelled flag.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a CANCEL
			// takes effect while an earlier intent is still being handled.
			if ("com.mivorio.dev842139.app976894.Audio536515.PlaylistManager.action.CANCEL".equals(action)) {
				// Set the cancelled flag.
				cancelled = true;

				// Stop any further loading.
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				// Stop any further expanding.
				if (expander != null) {
					expander.cancel();
				}

				// Bring down the playlist manager service to stop loading.
				stopSelf();
			}
		}
		// The super call queues every intent, CANCEL included, for onHandleIntent, where CANCEL
		// then does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
