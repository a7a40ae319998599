/*
 * Runs an Android service that keeps an in-memory map of cached audio items, starts downloads for
 * them, and has separate loader, saver and updater services persist or restore that map. Requests
 * arrive as start intents or as calls to its public methods. Results come back as local
 * broadcasts, and four inner receivers turn them into status changes, notification updates and
 * broadcasts of this service's own. Maps are registered in a static table keyed by file name so
 * other components can look up the same object by name. The fields currentFileName,
 * loadingFileName, savingFileName and pendingFileName record which map is active and which load or
 * save is in flight, and the receivers clear them as work ends.
 */
package com.mivorio.dev842139.app976894;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Save/load a file that keeps track of cached files,
 * downloads files, deletes cached files depending on the cache size, etc.
 */

public class AudioCacheService extends Service implements PendingCacheTask {
    /**
     * Set in onCreate. Every broadcast helper and all four receiver registrations go through it,
     * so nothing may broadcast before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Static registry from file name to cache map, shared by every instance of this class.
     * registerCache creates it on first use, so it stays null until then and readers check for
     * null. onDestroy does not clear it, so entries remain after the service is destroyed.
     */
    private static Map<String,AudioCacheMap> caches;

    // name of the current cache file
    private String currentFileName = "";

    // cached filename queued up to be loaded as soon as any cache in progress finishes
    private String pendingFileName = "";

    // cached filename being saved, if any
    private String savingFileName;

    // cached filename being loaded, if any
    private String loadingFileName;

    // milliseconds of when cache was last modified
    private long lastChangeTime;

    // milliseconds of when the last completed save was started
    private long lastSaveTime;

    // milliseconds of when the running save was started
    private long saveStartTime;

    // optional listener for status changes
    private PendingCacheTask.StatusListener externalListener;

    // Number of downloads that are currently active
    private int activeDownloads;

    // Downloads that are currently active (set of item URIs)
    private Set<String> downloadingUris;

    /**
     * Obtained in onCreate. It creates the notification channel and posts progress updates under
     * the same id that startForeground uses, so progress replaces the foreground notification
     * rather than adding another.
     */
    private NotificationManager notificationManager;
    /**
     * getNotificationBuilder builds this once and reuses it, so each progress update changes the
     * text and bar on the same builder. The notification for a new download sets empty text but
     * keeps any progress value left from an earlier download.
     */
    private NotificationCompat.Builder notificationBuilder;

