package com.mivorio.dev842139.app976894;

final class Audio536523$17 implements TrackInfoCallback
{
  final Audio536523 audio;
  final AudioItem item;

  Audio536523$17(Audio536523 paramAudio536523, AudioItem paramAudioItem)
  {
    this.audio = paramAudio536523;
    this.item = paramAudioItem;
  }

  /**
   * Fills the track info fields from the callback, then shows dialog 2 in place of dialog 3.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    // Title and description always come from the item, whatever the callback returns.
    this.audio.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year rather than keeping values from an earlier item.
    if (paramTrackInfo != null)
    {
      this.audio.trackInfoArtist = paramTrackInfo.artist;
      this.audio.trackInfoAlbum = paramTrackInfo.album;
      this.audio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // Always cleared, because this path never has Shoutcast data.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
