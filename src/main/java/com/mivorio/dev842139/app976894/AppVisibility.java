package com.mivorio.dev842139.app976894;

import android.content.Context;

/**
 * Whether any screen of the app is visible.
 */
public class AppVisibility {

    static volatile boolean visible;

    public static void onForeground() {
        visible = true;
    }

    public static void onBackground(Context context) {
        visible = false;
    }
}
