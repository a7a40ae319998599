/*
 * Fills the activity's track-info fields using only the item's own title and description, with
 * artist, album, year and shoutcast set to empty, then refreshes the views, marks the info as
 * showing and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev842139.app976894;

final class Audio535918_TrackInfoFallbackRunnable implements Runnable {
    final Audio535918 activity;
    final AudioItem item;

    Audio535918_TrackInfoFallbackRunnable(Audio535918 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
