/*
 * Ends a failed track info fetch for Audio536513 by removing dialog 3 and showing a long toast.
 */
package com.mivorio.dev842139.app976894;

import android.widget.Toast;

final class Audio536513_TrackInfoErrorRunnable implements Runnable {
    final Audio536513 audio;

    Audio536513_TrackInfoErrorRunnable(final Audio536513 parent) {
        audio = parent;
    }

    @Override
    public final void run() {
        // Dialog 3 goes before the toast so it no longer shows behind the message.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
