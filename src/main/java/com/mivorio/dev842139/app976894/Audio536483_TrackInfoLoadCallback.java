/*
 * Hands the outcome of a shoutcast load for one track back to its activity. A result goes to
 * showTrackInfo along with the item stored at construction, and some errors record the stream url
 * in lastBadHtml.
 */
package com.mivorio.dev842139.app976894;

final class Audio536483_TrackInfoLoadCallback implements ShoutcastTask.LoadCallback {
    final Audio536483 activity;
    final AudioItem item;

    Audio536483_TrackInfoLoadCallback(Audio536483 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(DataResult result) {
        // The item is the one passed to the constructor, so the result is always paired with the
        // track that was requested.
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String streamUrl, int statusCode) {
        // Only these codes keep the stream url. Other codes are ignored.
        if(statusCode == ShoutcastTask.UNREACHABLE || statusCode == ShoutcastTask.BAD_PAGE) {
            this.activity.lastBadHtml = streamUrl;
        }
    }
}
