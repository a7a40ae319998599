/*
 * Opens the details dialog for an item with only its title and URI filled in, after closing dialog
 * 3 and clearing any track-info lookup.
 */
package com.mivorio.dev842139.app976894;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio536496 audio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio536496 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.clearTrackInfoLookup();
		audio.repopulateInfo();
		audio.detailsTitle = item.title;
		audio.detailsArtist = "";
		audio.detailsAlbum = "";
		audio.detailsGenre = ""; 
		audio.detailsNotes = "";
		audio.detailsUrl = item.uri;
		audio.updateDetailsViews();
		audio.showingDetails = true;
		audio.showDialog(2);	
	}
}
