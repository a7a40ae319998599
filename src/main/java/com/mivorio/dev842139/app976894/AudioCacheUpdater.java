/*
 * Handles only SET_DOWNLOADED. It picks a cache map, records the downloaded file's name for the
 * key, pins it (which can evict older files), marks it DOWNLOADED, and writes the whole map back
 * with AudioCacheSaver.save. Loading reuses AudioCacheLoader.load and the foreground notification
 * comes from AudioCacheSaver.buildNotification. Every handled request gets one reply broadcast.
 */
package com.mivorio.dev842139.app976894;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a downloaded file (EXTRA_KEY, EXTRA_PATH) in a cache that is not the cache service's
 * current one (EXTRA_AUDIO_CACHE_FILENAME) and saves that cache. Replies SAVED or ERROR with the
 * extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED =
            "com.mivorio.dev842139.app976894.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String ACTION_SAVED =
            "com.mivorio.dev842139.app976894.AudioCacheUpdater.broadcast.SAVED";
    private static final String ACTION_ERROR =
            "com.mivorio.dev842139.app976894.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.mivorio.dev842139.app976894.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY =
            "com.mivorio.dev842139.app976894.extra.KEY";
    private static final String EXTRA_PATH =
            "com.mivorio.dev842139.app976894.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started through startForegroundService
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
        // This goes foreground for every start, even one whose action onHandleIntent ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            // Any other action returns without a reply broadcast.
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action = ACTION_ERROR;
        // A missing extra skips the update but still replies ERROR.
        if (fileName != null && key != null && path != null) {
            try {
                // the registered cache if there is one, else the saved one, else a new one
                AudioCacheMap cache = AudioCacheService.getCache(fileName);
                if (cache == null) {
                    // A new map gets the default size and no delete listener, so files evicted
                    // while pinning are removed without anyone being told.
                    cache = getFileStreamPath(fileName).exists()
                            ? AudioCacheLoader.load(this, fileName)
                            : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                // Only the last path segment is stored, and getPath later rebuilds the path under
                // the cache directory. The entry points at the file only if it sits there.
                cache.setFileName(key, new File(path).getName());
                // Pinning stamps lastUsed and runs eviction, which can delete other pinned files
                // while the total exceeds the map's size. This key itself is never evicted.
                cache.setCached(key, true);
                // A loaded or new map has no status listener, so the change is only recorded.
                cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.save(this, fileName, cache);
                action = ACTION_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so the receiver gets the cache file name, key and path
        // back to match the reply.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
