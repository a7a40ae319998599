package com.mivorio.dev842139.app976894;

import java.io.Serializable;

/**
 * What the cache knows about one uri: its state, whether its file is kept, the file name and size.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem();

    // the file is downloaded and kept in the cache
    public boolean pinned;
    public CacheState state = CacheState.NONE;
    // name of the file in the cache directory, "" until one is given
    public String fileName = "";
    public int size;
    // milliseconds of the last use, for evicting the oldest files first
    public long lastUsed;

    public static CacheItem empty() {
        return EMPTY;
    }
}
