package com.mivorio.dev842139.app976894;

/**
 * What a metadata task found: for a live stream, the server's status (online flag, listener
 * counts, bitrate) and the title it is streaming now. empty() is the one result meaning "nothing
 * fetched" and is compared by identity.
 */
public class DataResult {

    private static final DataResult EMPTY = new DataResult();

    /** 1 while the server is streaming, 0 when not. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** kbit/s */
    public int bitrate;

    private String description = "";

    public static DataResult empty() {
        return EMPTY;
    }

    /** The stream title, never null. */
    public String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description;
    }
}
