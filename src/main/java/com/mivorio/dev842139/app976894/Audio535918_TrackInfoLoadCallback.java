package com.mivorio.dev842139.app976894;

final class Audio535918_TrackInfoLoadCallback implements ShoutcastTask.LoadCallback {
    final Audio535918 activity;
    final AudioItem item;

    Audio535918_TrackInfoLoadCallback(Audio535918 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Passes the downloaded result on for display.
     */
    @Override
    public final void onResult(DataResult dataResult) {
        activity.showTrackInfo(item, dataResult);
    }

    @Override
    public final void onError(String streamUrl, int httpCode) {
        // Only these codes keep the stream url; other errors are dropped with no user feedback.
        if (httpCode == ShoutcastTask.UNREACHABLE || httpCode == ShoutcastTask.BAD_PAGE) {
            activity.lastBadHtml = streamUrl;
        }

    }
}
