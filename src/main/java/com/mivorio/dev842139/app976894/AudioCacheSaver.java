/*
 * Persists an in-memory cache map with Java serialisation and is the counterpart of
 * AudioCacheLoader.load. The static save and buildNotification are reused by AudioCacheUpdater.
 * Each request is handled on the IntentService worker thread and answered with one local
 * broadcast.
 */
package com.mivorio.dev842139.app976894;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Saves the cache registered under EXTRA_FILENAME (see AudioCacheService.getCache) to the file of
 * that name in the app's files directory, and replies SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String ACTION_SAVED =
            "com.mivorio.dev842139.app976894.AudioCacheSaver.broadcast.SAVED";
    private static final String ACTION_ERROR =
            "com.mivorio.dev842139.app976894.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev842139.app976894.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started through startForegroundService
        startForeground(R.id.audio_cache_notification, buildNotification(this));
        // startForeground has to run before the super call, since a service launched through
        // startForegroundService must enter the foreground promptly. The super call then queues
        // the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // getCache gives null when no map is registered under the name. Action then stays ERROR
        // and no file is written.
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // ERROR is the default and is replaced only after save returns, so every failure path
        // replies ERROR.
        String action = ACTION_ERROR;
        if (cache != null) {
            try {
                save(this, fileName, cache);
                action = ACTION_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, fileName);
        // Only the file name goes back, so a receiver matches the reply to its request by that
        // name.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * MODE_PRIVATE overwrites any existing file of that name rather than appending. The stream is
     * closed in finally whether writeObject succeeds or throws.
     */
    static void save(Context context, String fileName, AudioCacheMap cache) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE));
        try {
            // Serialisation goes through AudioCacheMap's synchronized writeObject, so the map
            // stays locked while it is written.
            out.writeObject(cache);
        } finally {
            out.close();
        }
    }

    // the notification of the saver and the updater, on the channel the cache service creates
    static Notification buildNotification(Context context) {
        // The notification is ongoing and shows no time, so it reads as a running status rather
        // than an event.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
