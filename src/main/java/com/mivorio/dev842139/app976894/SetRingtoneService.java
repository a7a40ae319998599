/*
 * Each intent is handled on the IntentService worker thread, one at a time: onHandleIntent checks
 * the item, then save writes the track through open and copy and returns a media-store uri that
 * becomes the default for the requested type. open takes the first source that applies: an asset,
 * then a cached file found through getCachedPath, then an HTTP download. getCachedPath briefly
 * binds to the cache service and blocks the worker until the connection callback arrives on the
 * main thread or a one-second wait runs out. Every outcome ends in exactly one local broadcast,
 * except when the intent is null.
 */
package com.mivorio.dev842139.app976894;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it (a local
 * asset, the cached copy of a remote file, or the remote file itself) into the public folder for
 * that use, adds it to the media store flagged for that use and sets it as the default. Replies
 * with a local RINGTONE_SET broadcast, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The action names and the three request extras share this prefix; EXTRA_ERROR_MESSAGE uses
     * its own name.
     */
    private static final String PREFIX = "com.mivorio.dev842139.app976894.SetRingtoneService.";

    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    public static final String ON_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ON_ERROR = PREFIX + "ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev842139.app976894.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries nothing to act on, so no broadcast is sent.
        if (intent == null) return;

        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra, the track is set as the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String typeName = getTypeName(type);

        // The checks run in this order, so a missing item or uri is reported before the
        // live-stream and storage checks; each message names the type, such as the alarm sound.
        if (item == null || TextUtils.isEmpty(item.uri)) {
            sendError(getString(R.string.unable_to_set_error, typeName));
        }
        else if (item.mediaType.isLive()) {
            sendError(getString(R.string.unable_to_set_live_stream, typeName));
        }
        else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            sendError(getString(R.string.unable_to_set_no_external_storage, typeName));
        }
        else {
            // IOException from reading or writing and SecurityException from storage or settings
            // access both end in the generic error broadcast.
            try {
                Uri uri = save(item, folder, type);
                // This runs only after save has returned a non-null media-store uri.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ON_RINGTONE_SET));
            }
            catch (IOException | SecurityException e) {
                sendError(getString(R.string.unable_to_set_error, typeName));
            }
        }
    }

    /**
     * Any value other than notification or alarm is named as a ringtone.
     */
    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                return getString(R.string.ringtone);
        }
    }

    private void sendError(String message) {
        Intent broadcast = new Intent(ON_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Copies the track into the public folder for the type and adds it to the media store. */
    private Uri save(AudioItem item, String folder, int type) throws IOException {
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        if (TextUtils.isEmpty(fileName)) fileName = "track.mp3";
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName));

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? fileName : item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // For each of the three known types, exactly one of these flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        String publicFolder = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
            : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        ContentResolver resolver = getContentResolver();
        // The source is opened before either branch so that the finally block closes it on every
        // path, including failed inserts.
        InputStream in = open(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store creates the file in the public folder; the track is written into it.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, publicFolder);
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) throw new IOException("Not added to the media store: " + fileName);
                copy(in, resolver.openOutputStream(uri));
                return uri;
            }

            // Before Q, the file is written straight to the public folder. The mkdirs result is
            // ignored, and a folder that could not be made makes FileOutputStream throw.
            File dir = Environment.getExternalStoragePublicDirectory(publicFolder);
            dir.mkdirs();
            // A file of the same name already in the folder is overwritten.
            File file = new File(dir, fileName);
            copy(in, new FileOutputStream(file));

            // An entry left from an earlier copy of the same file is replaced.
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // copy has already closed the output stream, so the length read here is the final
            // size.
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            Uri uri = resolver.insert(table, values);
            if (uri == null) throw new IOException("Not added to the media store: " + fileName);
            return uri;
        }
        finally {
            in.close();
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder sounds and uri bell.mp3, the asset path is sounds/bell.mp3; an empty
            // folder uses the uri alone.
            return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        }

        String cachedPath = getCachedPath(item.uri);
        if (cachedPath != null) {
            return new FileInputStream(cachedPath);
        }

        HttpURLConnection connection = TrackInfoTask.open(new URL(item.uri));
        // Any status other than 200, such as 404, fails, and the connection is dropped before the
        // exception is thrown.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    /**
     * The downloaded copy of a remote file, asked of the cache service while it runs (the audio
     * screens keep it bound); null when there is none.
     */
    private String getCachedPath(String uri) {
        // The latch lets this worker thread wait for the connection callback that arrives on the
        // main thread.
        final CountDownLatch connected = new CountDownLatch(1);
        // The one-element array lets the anonymous connection store the service while the local
        // stays effectively final.
        final AudioCacheService[] cacheService = new AudioCacheService[1];
        ServiceConnection connection = new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A binder of another kind leaves the slot null, which is then treated as no
                // cache.
                if (binder instanceof ServiceBinder) {
                    cacheService[0] = ((ServiceBinder<AudioCacheService>) binder).serviceReference.get();
                }
                // The count always drops, so the wait ends as soon as any binder arrives.
                connected.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        // Flags 0 leave out BIND_AUTO_CREATE, so the cache service is not created here. If it is
        // not running, no callback arrives and the wait times out.
        if (!bindService(new Intent(this, AudioCacheService.class), connection, 0)) return null;
        try {
            // The connection is made on the main thread.
            connected.await(1, TimeUnit.SECONDS);
            // After a timeout the slot is still null, and the download path is used.
            AudioCacheService service = cacheService[0];
            if (service != null && service.isCached(uri)) {
                String path = service.getCachedPath(uri);
                // A cache entry whose file is missing from disk also falls back to the network.
                if (new File(path).isFile()) return path;
            }
            return null;
        }
        catch (InterruptedException e) {
            return null;
        }
        finally {
            // Unbinding happens on every path once the bind has succeeded, including timeouts and
            // interrupts.
            unbindService(connection);
        }
    }

    /**
     * copy closes the output stream but not the input stream; the input is closed by the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // openOutputStream can return null, and that is treated as a failed write.
        if (out == null) throw new IOException("No output");
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        finally {
            out.close();
        }
    }
}
