package com.mivorio.dev842139.app976894;

/**
 * Fills the activity's track fields from the loaded info, then shows dialog 2 in place of dialog
 * 3.
 */
final class TrackInfoDialogCallback implements TrackInfoCallback {
    final Audio536498 activity;
    final AudioItem item;

    TrackInfoDialogCallback(Audio536498 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio536498.clearTrackInfo(this.activity);
        this.activity.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        } else {
            // With no info, artist, album and year are blanked so an earlier track's values are
            // not shown.
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear ="";
        }
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        Audio536498.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        // Prepared after the fields are set here, whereas TrackInfoReadyRunnable prepares before
        // setting them.
        Audio536498.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