    // Listens for file deletions
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        // Receives the outcome of a file removal reported through
        // AudioCacheMap.FileDeleteListener. Success becomes a DELETED broadcast, and failure
        // becomes an ERROR broadcast whose localized message includes the path.
        @Override
        public void onFileDeleted(String uri, String path, boolean success) {
            if (success)
                broadcastDeleted (uri, path);
            else
                broadcastErrorMessage (uri, getString(R.string.unable_to_delete_file, path));
        }
    };

    // current cache
    private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);

    // Broadcasts changes to external listeners
    private PendingCacheTask.StatusListener broadcastListener = new PendingCacheTask.StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState newState) {
            // Every status change on a map wired to this listener stamps lastChangeTime first, and
            // hasUnsavedChanges compares that stamp with lastSaveTime. The local broadcast goes
            // out before the optional external listener is told.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange (uri, newState);
            if (externalListener != null) {
                externalListener.onStatusChanged (uri, newState);
            }
        }
    };

    // default cache size
    static int getDefaultCacheSize () {
        // Every AudioCacheMap this service creates is built with this one value: in the field
        // initializer, in switchCache and in onCreate.
        return 1024;
    }

    /**
     * Paired with the decrements in the downloader and updater receivers. With two downloads
     * started the count is 2. The first finish brings it to 1 and keeps the notification, and the
     * second brings it to 0 and calls stopForeground.
     */
    private void showForegroundNotification(Notification notif) {
        // Increment the active download count and run in the foreground.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notif);
    }

    /**
     * A null or empty name is ignored, so the registry never holds an empty key. A null cache
     * removes the name instead of storing it, and registering a name again replaces the earlier
     * map.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        // Register the cache under its file name
        if (fileName != null && fileName.length() > 0) {
            // Put into map in a thread-safe way
            if (caches == null) {
                caches = new ConcurrentHashMap<String,AudioCacheMap>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(fileName, cache);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * is not registered. switchCache treats null as a map that still has to be created and loaded.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && caches != null) {
            return caches.get(fileName);
        }
        return null;
    }

    /**
     * Stores a flag under the key notfound_ followed by the file name, in a private preferences
     * file named after this class. isNotFound reads the same key, and nothing in this class clears
     * it, so mergeAndDelete keeps skipping that name.
     */
    private static void markNotFound(Context context, String fileName) {
        // Register so that we don't keep trying to load a file that is not there
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + fileName, true);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so an isNotFound call right after this already sees the flag.
                    ed.apply();
                }
            }
        }
    }

    /**
     * False for a null, empty or never-marked name, so an unknown file is treated as loadable.
     */
    private static boolean isNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return notFound;
    }

    /**
     * Does nothing when the name is empty, the map is null, or a save for the same name is already
     * running. Repeated save requests for one file therefore start one saver while it runs, but a
     * save for a different name still starts.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null &&
                !fileName.equals(savingFileName)) {
            // ================================================================
            // Save the cache state for later retrieval
            // ================================================================
            Intent saver = new Intent(this, AudioCacheSaver.class);
            // Register the cache so that the saver can find it
            registerCache(fileName, cache);
            // pass current cache state via file name
            saver.putExtra("com.mivorio.dev842139.app976894.extra.FILENAME", fileName);
            // The saver receiver matches results against savingFileName. saveStartTime becomes
            // lastSaveTime only when SAVED arrives, so a failed or cancelled save leaves the cache
            // counted as unsaved.
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            // start the saver as a foreground service
            ContextCompat.startForegroundService(this, saver);
        }
    }

    /**
     * Makes the map registered under fileName the active one and attaches this service's listeners
     * to it. If nothing is registered, a fresh empty map is installed, registered and loaded in
     * the background, so the active map stays empty until the loader reports LOADED. With assemble
     * set, items from the map being replaced are merged into the registered one.
     */
    private void switchCache(String fileName, boolean assemble) {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            // It must be a new cache
            this.cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
            // The status listener goes on before registration and loading, so status changes on
            // the new map are broadcast and stamp lastChangeTime from the start.
            this.cache.statusListener = broadcastListener;
            registerCache(fileName, this.cache);
            // Asynchronously load the cache so that this thread is not held up
            loadCache(fileName);
        } else {
            // Just switch to the cache registered under this file name
            cache.deleteListener = deleteListener;
            cache.statusListener = broadcastListener;
            // The identity check keeps a map from merging into itself when the active map is
            // already the one registered under this name.
            if (assemble && this.cache != null && cache != this.cache) {
                // merge previous cache into this cache
                cache.merge(this.cache);
            }
            this.cache = cache;
        }
        // Set in both branches. The loader receiver compares a LOADED result against this name,
        // and download requests carry it so results can be routed back to the right map.
        currentFileName = fileName;
    }

    /**
     * lastSaveTime is the moment the last completed save was started, so a change made while the
     * saver was running still counts as unsaved.
     */
    private boolean hasUnsavedChanges() {
        // Example: a save starts at 1000 and a status change follows at 1500. SAVED sets
        // lastSaveTime to 1000, and since 1500 > 1000 the next idle check saves again.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Registering first makes the registry map currentFileName to the active map even if another
     * map was registered under that name. startSaver then registers the same pair again. With an
     * empty currentFileName nothing is registered or saved.
     */
    private void saveCurrentCache() {
        registerCache(currentFileName, cache);
        saveCache(currentFileName);
    }

    /**
     * Always saves the active map, whatever name is passed. The SAVE_CACHE action relies on this
     * to write the active map under a file name chosen by the caller.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Called when the active download count drops to zero and in onDestroy, so changes are
     * persisted at idle points rather than after every status change.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // some cache item changes need to be persisted
            // so go ahead and start the AudioCacheSaver task:
            saveCache(currentFileName);
        }
    }

    /**
     * The channel id audio_cache matches the channel onCreate creates on Android O and later.
     * Ongoing keeps the notification from being swiped away, and alert-once keeps repeated
     * progress updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    ;
        }
        return notificationBuilder;
    }

    /**
     * The set is created on demand, and the receivers set it back to null once it empties, which
     * is why isDownloading checks for null. Adding a uri that is already present leaves the set
     * unchanged.
     */
    private void addDownloading(String uri) {
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<>();
        }
        downloadingUris.add(uri);
    }

    /**
     * Reads only this instance's in-memory set. It returns false for a null uri or when no
     * download is recorded.
     */
    final boolean isDownloading(String uri) {
        return downloadingUris != null && uri != null && downloadingUris.contains(uri);
    }

    // =========================================================================
    // Class broadcasts
    // =========================================================================

    // broadcast state change messages to listeners
    private void broadcastStatusChange(String uri, CacheItem.CacheState status) {
        // status.name() sends the enum constant's name as a plain string extra; a null status
        // would throw here.
        Intent result = new Intent ();
        result.setAction("com.mivorio.dev842139.app976894.AudioCache.broadcast.STATUS_CHANGE");
        // Every outgoing intent carries CATEGORY_DEFAULT, as the filters this service registers
        // do. A listener's filter must include that category to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev842139.app976894.extra.STATUS", status.name ());
        result.putExtra("com.mivorio.dev842139.app976894.extra.FILE", uri);
        broadcastManager.sendBroadcast (result);
    }

    // broadcast file deleted messages to listeners
    final void broadcastDeleted(String uri, String path) {
        // Used both by the map's delete listener and by the background delete in deleteCache. It
        // uses the same FROM_URI and TO_PATH extras as the DOWNLOADED broadcast.
        Intent result = new Intent ();
        result.setAction("com.mivorio.dev842139.app976894.AudioCache.broadcast.DELETED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev842139.app976894.extra.FROM_URI", uri);
        result.putExtra("com.mivorio.dev842139.app976894.extra.TO_PATH", path);
        broadcastManager.sendBroadcast (result);
    }

    // broadcast file downloaded notification to listeners
    final void broadcastDownloaded(String uri, String path) {
        Intent result = new Intent ();
        result.setAction("com.mivorio.dev842139.app976894.AudioCache.broadcast.DOWNLOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev842139.app976894.extra.FROM_URI", uri);
        result.putExtra("com.mivorio.dev842139.app976894.extra.TO_PATH", path);
        broadcastManager.sendBroadcast (result);
    }
    // broadcast file already in cache
    private void broadcastAlreadyInCache(String uri, String path) {
        // startDownload sends this instead of starting a download when the file is already on
        // disk. It carries the same extras as DOWNLOADED, so listeners can handle both alike.
        Intent result = new Intent ();
        result.setAction("com.mivorio.dev842139.app976894.AudioCache.broadcast.ALREADY_IN_CACHE");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev842139.app976894.extra.FROM_URI", uri);
        result.putExtra("com.mivorio.dev842139.app976894.extra.TO_PATH", path);
        broadcastManager.sendBroadcast (result);
    }

    // broadcast cache loaded notification to listeners
    final void broadcastLoaded(String fileName) {
        // Sent after a plain load of the current file and after a merge-and-delete load, with the
        // loaded file's name in both cases.
        Intent result = new Intent ();
        result.setAction("com.mivorio.dev842139.app976894.AudioCache.broadcast.LOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev842139.app976894.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast (result);
    }
    // broadcast cancelled notification to listeners
    final void broadcastCancelled(String fileName) {
        Intent result = new Intent ();
        result.setAction("com.mivorio.dev842139.app976894.AudioCache.broadcast.CANCELLED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev842139.app976894.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast (result);
    }

    // broadcast file error
    final void broadcastError() {
        // Carries an empty FILE extra and no message. It reports loader, saver and updater
        // failures, and downloader errors that arrive without their own message.
        Intent result = new Intent ();
        result.setAction("com.mivorio.dev842139.app976894.AudioCache.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev842139.app976894.extra.FILE", "");
        broadcastManager.sendBroadcast (result);
    }

    // broadcast file error
    final void broadcastErrorMessage(String uri, String error) {
        // Carries the message and the item's uri, unlike broadcastError.
        Intent result = new Intent ();
        result.setAction("com.mivorio.dev842139.app976894.AudioCache.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev842139.app976894.extra.ERROR_MESSAGE", error);
        result.putExtra("com.mivorio.dev842139.app976894.extra.FILE", uri);
        broadcastManager.sendBroadcast (result);
    }

    // =========================================================================
    // Class methods
    // =========================================================================

    /**
     * Asynchronously load the given cache state
     * @param fileName file to load the cache state from
     */
    final void loadCache(String fileName) {
        // Current cache being loaded?
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            // No, load it now
            // ================================================================
            // Load the cache state for later retrieval
            // ================================================================
            Intent loader = new Intent(this, AudioCacheLoader.class);
            // pass persisted cache state via file name
            loader.putExtra("com.mivorio.dev842139.app976894.extra.FILENAME", fileName);
            // loadingFileName both stops a second loader from starting for the same name and tells
            // the loader receiver which CANCELLED, FILE_NOT_FOUND and ERROR results to act on.
            loadingFileName = fileName;
            startService(loader);
            // pending load complete
            if (fileName.equals(pendingFileName)) {
                // Starting the queued name directly uses up the queue entry, so the saver
                // receivers do not start it a second time.
                pendingFileName = "";
            }
        }
    }

    /**
     * If given file is being tracked, return true
     */
    public final boolean isTracked(String uri) {
        // This and the other query methods read only the active map, so items tracked only in
        // another registered map are reported as absent. After onDestroy sets cache to null they
        // return false, empty strings or an empty item.
        if (cache != null) {
            return cache.isTracked (uri);
        }
        return false;
    }

    /**
     * If given file is present on the local device, return true
     */
    public final boolean isCached(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }

    /**
     * If tracked, return full path of file's location on local device
     */
    public final String getCachedPath(String uri) {
        if (cache != null) {
            // Returns an empty string, not null, when no map is active.
            return cache.getPath(uri);
        }
        return "";
    }

    /**
     * If tracked, return filename of file - without path
     */
    public final String getFileName(String uri) {
        if (cache != null) {
            return cache.getFileName(uri);
        }
        return "";
    }

    /**
     * Set the size of an item in the cache
     */
    public final void setItemSize(String uri, int size) {
        // This setter and the next three silently do nothing when no map is active, for example
        // after onDestroy.
        if (cache != null) {
            cache.setSize(uri, size);
        }
    }

    /**
     * Set the size and status of an item in the cache
     */
    public final void setItemSizeAndStatus(String uri, int size, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setSizeAndStatus(uri, size, status);
        }
    }

    /**
     * Set the status of an item in the cache
     */
    public final void setItemStatus(String uri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    /**
     * Set whether an item's file is in the cache
     */
    public final void setItemPinned(String uri, boolean pin) {
        // Pinning sets the map's cached flag, the same flag the DOWNLOADED receiver sets and
        // deleteCache clears.
        if (cache != null) {
            cache.setCached(uri, pin);
        }
    }

    /**
     * Get metadata for given item. If none, return an empty item.
     */
    public final CacheItem getCacheItem(String uri) {
        // Returns CacheItem.empty() instead of null when no map is active.
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * Returns true when the uri is already downloading, is already on disk, or a download was just
     * started. Returns false for a null or empty uri, when no map is active, or when caching is
     * disabled and no usable file is on disk. Each started download raises the foreground count
     * once, and the uri joins downloadingUris only after the downloader service is started.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean playAfterDownload,
            PendingIntent startPlaybackIntent) {
        if (isDownloading (uri)) {
            // already downloading (this could be in the current cache or another)
            return true;
        }
        if (cache != null && uri != null && uri.length() > 0) {
            // With overwrite set, the on-disk check is skipped and the file is downloaded again.
            if (!overwrite && cache.isCached(uri))  {
                // already in cache
                String path = cache.getPath(uri);
                // The cached flag alone is not trusted. If the file has been removed from disk,
                // control falls through and the file is downloaded again.
                if (new File(path).exists()) {
                    // in cache
                    cache.setStatus(uri, CacheItem.CacheState.READY);
                    // Broadcast ready message
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
            // When caching is disabled, nothing is queued and the method returns false, even for a
            // tracked item.
            if (CacheSettings.isEnabled()) {
                // Tell UI downloading is queued
                cache.setStatus(uri, CacheItem.CacheState.QUEUED);
                // Make sure directory exists before adding file
                new File(cache.getDirectory()).mkdirs();
                // The new name is stored on the item before getPath is read for the TO_PATH extra
                // below.
                String fileName = cache.createFileName(uri);
                cache.setFileName(uri, fileName);
                // ================================================================
                // Start the downloader service
                // ================================================================
                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("com.mivorio.dev842139.app976894.extra.FROM_URI", uri);
                downloader.putExtra("com.mivorio.dev842139.app976894.extra.TO_PATH", cache.getPath(uri));
                downloader.putExtra("com.mivorio.dev842139.app976894.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.mivorio.dev842139.app976894.extra.AUTOPLAY", playAfterDownload);
                // The active map's file name goes with the request. The downloader receiver reads
                // it back from the downloader's broadcasts to decide whether a result belongs to
                // the active map or has to go to AudioCacheUpdater.
                downloader.putExtra("com.mivorio.dev842139.app976894.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloader.putExtra("com.mivorio.dev842139.app976894.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (startPlaybackIntent != null) {
                    downloader.putExtra("com.mivorio.dev842139.app976894.extra.AUTOPLAY_INTENT", startPlaybackIntent);
                }
                downloader.putExtra("com.mivorio.dev842139.app976894.extra.OVERWRITE", overwrite);
                // Reject HTML pages
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloader.putStringArrayListExtra(
                        "com.mivorio.dev842139.app976894.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // show foreground progress, only for a download that is started: the count is
                // lowered by its finish, cancel or error
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(downloader);
                // The DOWNLOADING receiver adds the same uri again, which leaves the set
                // unchanged.
                addDownloading (uri);
                return true;
            }
        }
        return false;
    }

    /**
     * No overwrite, no autoplay and no playback intent. An item already on disk only gets READY
     * and an ALREADY_IN_CACHE broadcast.
     */
    public final boolean queueDownload(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Only items in QUEUED or DOWNLOADING state get a cancel request. The downloader's CANCELLED
     * broadcast, not this method, updates the status and the download count.
     */
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(uri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                // The action, null data and the downloader class are all set on the intent, so the
                // cancel goes to FileDownloader's own handler rather than starting a new download.
                Intent cancelDownload = new Intent("com.mivorio.dev842139.app976894.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelDownload.putExtra("com.mivorio.dev842139.app976894.extra.FROM_URI", uri);
                cancelDownload.putExtra("com.mivorio.dev842139.app976894.extra.TIMESTAMP", System.currentTimeMillis());
                cancelDownload.putExtra("com.mivorio.dev842139.app976894.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelDownload);
            }
        }
    }

    // Delete the cached file for given uri.
    public final boolean deleteCache(final String uri) {
        // Returns true whenever caching is enabled and the active map says the item is cached,
        // even when the path is empty and nothing changes. The file itself is removed later by a
        // DeleteTask, whose callback sends the outcome.
        if (cache != null && uri != null && uri.length() > 0) {
            // don't delete items that are not in cache
            if (CacheSettings.isEnabled() && cache.isCached(uri)) {
                final String path = cache.getPath(uri);
                final AudioCacheMap itemCache = cache;
                if (path != null && path.length() > 0) {
                    // When the file is already gone, the record is reset at once and no DELETED
                    // broadcast is sent; only the status listener reports the change.
                    if (new File(path).exists()) {
                        // delete the file in the background
                        new DeleteTask(new DeleteTask.DeleteResultListener() {
                            @Override
                            public void onDeleted(boolean success) {
                                // The cache that held the file is updated, even if another cache
                                // was selected or the service destroyed meanwhile.
                                if (success) {
                                    // removed from cache
                                    itemCache.setCached(uri, false);
                                    // A deleted item goes back to READY, the same state
                                    // startDownload gives a file it finds on disk.
                                    itemCache.setStatus(uri, CacheItem.CacheState.READY);
                                    broadcastDeleted (uri, path);
                                } else {
                                    // unable to delete
                                    broadcastErrorMessage(uri,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                            }).execute(path);
                    } else {
                        // no file to delete - update cache record anyway
                        cache.setCached(uri, false);
                        cache.setStatus(uri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty string when no map is active.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        } 
        return "";
    }

    // Switch to the cache stored in the given file.
    public final void selectCache(String fileName) {
        // A null name throws here and an empty name is ignored. Selecting the current file again
        // does nothing.
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    // Nothing to do
                    return;
                }
                // First selection while currentFileName is still empty: items gathered in the
                // unnamed map are merged into the selected one rather than saved.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    // no cache selected yet - merge the current items into the new cache
                    switchCache(fileName, true);
                    return;
                }
                // save the current cache before switching
                saveCurrentCache();
            }
            // Reached after the previous named map has been saved, or directly when no map is
            // active. In both cases nothing is merged.
            switchCache(fileName, false);
        }
    }

    /**
     * Asks AudioCacheLoader to load another file with MERGE_AND_DELETE set. The loader receiver
     * then merges the active map into it, makes it active, deletes the file and marks it not
     * found. Names already marked not found and the current file are ignored, and a null name
     * throws.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0 && !isNotFound(this, fileName)) {
            if (!fileName.equals(currentFileName)) {
                Intent merge = new Intent(this, AudioCacheLoader.class);
                merge.putExtra("com.mivorio.dev842139.app976894.extra.FILENAME", fileName);
                merge.putExtra("com.mivorio.dev842139.app976894.extra.MERGE_AND_DELETE", true);
                startService(merge);
            }
        }
    }

    // =========================================================================
    // AudioCacheService listens for AudioCacheLoader broadcasts
    // =========================================================================

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles results from AudioCacheLoader. A plain LOADED is applied only when it names
         * currentFileName, while CANCELLED, FILE_NOT_FOUND and ERROR for plain loads are applied
         * only when they name loadingFileName. Results for any other name are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev842139.app976894.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Merge-and-delete results are handled first and never touch loadingFileName,
                    // so they can finish while a plain load is still running.
                    if (intent.getBooleanExtra("com.mivorio.dev842139.app976894.extra.MERGE_AND_DELETE", false)) {
                        if (fileName != null && fileName.length() > 0 &&
                                !fileName.equals(currentFileName)) {
                            // The loaded map is taken from the static registry. If nothing is
                            // registered under that name, the whole merge is skipped and no LOADED
                            // broadcast is sent.
                            AudioCacheMap other = getCache(fileName);
                            if (other != null) {
                                if (other != null) {
                                    other.deleteListener = deleteListener;
                                    other.statusListener = broadcastListener;
                                    if (other != cache && cache != null) {
                                        // merge previous cache into the loaded cache
                                        other.merge(cache);
                                    }
                                    cache = other;
                                    // The merged map is registered under the current file name,
                                    // not the loaded one. The loaded name is then removed from the
                                    // registry below, while its items stay reachable under the
                                    // current name.
                                    registerCache(currentFileName, cache);
                                }

                                // ================================================================
                                // Delete the cache file since we've just loaded it into memory
                                // ================================================================
                                File cacheDefinition = getFileStreamPath(fileName);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete result is ignored, and marking the
                                // name not found below keeps mergeAndDelete from loading it again
                                // even if the deletion fails.
                                final String cacheDefinitionPath = cacheDefinition.getAbsolutePath();
                                if (cacheDefinition.exists()) {
                                    new DeleteTask (new DeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onDeleted(boolean value) {
                                        }
                                    }).execute (cacheDefinitionPath);
                                }
                                // add fileName to skip tracking
                                markNotFound (AudioCacheService.this, fileName);
                                // remove this cache from the registry
                                if (fileName != null && fileName.length() > 0) {
                                    if (caches != null) {
                                        caches.remove (fileName);
                                    }
                                }
                                // The merged map counts as changed, so the next idle save writes
                                // it under the current file name.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else
                    if (fileName.equals(currentFileName)) {

                        // If the loader registered a new map under this name, the items of the
                        // placeholder installed when the load began are merged into it. If the
                        // placeholder itself is still registered, nothing is merged.
                        switchCache(fileName, true);

                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        // Stamping a change makes the next idle point save the map that was
                        // switched in.
                        lastChangeTime = System.currentTimeMillis();
                        // LOADED goes out before loadingFileName is cleared below. Clearing it
                        // lets a later loadCache of the same name start a new loader.
                        broadcastLoaded(fileName);

                        // Loading complete
                        loadingFileName = "";
                    }
                }
            }
            else
            if ("com.mivorio.dev842139.app976894.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.FILENAME");
                // Only the load named in loadingFileName is reported as cancelled and cleared;
                // other names are ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    // Loading complete
                    loadingFileName = "";
                }
            }
            else
            if ("com.mivorio.dev842139.app976894.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.FILENAME");
                // For merge-and-delete, the missing file is only marked not found, so
                // mergeAndDelete will not request it again. A plain load reports a generic error
                // instead.
                if (intent.getBooleanExtra("com.mivorio.dev842139.app976894.extra.MERGE_AND_DELETE", false)) {
                    // add fileName to skip tracking
                    markNotFound (AudioCacheService.this, fileName);
                } else
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    // Loading complete
                    loadingFileName = "";
                }
            }
            else
            if ("com.mivorio.dev842139.app976894.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.FILENAME");
                // Errors from merge-and-delete loads are dropped without marking the name, so a
                // later mergeAndDelete tries that file again.
                if (!intent.getBooleanExtra("com.mivorio.dev842139.app976894.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        // Loading complete
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Like the other three receiver fields, this is set and registered in onCreate, and
     * unregistered and set to null in onDestroy.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    // =========================================================================
    // AudioCacheService listens for AudioCacheSaver broadcasts
    // =========================================================================

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * All three saver outcomes clear savingFileName and then start any queued load, so a load
         * waiting on the save goes ahead whether or not the save succeeded. Only SAVED moves
         * lastSaveTime forward and re-broadcasts under this service's own SAVED action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev842139.app976894.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.FILENAME");
                // A result whose name differs from savingFileName leaves all state untouched.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // This stamp decides hasUnsavedChanges. Changes made after the saver started
                    // may be missing from the file, so they keep the cache dirty.
                    lastSaveTime = saveStartTime;
                    // Broadcast SAVED message
                    Intent result = new Intent();
                    result.setAction("com.mivorio.dev842139.app976894.AudioCache.broadcast.SAVED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.mivorio.dev842139.app976894.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast (result);
                    // Saving complete
                    savingFileName = "";

                    // loadCache clears pendingFileName itself when it starts this name. Clearing
                    // it again here also drops the entry when loadCache skipped it because that
                    // name was already loading.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // load the pending cache now that we are done saving
                        loadCache(pendingFileName);
                        // run complete
                        pendingFileName = "";
                    }
                }
            }
            else
            if ("com.mivorio.dev842139.app976894.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    // Saving complete
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // load the pending cache now that we are done saving
                        loadCache(pendingFileName);
                        // run complete
                        pendingFileName = "";
                    }
                }
            }
            else
            if ("com.mivorio.dev842139.app976894.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    // Saving complete
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // load the pending cache now that we are done saving
                        loadCache(pendingFileName);
                        // run complete
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    // =========================================================================
    // AudioCacheService Listens for FileDownloader broadcasts
    // =========================================================================

    public class FileDownloaderReceiver
    extends BroadcastReceiver {
        /**
         * Handles downloader results. A result is applied to the active map when it was requested
         * against that map or when the active map tracks the uri. A DOWNLOADED result that was not
         * requested against the active map is also forwarded to AudioCacheUpdater so the map it
         * names gets updated.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.AUDIO_CACHE_FILENAME"); // can be null
            // Example: a download requested under file A finishes after selectCache switched to B.
            // The result names A, which is not current, so it is forwarded to the updater for A.
            boolean inCurrentCache = fileName != null && fileName.equals(currentFileName);
            if ("com.mivorio.dev842139.app976894.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.FROM_URI");
                final String path = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.TO_PATH");
                if (uri != null && uri.length() > 0) {
                    // The downloader sends this message ahead of receiving
                    // any data bytes.                             
                    if (inCurrentCache || cache.isTracked(uri)) {
                        // The downloader sends DOWNLOADING before any data arrives, so the status
                        // changes to DOWNLOADING and listeners get a DOWNLOADING broadcast before
                        // the first PROGRESS update.
                        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                        addDownloading(uri);
                        // Broadcast downloading message
                        Intent result = new Intent ();
                        result.setAction("com.mivorio.dev842139.app976894.AudioCache.broadcast.DOWNLOADING");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra("com.mivorio.dev842139.app976894.extra.FROM_URI", uri);
                        result.putExtra("com.mivorio.dev842139.app976894.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast (result);
                    }
                }
            }
            // These action checks are separate ifs rather than else-ifs. Each compares with a
            // different action, so at most one branch runs for a given intent.
            if ("com.mivorio.dev842139.app976894.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (inCurrentCache || cache.isTracked(uri)) {
                        final String path = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.TO_PATH");
                        // The item is marked cached and DOWNLOADED before autoplay fires, so a
                        // player started by the pending intent finds it cached through this
                        // service.
                        cache.setCached(uri, true);
                        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        boolean playAfterDownload = intent.getBooleanExtra("com.mivorio.dev842139.app976894.extra.AUTOPLAY", false);
                        if (playAfterDownload) {
                            PendingIntent startPlaybackIntent = intent.getParcelableExtra("com.mivorio.dev842139.app976894.extra.AUTOPLAY_INTENT");
                            if (startPlaybackIntent != null) {
                                // start playback of the sound through the user-specified pendingintent
                                try {
                                    // A pending intent that has been cancelled is ignored, and the
                                    // download still completes normally.
                                    startPlaybackIntent.send();
                                } catch (PendingIntent.CanceledException e1) {
                                }
                            }
                        }
                        // This has to be computed before the uri leaves the set, because
                        // isDownloading would return false afterwards.
                        boolean downloading = inCurrentCache || isDownloading(uri);
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                // An empty set is dropped to null, and addDownloading creates a
                                // new one when needed.
                                downloadingUris = null;
                            }
                        }
                        // Broadcast downloaded message since the service is finished
                        broadcastDownloaded(uri, path);
                        if (downloading) {
                            // Reduce the active download count.
                            // Once it gets to zero, stop foreground.
                            activeDownloads--;
                            // The count is clamped at zero, so an extra finish message cannot
                            // leave it negative, and the next download counts from one again.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // pick up any changes and persist them during idle time
                                saveIfChanged();

                                // Saving comes before stopForeground, so the saver service is
                                // started while this service is still in the foreground.
                                stopForeground(true);
                            }
                        }
                    }
                    // Results not requested against the active map are always forwarded, even when
                    // the active map also tracks the uri and was updated above.
                    if (!inCurrentCache) {
                        // shunt to updater, who tells this service when it's done
                        final String path = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() &&
                            uri != null && !uri.isEmpty() &&
                            path != null && !path.isEmpty()) {
                            Intent update = new Intent("com.mivorio.dev842139.app976894.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras are copied, including AUTOPLAY and
                                // AUTOPLAY_INTENT, and AudioCacheUpdaterReceiver reads those two
                                // from the updater's SAVED broadcast to start playback.
                                update.putExtras(intent.getExtras());
                            }
                            // KEY and PATH repeat the uri and the path under the names that
                            // AudioCacheUpdaterReceiver reads.
                            update.putExtra("com.mivorio.dev842139.app976894.extra.AUDIO_CACHE_FILENAME", fileName);
                            update.putExtra("com.mivorio.dev842139.app976894.extra.KEY", uri);
                            update.putExtra("com.mivorio.dev842139.app976894.extra.PATH", path);
                            ContextCompat.startForegroundService (
                                    AudioCacheService.this, update);
                        }
                    }
                }
            }
            // Progress only updates the notification. The item's status and the download count
            // stay as they are.
            if ("com.mivorio.dev842139.app976894.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (inCurrentCache || cache.isTracked(uri)) {
                        long downloaded = intent.getLongExtra("com.mivorio.dev842139.app976894.extra.PROGRESS_BYTES", 0);
                        long fileSize = intent.getLongExtra("com.mivorio.dev842139.app976894.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.TO_PATH");
                        String name = "";
                        if (path != null) {
                            // The shown name is the text after the last slash, or after the last
                            // backslash if there is no slash. For example, dir/track.mp3 shows as
                            // track.mp3, and a path with neither separator is shown whole.
                            int sep = path.lastIndexOf('/');
                            if (sep < 0) {
                                sep = path.lastIndexOf('\\');
                            }
                            if (sep >= 0) {
                                name = path.substring(sep+1);
                            }
                            else {
                                name = path;
                            }
                        }

                        // Both byte counts are narrowed to int for setProgress. A missing
                        // TOTAL_BYTES or PROGRESS_BYTES extra reads as 0.
                        Notification notif = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int)fileSize, (int)downloaded, false)
                            .build()
                            ;

                        // Posting under the foreground id updates the notification shown by
                        // startForeground instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notif);
                    }
                }
            }
            // CANCELLED and ERROR form their own if/else chain, separate from the checks above.
            if ("com.mivorio.dev842139.app976894.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (inCurrentCache || cache.isTracked(uri)) {
                        cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
                        boolean downloading = inCurrentCache || isDownloading(uri);
                        if (downloading) {
                            if (downloadingUris != null) {
                                downloadingUris.remove(uri);
                                if (downloadingUris.isEmpty()) {
                                    downloadingUris = null;
                                }
                            }
                            // Reduce the active download count.
                            // Once it gets to zero, stop foreground.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // pick up any changes and persist them during idle time
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else
            if ("com.mivorio.dev842139.app976894.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (inCurrentCache || cache.isTracked(uri)) {
                        // The status becomes ERROR first. A downloader message is re-sent under
                        // this service's ERROR action, and without one a generic error with an
                        // empty FILE extra is sent.
                        cache.setStatus(uri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // send back our error message
                            Intent result = new Intent ();
                            result.setAction("com.mivorio.dev842139.app976894.AudioCache.broadcast.ERROR");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            result.putExtra("com.mivorio.dev842139.app976894.extra.ERROR_MESSAGE", errorMessage);
                            result.putExtra("com.mivorio.dev842139.app976894.extra.FILE", uri);
                            broadcastManager.sendBroadcast (result);
                        }
                        else {
                            broadcastError ();
                        }
                        boolean downloading = inCurrentCache || isDownloading(uri);
                        if (downloading) {
                            if (downloadingUris != null) {
                                downloadingUris.remove(uri);
                                if (downloadingUris.isEmpty()) {
                                    downloadingUris = null;
                                }
                            }
                            // Reduce the active download count.
                            // Once it gets to zero, stop foreground.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // pick up any changes and persist them during idle time
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }

                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles results from AudioCacheUpdater for downloads forwarded by the downloader
         * receiver. Only a uri still in downloadingUris lowers the download count, so results for
         * uris this instance no longer marks as downloading leave activeDownloads unchanged.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev842139.app976894.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.KEY"); // can be null
                if (uri != null && uri.length() > 0) {
                    final String path = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev842139.app976894.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent startPlaybackIntent = intent.getParcelableExtra("com.mivorio.dev842139.app976894.extra.AUTOPLAY_INTENT");
                        if (startPlaybackIntent != null) {
                            // start playback of the sound through the user-specified pendingintent
                            try {
                                startPlaybackIntent.send();
                            } catch (PendingIntent.CanceledException e1) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches; only the set and the count depend
                    // on whether the uri is still marked as downloading.
                    if (isDownloading(uri)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove (uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        // Broadcast downloaded message since the service is finished
                        broadcastDownloaded(uri, path);
                        // Reduce the active download count.
                        // Once it gets to zero, stop foreground.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // pick up any changes and persist them during idle time
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Broadcast downloaded message since the service is finished
                        broadcastDownloaded(uri, path);
                    }
                }
            }
            else
            if ("com.mivorio.dev842139.app976894.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.KEY"); // can be null
                if (uri != null && uri.length() > 0) {
                    // Cancel and error from the updater send no broadcast of their own; they only
                    // release the uri and the download count.
                    if (isDownloading(uri)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove (uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        // Reduce the active download count.
                        // Once it gets to zero, stop foreground.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // pick up any changes and persist them during idle time
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else
            if ("com.mivorio.dev842139.app976894.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.KEY"); // can be null
                if (uri != null && uri.length() > 0) {
                    if (isDownloading(uri)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove (uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        // Reduce the active download count.
                        // Once it gets to zero, stop foreground.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // pick up any changes and persist them during idle time
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    // =========================================================================
    // Base Service Implementation
    // =========================================================================

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a local instance of the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // broadcastManager is already set at this point, and the receiver registrations below
        // depend on it. The notification manager must be ready before the channel is created and
        // before any progress update.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O onward, and the id here must match the
        // one in getNotificationBuilder. Low importance, no badge, lights or vibration, and secret
        // lock-screen visibility keep download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(
                    "audio_cache", name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // A null or EMPTY map is replaced with a fresh one, so there is always an active map to
        // attach the status listener to. This map is not registered under any name until
        // selectCache.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
        }
        // The map built by the field initializer receives only the delete listener, so the status
        // listener is attached here.
        cache.statusListener = broadcastListener;

        // ================================================================
        // Listen for download progress and completion.
        // ================================================================
        if (downloaderReceiver == null) {
            // Each receiver is registered only while its field is null, so it is never registered
            // twice. Every filter includes CATEGORY_DEFAULT because the senders add that category.
            IntentFilter filter = new IntentFilter ("com.mivorio.dev842139.app976894.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev842139.app976894.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev842139.app976894.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev842139.app976894.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app976894.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver ();
            broadcastManager.registerReceiver (downloaderReceiver, filter);
        }

        // ================================================================
        // Plug in OUR listener for when the file has been saved.
        // ================================================================
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter ("com.mivorio.dev842139.app976894.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev842139.app976894.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app976894.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver ();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver (saverReceiver, filter);
                // Resetting the in-flight name means this service starts without waiting on any
                // earlier save.
                savingFileName = "";
            }
        }

        // ================================================================
        // Plug in OUR listener for when the file has been loaded.
        // ================================================================
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter ("com.mivorio.dev842139.app976894.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev842139.app976894.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev842139.app976894.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app976894.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver ();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver (loaderReceiver, filter);
                // Likewise, no earlier load is awaited once the loader receiver is registered.
                loadingFileName = "";
            }
        }

        // ================================================================
        // Plug in OUR listener for when an out-of-cache file has been saved.
        // ================================================================
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter ("com.mivorio.dev842139.app976894.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev842139.app976894.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app976894.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver ();
            if (updaterReceiver != null) {
                // The updater receiver has no in-flight name to reset; it relies only on
                // downloadingUris.
                broadcastManager.registerReceiver (updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // ================================================================
        // Remove listener for downloads
        // ================================================================
        if (downloaderReceiver != null) {
            // The receivers are removed first, so no downloader, saver, loader or updater result
            // can reach the map after it is detached below.
            broadcastManager.unregisterReceiver (downloaderReceiver);
            downloaderReceiver = null;
        }

        // ================================================================
        // Remove listener for when the file has been saved.
        // ================================================================
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver (saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName before the final save lets saveIfChanged start a saver even
            // if a save for the same name was still running.
            savingFileName = "";
        }

        // ================================================================
        // Remove listener for when the file has been loaded.
        // ================================================================
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver (loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        // ================================================================
        // Remove listener for cache updates
        // ================================================================
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver (updaterReceiver);
            updaterReceiver = null;
        }

        // ================================================================
        // One last save...
        // ================================================================
        saveIfChanged();

        // ================================================================
        // Forget the cache
        // ================================================================
        if (cache != null) {
            // The map stays in the static registry, so a saver started by the final save can still
            // read it. Detaching the listeners stops the map from calling back into this destroyed
            // service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // From here on the query methods return defaults and the setters do nothing.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only defers to the base class; no cache memory is released here.
        super.onLowMemory ();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both the intent and its action must be non-null, since both are dereferenced here.
        final String action = intent.getAction();
        // START only starts the service or keeps it running. Every other action is dispatched
        // below, and unknown actions are ignored.
        if (!action.equals("com.mivorio.dev842139.app976894.AudioCache.action.START")) {
            if (action.equals("com.mivorio.dev842139.app976894.AudioCache.action.SAVE_CACHE")) {
                // save our current state
                // optionally take the name of the file that the cache should be stored in.
                String fileName = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.FILENAME");
                // SAVE_CACHE falls back to the current file name when none is given. If both are
                // empty, startSaver ignores the request.
                if ((fileName == null || fileName.length() == 0) && 
                        (currentFileName != null && currentFileName.length() > 0)) {
                    fileName = currentFileName;
                }
                // by default always go ahead and persist what we're doing...
                boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev842139.app976894.extra.ONLY_IF_CHANGED", false);
                // ONLY_IF_CHANGED defaults to false, which saves unconditionally, though
                // startSaver still skips a name that is already being saved.
                if (!onlyIfChanged || hasUnsavedChanges()) {
                    saveCache(fileName);
                }
            }
            else
            if (action.equals("com.mivorio.dev842139.app976894.AudioCache.action.LOAD_CACHE")) {
                // load an arbitrary cache
                String fileName = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) && 
                        (currentFileName != null && currentFileName.length() > 0)) {
                    fileName = currentFileName;
                }
                // This only starts the loader. Its LOADED result is applied only if the name
                // equals currentFileName at that time, so loading a name other than the current
                // file does not change the active map.
                loadCache(fileName);
            }
            else
            if (action.equals("com.mivorio.dev842139.app976894.AudioCache.action.SET_ITEM")) {
                // not handled
            }
            else
            if (action.equals("com.mivorio.dev842139.app976894.AudioCache.action.DOWNLOAD")) {
                // Start downloading an audio Uri
                final String uri = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.mivorio.dev842139.app976894.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app976894.extra.AUTOPLAY", false);
                PendingIntent startPlaybackIntent = intent.getParcelableExtra("com.mivorio.dev842139.app976894.extra.AUTOPLAY_INTENT");
                // DOWNLOAD goes through the same path as direct startDownload calls, and its
                // boolean result is dropped.
                startDownload(uri, overwrite, autoplay, startPlaybackIntent);
            }
            else
            if (action.equals("com.mivorio.dev842139.app976894.AudioCache.action.DELETE")) {
                // ================================================================
                // Delete the given item from cache
                // ================================================================
                final String uri = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.FROM_URI");
                // The result of deleteCache is dropped, so a rejected delete is reported to no
                // one.
                deleteCache(uri);
            }
        }

        // Not sticky so that this service is not re-created after being killed
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again, instead of
        // onBind.
        return true;
    }

}
