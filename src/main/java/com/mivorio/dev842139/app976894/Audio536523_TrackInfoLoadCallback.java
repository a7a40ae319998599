/*
 * Routes the outcome of a ShoutcastTask track-info load back to the Audio536523 that started it,
 * for the one item given at construction.
 */
package com.mivorio.dev842139.app976894;

final class Audio536523_TrackInfoLoadCallback implements ShoutcastTask.LoadCallback
{
  final Audio536523 audio;
  final AudioItem item;

  Audio536523_TrackInfoLoadCallback(Audio536523 parent, AudioItem audioItem)
  {
    this.audio = parent;
    this.item = audioItem;
  }

  @Override
  public final void onResult(DataResult result)
  {
    // Passes the item captured at construction, so the result stays tied to the track it was
    // requested for.
    this.audio.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String streamUrl, int code)
  {
    // Only these codes keep the stream url. All other codes are dropped.
    if ((code == ShoutcastTask.UNREACHABLE) || (code == ShoutcastTask.BAD_PAGE))
      this.audio.lastBadHtml = streamUrl;
  }
}
