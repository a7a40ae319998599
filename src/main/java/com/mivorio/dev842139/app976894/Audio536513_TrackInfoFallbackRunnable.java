package com.mivorio.dev842139.app976894;

final class Audio536513_TrackInfoFallbackRunnable implements Runnable {
    final Audio536513 audio;

    final AudioItem item;

    Audio536513_TrackInfoFallbackRunnable(final Audio536513 parent, final AudioItem item2) {
        audio = parent;

        item = item2;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.clearTrackInfo();

        // The dialog is prepared before the new values are assigned, the reverse of the order
        // used in Audio536513_TrackInfoLoadedCallback.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
