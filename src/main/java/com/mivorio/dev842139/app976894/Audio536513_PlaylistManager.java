/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, and reports
 * each outcome through a local broadcast. Load and save go through a Playlist.PlaylistLoader.
 * Expand builds a new playlist with Playlist.PlaylistBuilder from the current playlist plus four
 * string-array resources, and can then save the result. Every status change goes through
 * setStatus, which writes it both to a field and to private SharedPreferences, so other components
 * can poll it with the static is* helpers. Cancel intents are handled in onStartCommand on the
 * main thread, which flags the running loader or expander before queued work reaches them.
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

public class Audio536513_PlaylistManager extends IntentService {
    /**
     * Extra keys use EXTRA_PREFIX, which differs from ACTION_PREFIX, so both senders and readers
     * must build keys as EXTRA_PREFIX + EXTRA_*.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev842139.app976894.Audio536513.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app976894.PlaylistManager.";
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String PREFS_NAME = "com.mivorio.dev842139.app976894.Audio536513.PlaylistManager";
    /**
     * A filename equal to this constant is rejected in the same way as null when loading and
     * saving.
     */
    private static final String NO_FILENAME = "";

    private static final String ACTION_LOAD = "action.LOAD";
    private static final String ACTION_EXPAND = "action.EXPAND";
    private static final String ACTION_SAVE = "action.SAVE";
    private static final String ACTION_CANCEL = "action.CANCEL";

    private static final String EXTRA_FILENAME = "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "extra.SAVE_AFTER_EXPANDING";

    private static final String KEY_STATUS = "STATUS";
    /**
     * onHandleIntent and onStartCommand compare only these prefixed forms; the bare ACTION_* names
     * never match an incoming action.
     */
    private static final String PREFIXED_ACTION_LOAD = ACTION_PREFIX + Audio536513_PlaylistManager.ACTION_LOAD;
    private static final String PREFIXED_ACTION_EXPAND = ACTION_PREFIX + Audio536513_PlaylistManager.ACTION_EXPAND;
    private static final String PREFIXED_ACTION_SAVE = ACTION_PREFIX + Audio536513_PlaylistManager.ACTION_SAVE;
    private static final String PREFIXED_ACTION_CANCEL = ACTION_PREFIX + Audio536513_PlaylistManager.ACTION_CANCEL;
    /**
     * Every result broadcast carries CATEGORY_DEFAULT and goes out only through the
     * LocalBroadcastManager.
     */
    private static final String PLAYLIST_LOADED_ACTION = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String ERROR_ACTION = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Shared by all instances and by callers through get/setCurrentPlaylist. The loaded and
     * expanded broadcasts replace it just before they are sent.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus mirrors it to preferences under KEY_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The field is replaced on every load and every save, so the cancel paths act only on the most
     * recent loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only onStartCommand writes this field, and only to true, so once a cancel arrives every
     * later LOAD and EXPAND in this instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; all broadcast helpers dereference it, so they must not run before
     * onCreate.
     */
    private LocalBroadcastManager broadcaster;

    public Audio536513_PlaylistManager() {
        super("Audio536513_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component without a
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus current = readStatus(contextWrapper);
        return (current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus current = readStatus(contextWrapper);
        return (current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any stored playlist is
     * accepted. When the extra is missing, onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(PREFIXED_ACTION_LOAD, null, context, Audio536513_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no preferences are available or the key is absent. Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(KEY_STATUS)) {
                result = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so an in-progress save is not
        // flagged cancelled. The expander is cancelled in every status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null)
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
        }
        if (expander != null)
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here rather than in onHandleIntent because this runs at once,
            // while queued intents wait for the current one to finish. super still queues the
            // cancel intent, but no branch of onHandleIntent matches it.
            if (PREFIXED_ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PREFIXED_ACTION_LOAD.equals(action)) {
                // LOADING is published before the extras are read, so isLoadingOrExpanding is
                // already true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
                // default maximum age: one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename == null || NO_FILENAME.equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel counts here from the flag, from this load's loader, or from an
                    // expander left cancelled by an earlier expand. Any of these replaces the
                    // status loadPlaylist set with CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // newPlaylist is null after STALE, NOT_FOUND or ERROR_LOADING, and the
                        // not-loaded broadcast carries that status so receivers can tell these
                        // cases apart.
                        if (newPlaylist != null) {
                            broadcastPlaylistLoaded(newPlaylist, filename);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (PREFIXED_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshots the static field so a reassignment during the build does not change
                // the playlist being expanded.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so the error broadcasts can name the playlist that was current when the
                // expand began.
                final String previousPlaylistId = playlist.id;
                // Missing extras default to 0, which is not a valid resource id, so callers must
                // supply all four array ids for getStringArray to succeed.
                final int filesResourceId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int tracktypesResourceId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
                // A null filename passes this check, because "".equals(null) is false, so the save
                // still runs; savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !NO_FILENAME.equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder is stored in the field before the build so that
                            // onStartCommand or onDestroy can cancel it. It reuses the current id
                            // and title.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] filenames = resources.getStringArray(filesResourceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypes = resources.getStringArray(tracktypesResourceId);
                                // Description, image, author and album are not constructor
                                // arguments, so they are copied across one by one to keep the
                                // source's metadata.
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.album = playlist.album;
                                // The four arrays are passed as parallel lists, so they are
                                // expected to line up index by index.
                                expandedPlaylist = expander
                                        .addTracks(filenames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                }
                // This checks for a cancel that arrived during the build. It takes priority even
                // when build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, previousPlaylistId);
                } else {
                    if (expandedPlaylist != null) {
                        // AudioService is notified before the broadcast replaces currentPlaylist.
                        // An optional save then moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, previousPlaylistId);
                    }
                }
            } else if (PREFIXED_ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment. A null playlist or an empty
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Returns a playlist only in the FRESH case. Every other outcome leaves null, and the status
     * it set tells the reason.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the age is measured from the start of the
                // request rather than its end.
                final long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without changing the status the caller set.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = currentTime - loader.timestamp;
                    // With maxAge 0 the playlist is always accepted. With the one-day default and
                    // a stored timestamp two days old, ageMillis is 172800000, which is more than
                    // 86400000, so the result is STALE. A timestamp in the future gives a negative
                    // age and is also treated as stale.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || NO_FILENAME.equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The load loader is replaced by a loader that wraps the playlist to write. Because
            // the status is SAVING, onDestroy will not mark this loader cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is set first so that a broadcast sent right after this call reports the same
     * status that is persisted.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The status extra is read from the field, so every caller calls setStatus just before this;
     * the filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String previousPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
        }
        if (previousPlaylistId != null) {
            intent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, previousPlaylistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get
            // the new playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist becomes current here, after AudioService has already been told
            // about it.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

}
