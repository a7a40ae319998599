/*
 * An IntentService, so requests are handled one at a time on a worker thread. Each request is
 * checked, deserialised through load and registered, and always ends in exactly one local
 * broadcast whose action reports the outcome. The static load is also used directly by
 * AudioCacheUpdater.
 */
package com.mivorio.dev842139.app976894;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Loads the cache saved in the file EXTRA_FILENAME of the app's files directory, registers it
 * under that name (AudioCacheService.registerCache) and replies LOADED, FILE_NOT_FOUND or ERROR
 * with the file name and EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String ACTION_LOADED =
            "com.mivorio.dev842139.app976894.AudioCacheLoader.broadcast.LOADED";
    private static final String ACTION_FILE_NOT_FOUND =
            "com.mivorio.dev842139.app976894.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String ACTION_ERROR =
            "com.mivorio.dev842139.app976894.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev842139.app976894.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE =
            "com.mivorio.dev842139.app976894.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        // A null or empty name, or a file that getFileStreamPath doesn't find, skips loading, so
        // nothing is registered.
        if (fileName == null || fileName.length() == 0 || !getFileStreamPath(fileName).exists()) {
            action = ACTION_FILE_NOT_FOUND;
        } else {
            try {
                AudioCacheService.registerCache(fileName, load(this, fileName));
                action = ACTION_LOADED;
            } catch (IOException e) {
                e.printStackTrace();
                action = ACTION_ERROR;
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, fileName);
        // The merge flag is only echoed back, defaulting to false; acting on it is left to the
        // receiver of the broadcast.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    static AudioCacheMap load(Context context, String fileName) throws IOException {
        // The stream is opened before the try, so a failure to open throws straight out with
        // nothing to close.
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName));
        try {
            // The listeners of AudioCacheMap are transient, so they come back null on the loaded
            // map.
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            // A wrong class or a non-map object is rethrown as IOException, so callers have one
            // exception type to handle.
            throw new IOException(e);
        } finally {
            in.close();
        }
    }
}
