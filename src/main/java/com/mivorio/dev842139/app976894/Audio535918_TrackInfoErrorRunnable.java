/*
 * Removes dialog 3 of the Audio535918 activity it was built with, then shows a long toast saying
 * the track info could not be fetched.
 */
package com.mivorio.dev842139.app976894;

import android.widget.Toast;

final class Audio535918_TrackInfoErrorRunnable implements Runnable {
    final Audio535918 activity;

    Audio535918_TrackInfoErrorRunnable(Audio535918 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Closes dialog 3 first, then reports the failure.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
