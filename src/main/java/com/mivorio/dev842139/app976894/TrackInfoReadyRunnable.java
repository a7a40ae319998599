/*
 * Replaces dialog 3 with dialog 2 using only the item's own title and description, with artist,
 * album, year and Shoutcast blanked. Unlike TrackInfoDialogCallback, it calls
 * prepareTrackInfoDialog before setting the fields and updating the views.
 */
package com.mivorio.dev842139.app976894;

final class TrackInfoReadyRunnable implements Runnable {
    final Audio536498 activity;
    final AudioItem item;

    TrackInfoReadyRunnable(Audio536498 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
