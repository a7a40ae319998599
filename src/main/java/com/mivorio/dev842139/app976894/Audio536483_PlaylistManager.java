/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, and reports each
 * outcome both as a local broadcast and as a PlaylistStatus stored in shared preferences.
 * onHandleIntent dispatches on the intent action. LOAD reads a file through a PlaylistLoader and
 * checks its age. EXPAND rebuilds the static current playlist from four string-array resources
 * through a PlaylistBuilder and can then save it. SAVE writes the current playlist. Cancellation
 * arrives through onStartCommand, which runs on the main thread, so it can flag the loader or
 * builder that the worker thread is still using.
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

public class Audio536483_PlaylistManager extends IntentService
{
	private static final String ActionPrefix = "com.mivorio.dev842139.app976894.Audio536483.PlaylistManager.";
	private static final String ExtraPrefix = "com.mivorio.dev842139.app976894.PlaylistManager.";
	
	public static final String ACTION_LOAD = ActionPrefix + "action.LOAD";
	public static final String ACTION_EXPAND = ActionPrefix + "action.EXPAND";
	public static final String ACTION_SAVE = ActionPrefix + "action.SAVE";
	public static final String ACTION_CANCEL = ActionPrefix + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED =
		ActionPrefix + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		ActionPrefix + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ActionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		ActionPrefix + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
		ActionPrefix + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = ExtraPrefix + "extra.FILENAME";
	public static final String EXTRA_STATUS = ExtraPrefix + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = ExtraPrefix + "extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		ExtraPrefix + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		ExtraPrefix + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILES_RES_ID =
		ExtraPrefix + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		ExtraPrefix + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		ExtraPrefix + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		ExtraPrefix + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Shared-preferences file that setStatus writes and readStatus reads; the status is stored
	 * under the STATUS key as the enum constant's name.
	 */
	private static final String PREF_NAME = "com.mivorio.dev842139.app976894.Audio536483.PlaylistManager";
	private static final String STATUS_PREF_NAME = "STATUS";
	
	/**
	 * Applies only when a LOAD intent has no max-age extra. createLoadIntent always puts 0, which
	 * turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L; // 1 day
	
	/**
	 * Static, so it outlives any one service instance. It is set after a successful load or
	 * expansion and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * In-memory copy of the status, used for EXTRA_STATUS in broadcasts and by onDestroy. Each new
	 * instance starts at UNKNOWN, whatever the preference holds.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The worker thread assigns these, while onStartCommand and onDestroy read and cancel them on
	 * the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel request in onStartCommand; LOAD and EXPAND check it on the worker
	 * thread.
	 */
	private volatile boolean cancelled;
	
	public Audio536483_PlaylistManager()
	{
		super("Audio536483_PlaylistManager");
	}
	
	/**
	 * Writes the field and the preference together, so broadcasts and readStatus callers see the
	 * same value. commit writes synchronously, so the value is stored before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS_PREF_NAME, status);
	}
	
	private void saveStatus(String prefName, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(prefName, status.name());
				ed.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers must call setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns UNKNOWN when no status is stored. valueOf would throw on text that is not a constant
	 * name, but setStatus only ever stores status.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF_NAME))
			status = PlaylistStatus.valueOf(
				prefs.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	public static String getActionPrefix()
	{
		return ActionPrefix;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
    /**
     * These helpers read the stored status rather than a service instance, so any component with a
     * context can poll progress.
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// The loader object also does saves (see savePlaylist), so it is left alone during SAVING;
		// only a loader still loading is marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isRunning() || loader.isPending())
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * Returns null when the load is cancelled, fails, finds the file stale or throws. The status
	 * records which case occurred, except for a cancel, which onHandleIntent records.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before the load starts, so age is measured from the request. Example: the
				// default limit is 86,400,000 ms; a file stamped 90,000,000 ms earlier gives age
				// 90,000,000, which is above the limit, so the status is STALE.
				long millis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = millis - loader.timestamp;
					// With an age limit set, a negative age (clock set back) counts as stale
					if (maxAgeMillis <= 0 || age <= maxAgeMillis && age >= 0) 
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist and
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// before the general one; that is how a missing file reports NOT_FOUND rather than
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING plus an error broadcast.
	 * Success gives SAVED and BROADCAST_PLAYLIST_SAVED. The loader field is replaced by a saving
	 * loader, which onDestroy then spares.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
			setStatus(PlaylistStatus.ERROR_SAVING);
		else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here skips the error broadcast at the end, which only the
					// validation failure and the IOException path reach.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
				}
			}
			else
				return;
		}
		broadcastError(filename, null);
	}
	
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, ctx,
			Audio536483_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero takes the maxAgeMillis <= 0 branch in loadPlaylist, so the file is accepted at any
		// age, even with a timestamp in the future.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Never expire
		return intent;
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Set first so pollers see LOADING for the whole read.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				long maxAgeMillis =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				Playlist playlist = null;
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after the load because a cancel can arrive while it runs. It
					// overrides any result, including a loaded playlist, and currentPlaylist stays
					// unchanged.
					if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever loadPlaylist recorded, such as STALE or NOT_FOUND.
						bcastIntent.putExtra(EXTRA_STATUS, status.name());
						bcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bcastIntent);
					}
					else
					{
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Stored before the broadcast so receivers calling getCurrentPlaylist get
						// the new playlist.
						currentPlaylist = playlist;
						bcastIntent.putExtra(EXTRA_FILENAME, filename);
						bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(bcastIntent);
					}
				}
				else
				{
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					String currentPlaylistId = playlist.id;
					
					// Each id defaults to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so a caller must supply all four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A missing filename passes this test, because "".equals(null) is false;
					// savePlaylist then reports ERROR_SAVING.
					boolean shouldSaveAfterExpanding =
						(!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expandedPlaylist = null;
					// Checked before any resources are read, so a cancel that came in earlier
					// skips the build.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The builder gets the original id and title. The other descriptive
							// fields are copied before build, so the expanded playlist keeps the
							// original's metadata and gets tracks from the resource arrays.
							expander = new Playlist.PlaylistBuilder(
								playlist.id, playlist.title);
							if (expander != null)
							{
								String[] files;
								String[] titles;
								String[] descriptions;
								String[] trackTypes;
								
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);						
								
								expander.description = playlist.description;
								expander.album = playlist.album;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expandedPlaylist = expander.
									addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel during the build wins even if build returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						// Order: the status becomes EXPANDED, AudioService is told, the stored
						// playlist is replaced and broadcast, then the optional save moves the
						// status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = expandedPlaylist;
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(bcastIntent);
						}
						
						if (shouldSaveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				else
				{
					// No current playlist, so a LOAD or setCurrentPlaylist must come before any
					// EXPAND.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever the last load or expansion stored; with none, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}		
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		if (intent != null)
		{
			// Handled here rather than in onHandleIntent because the worker thread handles one
			// intent at a time, so a queued cancel would only run after the load or expansion it
			// is meant to stop.
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				// Signal any active loads or expansions to exit
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				// Kill the service
				stopSelf();
			}
		}
		// The super call still queues the cancel intent; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
    }
}
