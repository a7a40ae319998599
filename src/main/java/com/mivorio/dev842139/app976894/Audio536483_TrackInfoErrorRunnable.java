/*
 * Runnable that closes the progress dialog with id 3 on the given activity and shows a long toast
 * saying track info could not be had.
 */
package com.mivorio.dev842139.app976894;

import android.widget.Toast;

final class Audio536483_TrackInfoErrorRunnable implements Runnable {
    final Audio536483 activity;

    Audio536483_TrackInfoErrorRunnable(Audio536483 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
