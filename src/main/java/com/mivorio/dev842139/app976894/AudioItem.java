package com.mivorio.dev842139.app976894;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it is (an asset in the playlist folder, a remote file or a live
 * stream) and what it is called.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track; the name is the track type string the playlist arrays use. */
    public enum MediaType {
        ASSET, FILE, STREAM;

        public boolean isLive() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", MediaType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public MediaType mediaType;

    public AudioItem(String uri, String title, String description, MediaType mediaType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.mediaType = mediaType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** A copy of this track with the artist, album and year that a metadata fetch read. */
    public AudioItem withTagsOf(AudioItem tags) {
        AudioItem copy = new AudioItem(uri, title, description, mediaType);
        copy.artist = tags.artist;
        copy.album = tags.album;
        copy.year = tags.year;
        return copy;
    }

    public boolean isAsset() {
        return mediaType == MediaType.ASSET;
    }

    /** A remote file, which the cache can keep. */
    public boolean isDownloadable() {
        return mediaType == MediaType.FILE && !TextUtils.isEmpty(uri);
    }

    /** Whether the location means something outside the app, so sharing may include it. */
    public boolean isShareable() {
        return mediaType != MediaType.ASSET && !TextUtils.isEmpty(uri);
    }

    public boolean matches(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && mediaType == other.mediaType;
    }

    public static boolean areSameTrack(AudioItem item1, AudioItem item2) {
        return item1 != null && item1.matches(item2);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(mediaType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.mediaType = MediaType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
