package com.mivorio.dev842139.app976894;

/**
 * Passes track-info results to audio536515. Errors only record the stream url and never show
 * anything.
 */
final class TrackInfoResultListener implements ShoutcastTask.LoadCallback {
    final Audio536515 audio536515;
    final AudioItem item;

    TrackInfoResultListener(Audio536515 audio536515, AudioItem item) {
        this.audio536515 = audio536515;
        this.item = item;
    }

    @Override
    public final void onResult(final DataResult dataResult) {
        audio536515.showTrackInfo(this.item, dataResult);
    }

    /**
     * Any other error code is dropped without notifying audio536515.
     */
    @Override
    public final void onError(String streamUrl, int errorCode) {
        // keep the stream url only for these error codes
        if (errorCode == ShoutcastTask.UNREACHABLE || errorCode == ShoutcastTask.BAD_PAGE)
            audio536515.lastBadHtml = streamUrl;
    }
}
