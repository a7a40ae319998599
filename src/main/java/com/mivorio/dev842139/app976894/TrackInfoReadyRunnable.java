package com.mivorio.dev842139.app976894;

/**
 * Shows the track info dialog with only the item's title and description; all other fields are
 * blank.
 */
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
        Audio536498.clearTrackInfo(this.activity);
        // Prepared before the fields are assigned, unlike TrackInfoDialogCallback.
        Audio536498.prepareTrackInfoDialog(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        Audio536498.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
