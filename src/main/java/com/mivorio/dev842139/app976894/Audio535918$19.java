package com.mivorio.dev842139.app976894;

import android.widget.Toast;

final class Audio535918$19 implements Runnable {
    final Audio535918 activity;

    Audio535918$19(Audio535918 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Closes dialog 3 first, then reports the failure.
        activity.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
