package com.mivorio.dev842139.app976894;

/**
 * Passes a loaded Shoutcast result for one item back to the owning Audio536523.
 */
final class Audio536523$16 implements ShoutcastTask.LoadCallback
{
  final Audio536523 audio;
  final AudioItem item;

  Audio536523$16(Audio536523 paramAudio536523, AudioItem paramAudioItem)
  {
    this.audio = paramAudio536523;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(DataResult paramDataResult)
  {
    this.audio.showTrackInfo(this.item, paramDataResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the message. All other codes are dropped.
    if ((paramInt == -3) || (paramInt == -1))
      this.audio.lastBadHtml = paramString;
  }
}
