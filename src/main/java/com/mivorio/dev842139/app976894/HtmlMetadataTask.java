/*
 * Fetches the item's address and reads metadata from one of two sources. A non-200 answer gives
 * null. A content type containing "html" has the page read, its title and meta description matched
 * and put into a FILE AudioItem. Any other content type goes to MediaMetadataRetriever, whose tags
 * readItem turns into the item. Either success returns the shared DataResult.empty(), with the
 * track kept in item.
 */
package com.mivorio.dev842139.app976894;

import android.media.MediaMetadataRetriever;
import android.text.Html;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads what a remote item's address says about it: for a web page its title and meta
 * description, for an audio file its tags. The result is DataResult.empty() with the track as read.
 */
public class HtmlMetadataTask extends TrackInfoTask<String> {

    /**
     * DOTALL lets a title span several lines, and the lazy group stops at the first closing tag.
     */
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Matches only name before content in double quotes; any other attribute order yields "".
     */
    private static final Pattern DESCRIPTION = Pattern.compile(
        "<meta\\s+name=\"description\"\\s+content=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    public HtmlMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected DataResult doInBackground(String... urls) {
        url = urls[0];

        HttpURLConnection connection = null;
        try {
            connection = open(new URL(url));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

            String type = connection.getContentType();
            if (type != null && type.contains("html")) {
                String page = readPage(connection);
                item = new AudioItem(url, find(TITLE, page), find(DESCRIPTION, page), AudioItem.MediaType.FILE);
                return DataResult.empty();
            }
        }
        catch (IOException e) {
            // Only this I/O failure marks the task cancelled; a failing retriever below just
            // returns null.
            cancel(false);
            return null;
        }
        finally {
            if (connection != null) connection.disconnect();
        }

        // Not a page: an audio file, whose own tags are read.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            item = readItem(url, retriever, AudioItem.MediaType.FILE);
            return DataResult.empty();
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            release(retriever);
        }
    }

    @SuppressWarnings("deprecation")
    private static String find(Pattern pattern, String page) {
        Matcher matcher = pattern.matcher(page);
        // fromHtml decodes entities and drops inner tags, so "Tom &amp; Jerry" becomes "Tom &
        // Jerry"; no match gives "".
        return matcher.find() ? Html.fromHtml(matcher.group(1)).toString().trim() : "";
    }
}
