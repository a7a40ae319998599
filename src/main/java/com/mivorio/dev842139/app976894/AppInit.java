package com.mivorio.dev842139.app976894;

/**
 * One-time set-up on application start: joins the application's foreground changes to
 * AppVisibility.
 */
public class AppInit {

    public static void initialize() {
        MivorioApplication.foregroundListener = new MivorioApplication.ForegroundListener() {
            @Override
            public void onForegroundChanged(boolean foreground) {
                MivorioApplication.applyForegroundState(foreground);
            }
        };
    }
}
