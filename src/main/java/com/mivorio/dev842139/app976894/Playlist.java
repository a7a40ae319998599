package com.mivorio.dev842139.app976894;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a current track, shuffle and repeat modes.
 * <p>
 * The track type strings of the screens' {@code <Screen>_track_types} arrays, at the same index
 * as the file in {@code <Screen>_track_files}:
 * <ul>
 * <li>{@code ASSET}: an asset in the playlist folder; the file is relative to {@link #folder}.</li>
 * <li>{@code FILE}: a remote file (http/https), which the cache can download.</li>
 * <li>{@code STREAM}: a live stream.</li>
 * <li>{@code FEED}: a podcast RSS feed; expanding the playlist fetches it and turns each item's
 * {@code <enclosure>} into a {@code FILE} track. A list with such an entry is expandable.</li>
 * </ul>
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /** Who made the playlist: every list is put together by the app. */
    public enum PlaylistSource {
        AUTOMATIC
    }

    /** Why the playlist moves on: a user's request, or the end of the current track. */
    public enum AdvanceReason {
        MANUAL, TRACK_COMPLETED
    }

    static final String TYPE_FEED = "FEED";

    public final String id;
    public String title;
    public final String folder;
    public final String ownerName;
    public final PlaylistSource source;
    public String description;
    public String imageUrl;
    public String author;
    public String album;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** Play order while shuffling: indexes into items. */
    private List<Integer> order;

    private Playlist(PlaylistBuilder builder) {
        id = builder.name;
        title = builder.title;
        ownerName = builder.ownerName;
        source = builder.source;
        description = builder.description;
        imageUrl = builder.imageUrl;
        author = builder.author;
        album = builder.album;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        items = new ArrayList<>(builder.items);
        // "Audio535918/playlist_0" keeps its assets in the folder "Audio535918"
        int slash = id != null ? id.indexOf('/') : -1;
        folder = slash > 0 ? id.substring(0, slash) : "";
    }

    /** Makes what a playlist manager's worker thread built visible to the calling thread. */
    public static void sync() {
        synchronized (Playlist.class) {
            // nothing else to do
        }
    }

    /** True when one of the track types names an entry that expands into tracks. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_FEED.equalsIgnoreCase(types[i]) && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** True when the track at this index is the current one. */
    public boolean canSelect(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist, possibly loaded or expanded again. */
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The very same playlist object. */
    public boolean isIdenticalTo(Object other) {
        return this == other;
    }

    /** The same tracks in the same order. */
    public boolean hasSameItems(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * Moves to the next track. A finished track repeats when repeating one track; past the last
     * track the list starts again only when repeating all tracks.
     *
     * @return false when there is no next track (the current index stays).
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the track before the current one, to the last when repeating all tracks.
     *
     * @return false when there is none (the current index stays).
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || !isValidIndex(currentIndex)) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if (order == null || order.size() != items.size()) {
            shuffle();
        }
        return true;
    }

    /** Position of a track in the play order; -1 for none. */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        return isShuffled() ? order.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return isShuffled() ? order.get(position) : position;
    }

    /**
     * Puts a playlist together: from a screen's resource arrays, or, in a playlist manager, from
     * the arrays with their expandable entries fetched and expanded.
     */
    public static class PlaylistBuilder {
        public String name;
        public String ownerName;
        public String title;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String imageUrl;
        public String author;
        public String album;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.name = id;
            this.title = title;
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /** Adds a track for each entry; a feed entry is fetched and adds its items. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            setState(PlaylistLoader.LoadState.RUNNING);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                String type = i < types.length ? types[i].toUpperCase(Locale.US) : "";
                if (TYPE_FEED.equals(type)) {
                    try {
                        addFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        setState(PlaylistLoader.LoadState.FAILED);
                        break;
                    }
                } else {
                    items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                            i < descriptions.length ? descriptions[i] : "",
                            AudioItem.MediaType.valueOf(type)));
                }
            }
            return this;
        }

        /** @return the playlist, or null when adding failed or was cancelled. */
        public Playlist build() {
            if (state == PlaylistLoader.LoadState.FAILED || isCancelled()) {
                return null;
            }
            synchronized (Playlist.class) {
                setState(PlaylistLoader.LoadState.DONE);
                return new Playlist(this);
            }
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        private void setState(PlaylistLoader.LoadState value) {
            if (!isCancelled()) {
                state = value;
            }
        }

        private void addFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                InputStream in = connection.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // tags keep their prefix, as in "itunes:author"
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(in, null);
                    parseFeed(parser);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        /** Reads an RSS channel: its details fill those not set yet, its items become tracks. */
        private void parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            boolean sawChannel = false;
            String channelTitle = null;
            AudioItem item = null;
            String text = "";
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                    event = parser.next()) {
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    text = "";
                    if ("channel".equals(tag)) {
                        sawChannel = true;
                    } else if ("item".equals(tag)) {
                        item = new AudioItem("", "", "", AudioItem.MediaType.FILE);
                        item.album = channelTitle != null ? channelTitle : "";
                        item.artist = author != null ? author : "";
                    } else if ("enclosure".equals(tag) && item != null) {
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if ("itunes:image".equals(tag) && item == null && imageUrl == null) {
                        imageUrl = parser.getAttributeValue(null, "href");
                    }
                } else if (event == XmlPullParser.TEXT) {
                    text += parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    text = text.trim();
                    if ("item".equals(tag)) {
                        if (!TextUtils.isEmpty(item.uri)) {
                            items.add(item);
                        }
                        item = null;
                    } else if (item != null) {
                        if ("title".equals(tag)) {
                            item.title = text;
                        } else if ("description".equals(tag)) {
                            item.description = text;
                        }
                    } else if (parser.getDepth() == 3) {
                        // a detail of the channel itself
                        if ("title".equals(tag)) {
                            channelTitle = text;
                            if (title == null) title = text;
                            if (album == null) album = text;
                        } else if ("description".equals(tag) && description == null) {
                            description = text;
                        } else if ("itunes:author".equals(tag) && author == null) {
                            author = text;
                        }
                    }
                    text = "";
                }
            }
            if (!sawChannel) {
                throw new XmlPullParserException("not an RSS feed");
            }
        }
    }

    /**
     * Saves a playlist to a file of the app, with the time it was saved, and reads it back.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        public volatile LoadState state = LoadState.PENDING;
        /** When the file read was saved (ms since the epoch). */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A file that is not a saved playlist leaves the loader failed.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         */
        public void load(Context context, String filename) throws IOException {
            setState(LoadState.RUNNING);
            FileInputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                StringBuilder text = new StringBuilder();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    text.append(new String(buffer, 0, count, StandardCharsets.UTF_8));
                }
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                setState(LoadState.DONE);
            } catch (JSONException e) {
                e.printStackTrace();
                json = null;
                setState(LoadState.FAILED);
            } finally {
                in.close();
            }
        }

        /** @return the playlist read, or null when nothing was read. */
        public Playlist getPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            try {
                PlaylistBuilder builder = new PlaylistBuilder(optString(json, "id"), optString(json, "title"));
                builder.ownerName = optString(json, "ownerName");
                builder.source = PlaylistSource.valueOf(json.getString("source"));
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                builder.description = optString(json, "description");
                builder.imageUrl = optString(json, "imageUrl");
                builder.author = optString(json, "author");
                builder.album = optString(json, "album");
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.getString("uri"), optString(o, "title"),
                            optString(o, "description"), AudioItem.MediaType.valueOf(o.getString("mediaType")));
                    item.artist = optString(o, "artist");
                    item.album = optString(o, "album");
                    item.year = optString(o, "year");
                    builder.items.add(item);
                }
                playlist = builder.build();
                playlist.setCurrentIndex(json.getInt("currentIndex"));
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                setState(LoadState.FAILED);
                return null;
            }
        }

        /** Writes the playlist given to the constructor, stamped with the present time. */
        public void save(Context context, String filename) throws IOException {
            setState(LoadState.RUNNING);
            String text;
            try {
                JSONObject o = new JSONObject();
                o.put("timestamp", System.currentTimeMillis());
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("ownerName", playlist.ownerName);
                o.put("source", playlist.source.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("currentIndex", playlist.currentIndex);
                o.put("description", playlist.description);
                o.put("imageUrl", playlist.imageUrl);
                o.put("author", playlist.author);
                o.put("album", playlist.album);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject i = new JSONObject();
                    i.put("uri", item.uri);
                    i.put("title", item.title);
                    i.put("description", item.description);
                    i.put("artist", item.artist);
                    i.put("album", item.album);
                    i.put("year", item.year);
                    i.put("mediaType", item.mediaType.name());
                    array.put(i);
                }
                o.put("items", array);
                text = o.toString();
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            setState(LoadState.DONE);
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        private void setState(LoadState value) {
            if (state != LoadState.CANCELLED) {
                state = value;
            }
        }

        private static String optString(JSONObject o, String key) {
            return o.isNull(key) ? null : o.optString(key);
        }
    }
}
