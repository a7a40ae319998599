package com.mivorio.dev842139.app976894;

import android.widget.Toast;

final class Audio536523$19 implements Runnable
{
  final Audio536523 audio;

  Audio536523$19(Audio536523 paramAudio536523)
  {
    this.audio = paramAudio536523;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
