package com.mivorio.dev842139.app976894;

final class Audio536483$18 implements Runnable {
    final Audio536483 this$0;
    final AudioItem item;

    Audio536483$18(Audio536483 activity, AudioItem item) {
        this.this$0 = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same sequence as the callback with a result, but prepareTrackInfoDialog runs before
        // assignment and every field except title and description is blank.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
