package com.mivorio.dev842139.app976894;

final class Audio536483$16 implements ShoutcastTask.LoadCallback {
    final Audio536483 this$0;
    final AudioItem item;

    Audio536483$16(Audio536483 activity, AudioItem item) {
        this.this$0 = activity;
        this.item = item;
    }

    @Override
    public final void onResult(DataResult result) {
        this.this$0.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only status codes -3 and -1 keep the returned HTML. Other codes are ignored.
        if(statusCode == -3 || statusCode == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
