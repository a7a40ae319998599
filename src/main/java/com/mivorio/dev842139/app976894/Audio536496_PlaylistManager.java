/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action and reporting results through local broadcasts. Each status
 * change is stored in a volatile field and also committed to private shared preferences, so other
 * components can poll it through readStatus and the is... helpers. The loaded or expanded playlist
 * lives in a static field, so an expand or save request works on whatever the last successful load
 * or expand left there. Cancellation arrives in onStartCommand on the main thread and reaches the
 * worker through the volatile flag and the cancel state of the current loader or builder.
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

public class Audio536496_PlaylistManager extends IntentService {

    /**
     * These actions pick the branch in onHandleIntent; ACTION_CANCEL is also checked in
     * onStartCommand, before the intent is queued.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev842139.app976894.Audio536496.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev842139.app976894.Audio536496.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev842139.app976894.Audio536496.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app976894.Audio536496.PlaylistManager.action.CANCEL";

    /**
     * These extra keys are used both on incoming request intents and on the outgoing broadcasts.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app976894.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app976894.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app976894.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app976894.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app976894.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app976894.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app976894.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app976894.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app976894.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Names the private shared-preferences file that holds the persisted status under
     * PREF_KEY_STATUS.
     */
    private static final String PREF_KEY_BASE = "com.mivorio.dev842139.app976894.Audio536496.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Each broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers in this process see it.
     */
    private static final String BROADCAST_LOADED = "com.mivorio.dev842139.app976894.Audio536496.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev842139.app976894.Audio536496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = "com.mivorio.dev842139.app976894.Audio536496.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = "com.mivorio.dev842139.app976894.Audio536496.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev842139.app976894.Audio536496.PlaylistManager.broadcast.ERROR";

    /**
     * This field is static so the playlist outlives one service instance, because IntentService
     * stops itself when its queue is empty and later expand or save requests read this field.
     */
    private static Playlist currentPlaylist;
    /**
     * The field is volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These hold the loader of the current load or save and the builder of the current expand, so
     * that cancel and onDestroy can reach the running job.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * The flag is set by a cancel request and never cleared, so every later load or expand handled
     * by this instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * A max age of 0 makes loadPlaylist accept the saved file whatever its age, so this request
     * never ends in STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio536496_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio536496_PlaylistManager() {
        super("Audio536496_PlaylistManager");
    }

    /**
     * All status changes go through here so the in-memory field and the persisted copy agree.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus(PREF_KEY_STATUS, value);
    }

    /**
     * commit writes synchronously on the calling thread, so the new status is stored before any
     * broadcast that follows it.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREF_KEY_BASE, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
     * stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_KEY_BASE, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_KEY_STATUS)) {
                String statusName = preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * This prefix is shared by the action and broadcast strings above, but not by the extra keys,
     * which lack the Audio536496 segment.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app976894.Audio536496.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Creating the broadcaster here gives every send in onHandleIntent and the broadcast
        // helpers a non-null instance.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here and not in onHandleIntent, because a queued intent would only run
        // after the current job ends. The intent still goes to super and is queued, where its
        // branch does nothing.
        if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A running save is not interrupted on destroy, because the loader field also holds the
        // save job; only a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // An expand still pending or running is cancelled whatever the status is.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * @see IntentService#onHandleIntent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING through the
                // error broadcast.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The result is dropped if the service flag, the loader's own state or the
                    // current builder shows a cancel; a successful load then still ends as
                    // CANCELLED_LOADING.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only after a successful load
                                // that was not cancelled.
                                Audio536496_PlaylistManager.setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here comes from loadPlaylist: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Status is set before broadcastError because that method copies the
                        // current status into the broadcast.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand works on the static playlist; when it is null, the request ends with
                // ERROR_EXPANDING and no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audio536496_PlaylistManager.getCurrentPlaylist();
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // A missing id extra defaults to 0, which Resources.getStringArray rejects
                    // with Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off here. With a null filename and the
                    // flag set, savePlaylist still runs, rejects the null and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist extendedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new builder keeps the old id and title, copies author, image,
                            // description and album, then adds tracks from four resource arrays
                            // read in the same order.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expander.album = playlist.album;
                                extendedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled during addTracks or build is caught here and reported as
                    // CANCELLED_EXPANDING, even when a playlist was built.
                    if ((expander == null) || !expander.isCancelled()) {
                        if (extendedPlaylist != null) {
                            // EXPANDED is set before AudioService is told and before the
                            // broadcast, so receivers that read the persisted status see it.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(extendedPlaylist);
                            if (extendedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio536496_PlaylistManager.setCurrentPlaylist(extendedPlaylist);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, extendedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            // Saving runs after the EXPANDED broadcast, so listeners get EXPANDED
                            // first, then SAVED or an error.
                            if (saveAfterExpanding) {
                                savePlaylist(extendedPlaylist, filename);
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
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save writes the static playlist; if it is null, savePlaylist ends with
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio536496_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Returns the playlist only when it is fresh, and otherwise returns null with status STALE,
     * NOT_FOUND or ERROR_LOADING. If the loader is cancelled without failing, the status stays
     * LOADING. For example, with a max age of 86400000 and a file saved two days ago, the age is
     * 172800000, so the result is STALE. A timestamp in the future gives a negative age, which
     * also counts as stale unless the max age is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is read before load, so time spent loading does not add to the file's
                // age.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long loaderAge = timeNow - loader.timestamp;
                    if ((maxAgeMillisecs <= 0) || ((loaderAge >= 0) && (loaderAge <= maxAgeMillisecs))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename falls straight to ERROR_SAVING. The loader field
     * is replaced by one that wraps the playlist, so onDestroy's SAVING check protects it. On
     * success the method returns early after the SAVED broadcast; an IOException falls through to
     * the error path.
     */
    private void savePlaylist(Playlist newPlaylist, String filename) {
        if (newPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(newPlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The broadcast carries whatever status is current, so callers set the status first. The
     * filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The static accessors do no locking; each call reads or replaces one reference.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        Audio536496_PlaylistManager.currentPlaylist = newPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so callers outside the
     * service instance can check progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio536496_PlaylistManager.readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio536496_PlaylistManager.readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (Audio536496_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
}
