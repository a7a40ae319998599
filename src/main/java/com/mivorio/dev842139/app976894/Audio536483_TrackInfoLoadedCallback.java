/*
 * Callback that closes progress dialog 3 when track info arrives, copies the item's title and
 * description plus the result's artist, album and year into the activity's track info fields,
 * refreshes the views, marks the info as showing and opens dialog 2.
 */
package com.mivorio.dev842139.app976894;

final class Audio536483_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio536483 activity;
    final AudioItem item;

    Audio536483_TrackInfoLoadedCallback(Audio536483 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the dialog, with only title and description filled and
        // artist, album and year blank.
        if(trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        // The Shoutcast field is blank on both branches, so only this callback's caller decides
        // whether stream data is ever shown.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
