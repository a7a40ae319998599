package com.mivorio.dev842139.app976894;

/**
 * Receives the tags read for a track; null when none could be read.
 */
public interface TrackInfoCallback {

    void onTrackInfo(TrackInfo trackInfo);
}
