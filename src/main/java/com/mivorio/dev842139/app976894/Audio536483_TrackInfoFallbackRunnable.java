package com.mivorio.dev842139.app976894;

final class Audio536483_TrackInfoFallbackRunnable implements Runnable {
    final Audio536483 activity;
    final AudioItem item;

    Audio536483_TrackInfoFallbackRunnable(Audio536483 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same sequence as the callback with a result, but prepareTrackInfoDialog runs before
        // assignment and every field except title and description is blank.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
