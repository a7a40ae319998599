/*
 * Runs playlist jobs on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it back to a file. Callers
 * start it with action intents such as the one built by createLoadIntent, and each outcome goes
 * out as a local broadcast carrying the filename, the playlist id or the status. Every status
 * change is also written to private shared preferences, so static helpers like isExpanding can
 * read it without the service instance. The current playlist lives in a static field that loading,
 * expanding, saving and the static accessors share, so EXPAND and SAVE depend on an earlier LOAD
 * or setCurrentPlaylist. Cancel intents are caught in onStartCommand on the main thread and flag
 * the running tasks through volatile fields.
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

public class Audio536523_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.mivorio.dev842139.app976894.Audio536523.";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";

    /**
     * Builds a LOAD request for the given file. A max age of 0 makes loadPlaylist accept the file
     * whatever its age, while a LOAD intent without this extra falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio536523_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "PlaylistManager.broadcast.";

    /**
     * These are sent through LocalBroadcastManager, so only receivers in this app process get
     * them. LOADED and EXPANDED carry the playlist id, SAVED carries the filename, and NOT_LOADED
     * and ERROR carry the status name.
     */
    static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app976894.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    /**
     * Key for the status name in NOT_LOADED and ERROR broadcasts.
     */
    private static final String EXTRA_PLAYLIST_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Package-visible so receivers can read the playlist id from LOADED, EXPANDED and ERROR
     * broadcasts.
     */
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives each service instance and is shared with the static
     * accessors. LOAD and EXPAND replace it, while SAVE and EXPAND read it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * works on the service's worker thread. savePlaylist also reuses loadTask for writing.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistBuilder expandTask;
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status; setStatus keeps it and the stored preference value in
     * step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String SHARED_PREFS = "com.mivorio.dev842139.app976894.Audio536523.PlaylistManager";

    /**
     * Returns the status last persisted by setStatus under the key "STATUS", or UNKNOWN when
     * nothing is stored. A stored string that names no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        final String KEY = "STATUS";
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(KEY)) {
            String statusName = sp.getString(KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);   // convert string back to status code
        }
        return status;
    }

    /**
     * Both the action names and the broadcast names start with this string, so a receiver can
     * match either group with it.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + "PlaylistManager.";
    }

    /**
     * Lets other code install a playlist for later EXPAND or SAVE requests without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * @see #readStatus(ContextWrapper)
     */
    private void setStatus(PlaylistStatus status) {
        // The field and the preference are written together, and commit in saveStatus writes
        // synchronously, so a readStatus call that follows sees the new value.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status goes along so receivers can tell a cancel such as CANCELLED_LOADING
        // from a failure such as ERROR_SAVING. A null filename or id is simply left out of the
        // intent.
        intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These checks read the persisted status, so they work from any component with a Context even
     * when the service is not running. After a finished job they see its final status, e.g. FRESH
     * or SAVED.
     */
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio536523_PlaylistManager() {
        super("Audio536523_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set only here, so the broadcast helpers can run only after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is cancelled, but not while a playlist is being saved
        if (status != PlaylistStatus.SAVING) {
            if (loadTask != null) {
                if (loadTask.isPending() || loadTask.isRunning()) {
                    // Setting the state directly is how a load is flagged as cancelled;
                    // onStartCommand uses the same assignment.
                    loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        // An expansion is cancelled whatever the status.
        if (expandTask != null) {
            if (expandTask.isPending() || expandTask.isRunning()) {
                expandTask.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents one at a time on its worker thread, so only one of these
        // branches runs at once. Cancel requests still reach the flags through onStartCommand
        // while a branch is running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is 86,400,000 ms. createLoadIntent always
                // sends 0, which turns the age check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);  // default 1 day
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loadPlaylist returns. A cancel that arrived during the load,
                    // or a cancelled expander, makes the result CANCELLED_LOADING even if a
                    // playlist was read.
                    if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the current one before the broadcast
                                // goes out, so a receiver calling getCurrentPlaylist sees it.
                                loadedPlaylist = playlist;
                                localIntent.putExtra(EXTRA_FILENAME,filename);
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }
                        } else {
                            Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left, e.g. STALE for an old
                            // file, NOT_FOUND or ERROR_LOADING.
                            localIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                } else {
                    // The filename is missing
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the current playlist. Without an earlier LOAD or
                // setCurrentPlaylist it ends in ERROR_EXPANDING with neither filename nor id.
                Playlist unexpandedPlaylist = loadedPlaylist;
                if (unexpandedPlaylist != null) {
                    String id = unexpandedPlaylist.id;

                    // Each extra must hold a string-array resource id. The default 0 names no
                    // resource.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveToFile = false;
                    // A null filename passes this test. savePlaylist then rejects it, so an EXPAND
                    // with the save flag but no filename reports EXPANDED and then ends as
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveToFile = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before the work began stops here, before the expander
                    // is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else {
                        if (unexpandedPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder takes the id and title. The assignments below carry
                                // over author, image, album and description.
                                expandTask = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
                                if (expandTask != null) {
                                    String[] fileUris = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypeStrings = resources.getStringArray(trackTypesResId);

                                    // The expander takes over the playlist's properties
                                    expandTask.author = unexpandedPlaylist.author;
                                    expandTask.imageUrl = unexpandedPlaylist.imageUrl;
                                    expandTask.album = unexpandedPlaylist.album;
                                    expandTask.description = unexpandedPlaylist.description;
                                    // The four arrays are handed to addTracks together, and build
                                    // returns the playlist that later replaces the current one.
                                    expandedPlaylist = expandTask.addTracks(fileUris, titles, descriptions, trackTypeStrings).build();
                                }
                            }
                        }
                    }

                    // A cancel during addTracks or build is reported as CANCELLED_EXPANDING even
                    // if build returned a playlist.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The audio service is told first. Then the current playlist is
                            // replaced and the EXPANDED broadcast sent, and saving follows only if
                            // it was requested.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = expandedPlaylist;
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }

                            if (saveToFile) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes the current playlist. savePlaylist sets SAVING again and reports
                // SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Get the filename from the intent and save it
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
                ;
            }
        }
    }

    /**
     * Loads the playlist from the given file, unless the file is older than the given maximum age.
     *
     * @param name         the name of the playlist file
     * @param maxAgeMillis the maximum age of the file; zero or less accepts any age
     * @return the playlist, or null if it could not be loaded
     */
    private Playlist loadPlaylist(String name, long maxAgeMillis) {
        Playlist playlist = null;

        // Each request gets a new loader. Assigning the field before load lets onStartCommand and
        // onDestroy cancel it while load blocks.
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                long startTime = System.currentTimeMillis();
                loadTask.load(this, name);
                // A cancelled load leaves the status at LOADING and returns null.
                if (loadTask.isCancelled() || loadTask.hasFailed()) {
                    // Nothing was loaded
                    if (loadTask.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Age of the file data is the start time minus the loader's timestamp.
                    // Example: with a max age of 86,400,000 and a timestamp two hours before the
                    // start, the age is 7,200,000, which is in range, so the status is FRESH. A
                    // timestamp after the start gives a negative age, so the status is STALE.
                    long elapsedTime = startTime - loadTask.timestamp;
                    if (maxAgeMillis <= 0 || (elapsedTime >= 0 && elapsedTime <= maxAgeMillis)) {
                        playlist = loadTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, separate from other I/O errors, which are
                // logged as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Stores the enum's name so readStatus can rebuild it with valueOf.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports SAVED only when save returns without an exception. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING, with the filename in the error
     * broadcast.
     */
    private void savePlaylist(Playlist expandedPlaylist, String filename) {
        if (expandedPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // loadTask is reused for the write. While the status is SAVING, onDestroy leaves it
            // alone, so the save is not cut off when the service is destroyed.
            loadTask = new Playlist.PlaylistLoader(expandedPlaylist);
            if (loadTask == null) {
                return;
            }
            try {
                loadTask.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // Asks the service to stop; onDestroy then cancels any pending or running tasks
                // again.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
