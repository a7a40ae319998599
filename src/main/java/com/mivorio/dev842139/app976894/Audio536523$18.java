package com.mivorio.dev842139.app976894;

final class Audio536523$18 implements Runnable
{
  final Audio536523 audio;
  final AudioItem item;

  Audio536523$18(Audio536523 paramAudio536523, AudioItem paramAudioItem)
  {
    this.audio = paramAudio536523;
    this.item = paramAudioItem;
  }

  /**
   * Shows the item's own title and description with every other track info field blank.
   */
  @Override
  public final void run()
  {
    // removeDialog discards dialog 3 entirely, so it is rebuilt the next time it is shown.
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
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
