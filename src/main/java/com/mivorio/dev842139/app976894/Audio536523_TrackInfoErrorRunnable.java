/*
 * Closes dialog 3 of the Audio536523 screen, then shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev842139.app976894;

import android.widget.Toast;

final class Audio536523_TrackInfoErrorRunnable implements Runnable
{
  final Audio536523 audio;

  Audio536523_TrackInfoErrorRunnable(Audio536523 parent)
  {
    this.audio = parent;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
