package com.mivorio.dev842139.app976894;

/**
 * Something that works on the audio cache (the cache service); the screens keep one while they
 * are connected to it.
 */
public interface PendingCacheTask {

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState newState);
    }
}
