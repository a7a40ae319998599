package com.mivorio.dev842139.app976894;

/**
 * Tags read from an audio file; a tag the file lacks is an empty string.
 */
public class TrackInfo {

    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";
}
