/*
 * Shows the Audio536519 track info dialog from the captured item alone. It removes dialog 3,
 * clears the fetch state and prepares the info dialog. It then sets the title and description,
 * blanks the artist, album, year and Shoutcast fields, updates the views and sets showingTrackInfo
 * before calling showDialog(2).
 */
package com.mivorio.dev842139.app976894;

final class Audio536519_TrackInfoFallbackRunnable
	implements Runnable
{

	Audio536519_TrackInfoFallbackRunnable(Audio536519 parent, AudioItem audioItem)
	{
		audio = parent;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// Fallback path: shows the item's own title and description with the other fields blank.
		audio.removeDialog(3);
		audio.clearTrackInfo();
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

	private final Audio536519 audio;
	private final AudioItem item;
}
