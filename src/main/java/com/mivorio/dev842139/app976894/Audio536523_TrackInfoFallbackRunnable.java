/*
 * Replaces dialog 3 with dialog 2 on the Audio536523 screen, filling the track-info fields from
 * the AudioItem's title and description only and setting artist, album, year and shoutcast to
 * empty strings.
 */
package com.mivorio.dev842139.app976894;

final class Audio536523_TrackInfoFallbackRunnable implements Runnable
{
  final Audio536523 audio;
  final AudioItem item;

  Audio536523_TrackInfoFallbackRunnable(Audio536523 parent, AudioItem audioItem)
  {
    this.audio = parent;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    this.audio.prepareTrackInfoDialog();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    // The flag is set only after the views are updated, just before the dialog is shown.
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
