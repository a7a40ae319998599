/*
 * Receives the track info looked up for an AudioItem and shows it in Audio536523's dialog 2,
 * replacing dialog 3; the title and description always come from the item, while artist, album and
 * year come from the TrackInfo.
 */
package com.mivorio.dev842139.app976894;

final class Audio536523_TrackInfoLoadedCallback implements TrackInfoCallback
{
  final Audio536523 audio;
  final AudioItem item;

  Audio536523_TrackInfoLoadedCallback(Audio536523 parent, AudioItem audioItem)
  {
    this.audio = parent;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    // A null TrackInfo gives empty strings, not nulls, for artist, album and year.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
