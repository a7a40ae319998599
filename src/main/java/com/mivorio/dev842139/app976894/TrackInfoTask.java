package com.mivorio.dev842139.app976894;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Common type of the metadata tasks that the track info dialog starts. A task ends in exactly one
 * callback on the main thread: onResult, onError (its source answered with nothing readable) or
 * onCanceled (it was cancelled, or its source could not be reached). A cancelled task never
 * reports a result.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, DataResult> {

    public interface Callback {
        void onCanceled(String url, TrackInfoTask task);

        /**
         * @param item the track as the task read it (title, description, tags)
         * @param result the stream status, or DataResult.empty() when the source is no stream
         */
        void onResult(AudioItem item, DataResult result);

        void onError(String url, TrackInfoTask task);
    }

    static final int TIMEOUT_MILLISECS = 15000;
    private static final int MAX_PAGE_BYTES = 64 * 1024;

    private final Callback callback;

    /** The address read; set by doInBackground. */
    protected String url = "";
    /** The track as read; set by doInBackground before it returns a result. */
    protected AudioItem item = AudioItem.empty();

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    /**
     * Returns the result, or null when the source held nothing readable. A task that cannot
     * reach its source cancels itself.
     */
    @Override
    protected abstract DataResult doInBackground(Params... params);

    @Override
    protected void onPostExecute(DataResult result) {
        if (result != null) {
            callback.onResult(item, result);
        }
        else {
            callback.onError(url, this);
        }
    }

    @Override
    protected void onCancelled() {
        callback.onCanceled(url, this);
    }


    static HttpURLConnection open(URL address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) address.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLISECS);
        connection.setReadTimeout(TIMEOUT_MILLISECS);
        // Stream servers hand their status page to browsers only.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        return connection;
    }

    /** Reads at most the first 64 KB of a page as UTF-8. */
    static String readPage(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
        finally {
            in.close();
        }
    }

    /** The track as the retriever reads it; a tag it lacks is an empty string. */
    static AudioItem readItem(String uri, MediaMetadataRetriever retriever, AudioItem.MediaType type) {
        AudioItem track = new AudioItem(uri, tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE), "", type);
        track.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        track.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        track.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return track;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (IOException e) {
            // nothing to do
        }
    }
}
