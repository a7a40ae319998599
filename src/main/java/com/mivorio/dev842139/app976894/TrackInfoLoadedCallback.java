/*
 * Each constructor sets one activity reference and leaves the other null, and onTrackInfo sends
 * the result to whichever one was set. Both branches use the item's title, take the looked-up
 * fields, or empty strings when the lookup returned null, refresh the views and show dialog 2.
 */
package com.mivorio.dev842139.app976894;

/**
 * Fills the details fields from a track-info lookup before showing dialog 2. Serves Audio536496
 * and Audio536515, whose track info fields differ.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio536496 audio;
	final Audio536515 audio536515;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Audio536496 audio, AudioItem item)
	{
		this.audio = audio;
		this.audio536515 = null;
		this.item = item;
	}
	
	TrackInfoLoadedCallback(Audio536515 audio536515, AudioItem item)
	{
		this.audio = null;
		this.audio536515 = audio536515;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// The first constructor leaves audio536515 null, so its callbacks skip this and fill the
		// Audio536496 fields.
		if (audio536515 != null)
		{
			showIn536515(trackInfo);
			return;
		}
		audio.removeDialog(3);
		audio.clearTrackInfoLookup();
		audio.detailsTitle = item.title;
		if (trackInfo != null)
		{
			audio.detailsArtist = trackInfo.artist;
			audio.detailsAlbum = trackInfo.album;
			audio.detailsGenre = trackInfo.genre;
		}
		else
		{
			audio.detailsArtist = "";
			audio.detailsAlbum = "";
			audio.detailsGenre = "";
		}
		audio.detailsNotes = "";
		audio.detailsUrl = item.uri;
		audio.updateDetailsViews();
		audio.showingDetails = true;
		// Runs after the details fields are set, whereas ShowTrackInfoRunnable calls it before
		// filling them.
		audio.repopulateInfo();
		audio.showDialog(2);
	}
	
	private void showIn536515(TrackInfo trackInfo)
	{
		audio536515.removeDialog(3);
		audio536515.clearTrackInfo();
		audio536515.trackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
			audio536515.trackInfoArtist = trackInfo.artist;
			audio536515.trackInfoAlbum = trackInfo.album;
			// This target shows the year instead of a genre, takes its description from the item,
			// and always leaves the Shoutcast field blank.
			audio536515.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio536515.trackInfoArtist = "";
			audio536515.trackInfoAlbum = "";
			audio536515.trackInfoYear = "";
		}
		audio536515.trackInfoShoutcast = "";
		audio536515.trackInfoDescription = this.item.description;

		audio536515.updateTrackInfoViews();
		audio536515.trackInfoShowing = true;
		audio536515.prepareTrackInfoDialog();
		audio536515.showDialog(2);
	}
}
