package com.mivorio.dev842139.app976894;

import android.widget.Toast;

final class Audio536483$19 implements Runnable {
    final Audio536483 this$0;

    Audio536483$19(Audio536483 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        // Removes dialog 3 before showing the error toast, so both are never on screen together.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
