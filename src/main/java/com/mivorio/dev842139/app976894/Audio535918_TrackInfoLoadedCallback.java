/*
 * Receives looked-up track details for an item and shows them in the activity's track-info dialog:
 * it removes dialog 3, clears the old info, sets title and description from the item and the other
 * fields from the result, refreshes the views, then prepares and shows dialog 2.
 */
package com.mivorio.dev842139.app976894;

final class Audio535918_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio535918 activity;
    final AudioItem item;

    Audio535918_TrackInfoLoadedCallback(Audio535918 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if (ti != null) {
            activity.trackInfoArtist = ti.artist;
            activity.trackInfoAlbum = ti.album;
            activity.trackInfoYear = ti.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
