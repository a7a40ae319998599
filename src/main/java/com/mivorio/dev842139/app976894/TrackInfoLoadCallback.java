package com.mivorio.dev842139.app976894;

/**
 * Passes ShoutcastTask results to the activity's track info display.
 */
final class TrackInfoLoadCallback implements ShoutcastTask.LoadCallback {
    final Audio536498 activity;
    final AudioItem item;

    TrackInfoLoadCallback(Audio536498 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final DataResult result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(final String streamUrl, int errorCode) {
        // Only these error codes keep the stream url on the activity; other errors are ignored.
        if (errorCode == ShoutcastTask.UNREACHABLE || errorCode == ShoutcastTask.BAD_PAGE) {
            activity.lastBadHtml = streamUrl;
        }
    }
}
