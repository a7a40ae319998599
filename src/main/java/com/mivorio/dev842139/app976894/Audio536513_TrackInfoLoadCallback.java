/*
 * Passes a Shoutcast load back to Audio536513. A result goes to showTrackInfo together with the
 * item captured when the request was made. An unreachable or bad-page error stores the stream url
 * in lastBadHtml.
 */
package com.mivorio.dev842139.app976894;

final class Audio536513_TrackInfoLoadCallback implements ShoutcastTask.LoadCallback {
    final Audio536513 audio;

    final AudioItem item;

    Audio536513_TrackInfoLoadCallback(final Audio536513 parent, final AudioItem item2) {
        audio = parent;

        item = item2;
    }

    @Override
    public final void onResult(final DataResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String streamUrl, final int error) {
        // Only these errors keep the stream url; all other errors are ignored.
        if ((error == ShoutcastTask.UNREACHABLE) ||
            (error == ShoutcastTask.BAD_PAGE)) {
            audio.lastBadHtml = streamUrl;
        }
    }
}
