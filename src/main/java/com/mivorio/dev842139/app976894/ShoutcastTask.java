package com.mivorio.dev842139.app976894;

import android.text.Html;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the status page (7.html) of the server a live stream comes from: one line
 * "current listeners,online,peak listeners,max listeners,unique listeners,bitrate,stream title".
 */
public class ShoutcastTask extends TrackInfoTask<String> {

    /** onError code: the server answered, but not with a status line. */
    public static final int BAD_PAGE = -1;
    /** onError code: the server could not be reached. */
    public static final int UNREACHABLE = -3;

    public interface LoadCallback {
        void onResult(DataResult result);

        /**
         * @param streamUrl the stream whose status page could not be read; the screens keep it as
         *                  lastBadHtml and do not ask for it again
         * @param code BAD_PAGE or UNREACHABLE
         */
        void onError(String streamUrl, int code);
    }

    public ShoutcastTask(Callback callback) {
        super(callback);
    }

    @Override
    protected DataResult doInBackground(String... urls) {
        url = urls[0];
        item = new AudioItem(url, "", "", AudioItem.MediaType.STREAM);

        Outcome outcome = new Outcome();
        load(url, outcome);
        if (outcome.code == UNREACHABLE) {
            cancel(false);
        }
        return outcome.result;
    }

    /**
     * Reads the status page of the stream at streamUrl and reports to callback on this thread.
     */
    public static void load(String streamUrl, LoadCallback callback) {
        URL statusUrl;
        try {
            URL stream = new URL(streamUrl);
            statusUrl = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        }
        catch (MalformedURLException e) {
            callback.onError(streamUrl, BAD_PAGE);
            return;
        }

        String page;
        try {
            HttpURLConnection connection = open(statusUrl);
            try {
                page = connection.getResponseCode() == HttpURLConnection.HTTP_OK ? readPage(connection) : "";
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException e) {
            callback.onError(streamUrl, UNREACHABLE);
            return;
        }

        DataResult result = parse(page);
        if (result != null) {
            callback.onResult(result);
        }
        else {
            callback.onError(streamUrl, BAD_PAGE);
        }
    }

    @SuppressWarnings("deprecation")
    static DataResult parse(String page) {
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) return null;

        DataResult result = new DataResult();
        try {
            result.currentListeners = Integer.parseInt(values[0].trim());
            result.online = Integer.parseInt(values[1].trim());
            result.peakListeners = Integer.parseInt(values[2].trim());
            result.maxListeners = Integer.parseInt(values[3].trim());
            result.uniqueListeners = Integer.parseInt(values[4].trim());
            result.bitrate = Integer.parseInt(values[5].trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
        // The title may hold commas and character entities.
        result.setDescription(Html.fromHtml(values[6]).toString().trim());
        return result;
    }


    private static class Outcome implements LoadCallback {
        DataResult result;
        int code;

        @Override
        public void onResult(DataResult result) {
            this.result = result;
        }

        @Override
        public void onError(String streamUrl, int code) {
            this.code = code;
        }
    }
}
