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
 * IntentService that handles load, expand and save requests one at a time on its worker thread and
 * reports each outcome as a local broadcast. Status lives in a field and in shared preferences, so
 * static callers can read it without binding.
 */
public class Audio536519_PlaylistManager extends IntentService {
	/**
	 * Also the name of the shared preferences file holding the persisted status.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev842139.app976894.Audio536519.PlaylistManager";
	public static final String ACTION_LOAD = "com.mivorio.dev842139.app976894.Audio536519.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev842139.app976894.Audio536519.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev842139.app976894.Audio536519.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev842139.app976894.Audio536519.PlaylistManager.action.CANCEL";

	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev842139.app976894.Audio536519.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app976894.Audio536519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app976894.Audio536519.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev842139.app976894.Audio536519.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_MANAGER_ERROR = "com.mivorio.dev842139.app976894.Audio536519.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev842139.app976894.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app976894.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app976894.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app976894.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app976894.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app976894.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app976894.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev842139.app976894.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app976894.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Playlist being managed, we need this to save it */
	static private Playlist currentPlaylist;

	/** Loader (or saver) currently at work, kept so that it can be cancelled */
	private volatile Playlist.PlaylistLoader loader;

	/** Builder currently expanding the playlist */
	private volatile Playlist.PlaylistBuilder expander;

	/** Set to true when this whole thing has been cancelled. */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * broadcastError reads this for EXTRA_STATUS, so call setStatus before broadcasting an error.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio536519_PlaylistManager() {
		super("Audio536519_PlaylistManager");
	}

	/**
	 * Create an intent that asks this service to load the playlist from the
	 * given file, without any limit on its age.
	 * 
	 * @param context
	 * @param filename
	 * @return the load intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit component, so only this service receives the request.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio536519_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An age of 0 disables the staleness check
		// Passing 0 replaces the one-day default that onHandleIntent uses when this extra is
		// absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Retrieve a playlist from storage.
	 * 
	 * @param filename
	 *            local file in cache from which to load the catalog
	 * @param maxAgeMillis
	 *            max acceptable age for the catalog in milliseconds
	 * 
	 */
	private Playlist loadPlaylist(String filename,
			long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Time is taken before loading, so time spent inside load does not add to the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null and leaves the status as the caller set it.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// If the playlist's age cannot be confirmed we must assume
					// it is stale
					long age = now - loader.timestamp;
					// With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, the playlist
					// is STALE. A timestamp ahead of the clock gives a negative age and is also
					// STALE. A maxAgeMillis of 0 or less skips the check.
					if ((maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = loader.getPlaylist(this);
					}
					setStatus(PlaylistStatus.FRESH);
					// Make the playlist visible to AudioService
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// A missing file is reported without a stack trace. Other I/O errors are printed.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Static so that other components can poll progress. It reflects the last setStatus from any
	 * instance, and UNKNOWN when nothing is stored.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX,
				Context.MODE_PRIVATE);
		if (prefs == null)
			return status;
		if (prefs.contains("STATUS")) {
			// This can fail if the value of the preference is not a legitimate
			// value
			// from the enum.
			String value = prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(value);
		}
		return status;
	}

	/**
	 * Adds a trailing dot for callers that build names under this prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

	/**
	 * Make the local catalog visible
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so it is shared by every service instance and outlives the service while the
		// process lives.
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Determine if the playlist is currently being expanded
	 * 
	 * @param context
	 * @return true if the playlist is being expanded.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determine if the playlist is currently being loaded
	 * 
	 * @param context
	 * @return true if the playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determine if the playlist is currently being saved
	 * 
	 * @param context
	 * @return true if the playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null or empty filename, or no playlist, sets ERROR_SAVING before broadcasting, so the
		// broadcast carries that status.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the loader field, but onDestroy and the SAVING check leave a running save
			// alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this,
							filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Writes the field first and then persists it. commit is synchronous, so readStatus sees the
	 * new value once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX,
				Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putString(key, status.name());
		editor.commit();
	}

	/**
	 * Broadcast the current status as an error
	 */
	private void broadcastError(final String filename,
			final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_MANAGER_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so the file write is allowed to finish.
		if (status != PlaylistStatus.SAVING && loader != null)
			if (loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		super.onDestroy();
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(Intent). Do not call this
	 *      method directly.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = null;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, used only when the extra is
				// missing.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// Do not attempt to load the playlist if there is no filename
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after loading returns, because a cancel handled on the main thread can
				// set these flags while the load runs.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced only on success, so a failed or stale load keeps the previous
						// playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries whatever loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Takes a snapshot of the static field, so the whole expansion works on one
				// playlist.
				Playlist fullPlaylist = currentPlaylist;
				// Nothing to expand without a loaded playlist
				if (fullPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = fullPlaylist.id;
				// All four resource IDs must be supplied. A missing one reads as 0, which is never
				// a valid resource ID, so getStringArray throws.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename still honours the flag, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = "".equals(filename) ? false
						: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, fullPlaylist.id);
					return;
				} else {
					// Expand the loaded playlist into the current playlist
					if (fullPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(
									fullPlaylist.id, fullPlaylist.title);
							if (expander != null) {
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								expander.author = fullPlaylist.author;
								expander.album = fullPlaylist.album;
								expander.imageUrl = fullPlaylist.imageUrl;
								expander.description = fullPlaylist.description;
								playlist = expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
				}
				// Check just prior to broadcast to last acceptable point in
				// time
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes current, so a later SAVE writes the
						// expanded form.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves currentPlaylist. If none is loaded, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist fullPlaylist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(fullPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel requests are handled in onStartCommand, where the
				// running task can still be reached.
			}
		}
	}

	/**
	 * @see android.app.IntentService#onStartCommand(Intent, int, int). Do not
	 *      call this method directly.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, unlike onHandleIntent. This is how
		// a cancel reaches the task already running.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Set the cancellation flag
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service leads to onDestroy, which cancels any pending loader or
				// expander again.
				stopSelf();
			}
		}
		// The cancel intent is still queued and reaches onHandleIntent, where it is ignored.
		return super.onStartCommand(intent, flags, startId);
	}

}
