/*
 * Fills Audio536513's track info fields from the audio item and, when given, its TrackInfo, then
 * refreshes the views and replaces dialog 3 with dialog 2. The Shoutcast text is always cleared.
 */
package com.mivorio.dev842139.app976894;

final class Audio536513_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio536513 audio;

    final AudioItem item;

    Audio536513_TrackInfoLoadedCallback(final Audio536513 parent, final AudioItem item2) {
        audio = parent;

        item = item2;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearTrackInfo();

        audio.trackInfoTitle = item.title;
        // Title and description come from the item either way; a null trackInfo leaves artist,
        // album and year empty.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.updateTrackInfoViews();
        // Views are updated before the flag is set and the dialog is prepared; dialog 2 is shown
        // last.
        audio.showingTrackInfo = true;

        audio.prepareTrackInfoDialog();

        audio.showDialog(2);
    }
}
