/*
 * When track info arrives, copies the item's title and description and the result's artist, album
 * and year into Audio536519, refreshes its views and shows dialog 2.
 */
package com.mivorio.dev842139.app976894;

final class Audio536519_TrackInfoLoadedCallback implements TrackInfoCallback {
	
	Audio536519_TrackInfoLoadedCallback(Audio536519 parent, AudioItem audioItem)  {
		audio = parent;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo res) {
		// Dialog 3 is removed and the finished fetch cleared before dialog 2 is shown.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (res != null) {
			audio.trackInfoArtist = res.artist;
			audio.trackInfoAlbum = res.album;
			audio.trackInfoYear = res.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
	
	final private Audio536519 audio;	
	final private AudioItem item;	 /* synthetic field */
}
