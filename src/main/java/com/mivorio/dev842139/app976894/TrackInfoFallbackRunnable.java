/*
 * Replaces the track-info dialog with one built only from the item's own title and description. It
 * removes dialog 3, resets and prepares the info fields, blanks the other fields, refreshes the
 * views, marks the info as showing and shows dialog 2.
 */
package com.mivorio.dev842139.app976894;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio536515 audio536515;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio536515 audio536515, AudioItem item) {
        this.audio536515 = audio536515;
        this.item = item;
    }

    @Override
    public final void run() {
        audio536515.removeDialog(3);
        audio536515.clearTrackInfo();
        audio536515.prepareTrackInfoDialog();
        audio536515.trackInfoTitle = this.item.title;
        audio536515.trackInfoArtist = "";
        audio536515.trackInfoAlbum = "";
        audio536515.trackInfoYear = "";
        audio536515.trackInfoShoutcast = "";
        audio536515.trackInfoDescription = this.item.description;
        audio536515.updateTrackInfoViews();
        audio536515.trackInfoShowing = true;
        audio536515.showDialog(2);
    }
}
