package com.mivorio.dev842139.app976894;

import android.widget.Toast;

final class Audio536513$19 implements Runnable {
    final Audio536513 audio;

    Audio536513$19(final Audio536513 parent) {
        audio = parent;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
