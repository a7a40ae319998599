package com.mivorio.dev842139.app976894;

import android.app.Activity;
import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user that track info could not be fetched. Serves Audio536498
 * and Audio536515.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Activity activity;

    TrackInfoErrorRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
