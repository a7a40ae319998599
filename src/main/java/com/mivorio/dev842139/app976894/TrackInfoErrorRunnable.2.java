package com.mivorio.dev842139.app976894;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast instead of any track info.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio536515 audio536515;

    TrackInfoErrorRunnable(Audio536515 audio536515) {
        this.audio536515 = audio536515;
    }

    @Override
    public final void run() {
        audio536515.removeDialog(3);
        Toast.makeText(audio536515, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
