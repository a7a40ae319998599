package com.mivorio.dev842139.app976894;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user that track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio536498 activity;

    TrackInfoErrorRunnable(Audio536498 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
