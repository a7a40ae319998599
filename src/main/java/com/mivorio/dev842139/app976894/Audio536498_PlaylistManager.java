/*
 * Runs as an IntentService that handles load, expand and save requests one at a time on its worker
 * thread, while a cancel request takes effect at once in onStartCommand. Each request moves a
 * status through setStatus, which keeps it in a volatile field and commits it to shared
 * preferences, so the static helpers can read it from any context. The playlist last loaded or
 * expanded is held in a static field that the expand and save actions start from. Results go out
 * as local broadcasts tagged with the final status, and successful loads and expansions also
 * notify AudioService directly.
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
 * The service that loads, expands and saves playlists.
 */
public class Audio536498_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance; LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE read it.
     */
    private static Playlist

            /**
             * The current playlist.
             */
            currentPlaylist;

    /**
     * Mirrors the persisted status; sendErrorBroadcast reports this field, so setStatus must run
     * before it, and onDestroy reads it to avoid cancelling a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept as a field so onStartCommand and onDestroy, which run on the main thread, can mark a
     * running load cancelled; savePlaylist reuses it for writing.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * A field for the same reason as loader, so a cancel from the main thread can reach the
     * builder while it runs.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only by a CANCEL intent in onStartCommand and not cleared anywhere in this class; it is
     * checked after loading and before expanding.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio536498_PlaylistManager() {
        super("Audio536498_PlaylistManager");
    }

    /**
     * Creates an intent for starting this service to load the playlist with the given filename.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 switches off the staleness test in loadPlaylist, so a playlist started
        // this way loads whatever its age.
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio536498_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. If the loader
     * is cancelled, the status is left as it was.
     */
    private Playlist loadPlaylist(final String playlistFilename, final long maxAge) {
        // Stored in the field before loading begins so a CANCEL arriving meanwhile can reach it.
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (loader != null) {
            try {
                // The clock is read before load, so the age is measured from the request rather
                // than from when reading finished.
                final long now = System.currentTimeMillis();

                loader.load(this, playlistFilename);

                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // A file saved in the future or older than maxAge counts as stale.
                    if ((maxAge > 0L) && (((now - loader.timestamp) < 0L) || ((now - loader.timestamp) > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before onHandleIntent sets
                        // currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught first so a missing file is reported as NOT_FOUND rather than as the
                // general ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status setStatus persisted, so callers outside the service can ask about it; with
     * nothing stored it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preference file is named by the action prefix without its trailing dot, the same
        // name saveStatus writes to.
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored text is not the name of a
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN
                    .name()));
            }
        }

        return status;
    }

    /**
     * Action names, the broadcast actions built from it and the preference file name all derive
     * from this prefix; extra keys are spelled out in full with a different stem.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app976894.Audio536498.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(final Playlist newPlaylist) {
        Audio536498_PlaylistManager.currentPlaylist = newPlaylist;
    }

    private void sendSavedBroadcast(String filename) {
        Intent result = new Intent();
        result.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * The STATUS extra carries whatever status is current, so callers set the failure status
     * first; filename and ID extras are added only when non-null.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.STATUS",
            status.name());

        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.FILENAME",
                filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra" +
                ".PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void saveStatus(final String key, final PlaylistStatus value) {
        String prefKey = getActionPrefix().substring(0, getActionPrefix().length() - 1);
        SharedPreferences prefs = getSharedPreferences(prefKey, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here so the field and the stored copy stay equal.
     */
    private void setStatus(final PlaylistStatus value) {
        status = value;
        saveStatus("STATUS", status);
    }

    /**
     * Gets the currently set playlist.
     *
     * @see com.mivorio.dev842139.app976894.Playlist
     * @see #setCurrentPlaylist(com.mivorio.dev842139.app976894.Playlist)
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Because the status comes from preferences, the answer reflects the last stored status even
     * when no service instance is running.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether this playlist manager is currently loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates whether this playlist manager is currently saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Ends in SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an error broadcast; a
     * null playlist or a null or empty filename goes straight to ERROR_SAVING without passing
     * through SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean success = false;

        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The loader wraps the playlist for writing and replaces the field, which is why
            // onDestroy checks for SAVING before cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    success = true;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    success = false;
                }
            }
        }

        if (success) {
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Loads are cancelled by setting their state, but while status is SAVING the loader is
        // writing and is left alone.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String playlistFilename = intent
                    .getStringExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra" +
                        ".FILENAME");
                // The one-day default, 1000 * 60 * 60 * 24 = 86,400,000 ms, applies only when the
                // extra is missing; createLoadIntent always sends 0.
                long maxAge = intent.getLongExtra("com.mivorio.dev842139.app976894" +
                        ".PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24L);

                if ((playlistFilename != null) && !"".equals(playlistFilename)) {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAge);

                    // A cancel may land while loadPlaylist runs; any of these three signals makes
                    // the outcome CANCELLED_LOADING even if a playlist was read, and the expander
                    // test also sees an expander left from an earlier EXPAND.
                    if (cancelled ||
                            ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(playlistFilename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                // The action equals getActionPrefix() followed by
                                // "broadcast.PLAYLIST_LOADED".
                                loadedIntent.setAction("com.mivorio.dev842139." +
                                        "app976894.Audio536498" + ".PlaylistManager.broadcast" +
                                        ".PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set before the broadcast so receivers calling getCurrentPlaylist
                                // get the new playlist.
                                currentPlaylist = playlist;

                                loadedIntent.putExtra("com.mivorio.dev842139.app976894" +
                                        ".PlaylistManager.extra.FILENAME", playlistFilename);
                                loadedIntent.putExtra("com.mivorio.dev842139.app976894" +
                                        ".PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // The status extra tells receivers why loading failed: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction(getActionPrefix() + "broadcast" +
                                ".PLAYLIST_NOT_LOADED");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent
                                .putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra" +
                                        ".STATUS",
                                    status.name());
                            errorIntent
                                .putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra" +
                                        ".FILENAME",
                                    playlistFilename);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                    }
                } else {
                    // An empty or missing filename fails at once without touching any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(playlistFilename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied once so the whole expansion works on one playlist even if currentPlaylist
                // is replaced meanwhile.
                final Playlist existingPlaylist = currentPlaylist;
                Playlist playlist = null;

                if (existingPlaylist != null) {
                    final String oldPlaylistId = existingPlaylist.id;
                    // A missing resource extra gives 0, which is not a valid resource ID, so
                    // getStringArray would throw Resources.NotFoundException.
                    final int filesId = intent
                            .getIntExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra" +
                                    ".FILES_RES_ID", 0);
                    final int titlesId = intent
                            .getIntExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra" +
                                    ".TITLES_RES_ID", 0);
                    final int descriptionsId = intent
                            .getIntExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra" +
                                    ".DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent
                            .getIntExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra" +
                                    ".TRACK_TYPES_RES_ID", 0);
                    String filename = intent
                            .getStringExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra" +
                                    ".FILENAME");
                    // Only an explicit empty filename turns saving off; a null filename with the
                    // flag set still reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent
                                    .getBooleanExtra("com.mivorio.dev842139.app976894" +
                                            ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Checked before any work; the early return leaves the expander and
                    // currentPlaylist untouched.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, existingPlaylist.id);
                        return;
                    } else if (existingPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder keeps the existing ID and title, so the result replaces
                            // the old playlist under the same ID.
                            expander = new Playlist.PlaylistBuilder(existingPlaylist.id,
                                existingPlaylist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesId);
                                final String[] titles = res.getStringArray(titlesId);
                                final String[] descriptions = res.getStringArray(descriptionsId);
                                final String[] trackTypes = res.getStringArray(trackTypesId);
                                // The details are copied so the expanded playlist keeps those of
                                // the one it replaces.
                                expander.description = existingPlaylist.description;
                                expander.imageUrl = existingPlaylist.imageUrl;
                                expander.author = existingPlaylist.author;
                                expander.album = existingPlaylist.album;

                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build because a cancel can reach the builder while addTracks
                    // runs.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, oldPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist changes and before the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent
                                    .setAction("com.mivorio.dev842139.app976894" + ".Audio536498" +
                                            ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent
                                    .putExtra("com.mivorio.dev842139.app976894" + ".PlaylistManager" +
                                            ".extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Saving follows the EXPANDED broadcast, so the stored status then moves
                        // on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // With a valid playlist and filename savePlaylist sets SAVING again; otherwise it
                // goes to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String playlistFilename = intent
                    .getStringExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra" +
                        ".FILENAME");

                savePlaylist(playlist, playlistFilename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent joins the worker queue, so a
        // CANCEL takes effect while an earlier request is still being handled.
        if ((intent != null) && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // The CANCEL intent is still queued here and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
