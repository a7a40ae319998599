/*
 * Fills the activity's track-info fields when track info arrives, removes dialog 3 and shows
 * dialog 2. Title and description come from the audio item. Artist, album and year come from the
 * received info, or are blanked when it is null, and the Shoutcast field is cleared in both cases.
 */
package com.mivorio.dev842139.app976894;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final Audio536498 activity;
    final AudioItem item;

    TrackInfoDialogCallback(Audio536498 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear ="";
        }
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
