package com.mivorio.dev842139.app976894;

/**
 * Fills the track info fields from trackInfo and item, then shows dialog 2 in place of dialog 3.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio536515 audio536515;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio536515 audio536515, AudioItem item) {
        this.audio536515 = audio536515;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        audio536515.removeDialog(3);
        audio536515.resetTrackInfo();
        audio536515.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            audio536515.trackInfoArtist = trackInfo.artist;
            audio536515.trackInfoAlbum = trackInfo.album;
            audio536515.trackInfoYear = trackInfo.year;
        } else {
            // A null trackInfo still shows the dialog, with artist, album and year left blank.
            audio536515.trackInfoArtist = "";
            audio536515.trackInfoAlbum = "";
            audio536515.trackInfoYear = "";
        }
        audio536515.trackInfoShoutcast = "";
        audio536515.trackInfoDescription = this.item.description;

        // The view is updated and the flag set before the dialog is prepared and shown.
        audio536515.updateTrackInfoView();
        audio536515.trackInfoShowing = true;
        audio536515.prepareTrackInfoDialog();
        audio536515.showDialog(2);
    }
}
