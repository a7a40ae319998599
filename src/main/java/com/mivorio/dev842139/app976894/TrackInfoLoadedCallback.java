package com.mivorio.dev842139.app976894;

/**
 * Fills the details fields from a track-info lookup before showing dialog 2.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio536496 audio;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Audio536496 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.clearTrackInfoLookup();
		audio.detailsTitle = item.title;
		// A null result blanks artist, album and genre so values from an earlier item do not show.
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
		audio.detailsUrl = item.url;
		audio.updateDetailsViews();
		audio.showingDetails = true;
		audio.repopulateInfo();
		audio.showDialog(2);
	}
}
