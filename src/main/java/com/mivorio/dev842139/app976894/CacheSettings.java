package com.mivorio.dev842139.app976894;

import android.preference.PreferenceManager;

/**
 * The cache settings, read from the default preferences.
 */
public class CacheSettings {

    static final String KEY_ENABLED = "cache_enabled";
    static final String KEY_AUTO_DOWNLOAD = "cache_auto_download";

    // caching of downloaded tracks can be used
    public static boolean isEnabled() {
        return getBoolean(KEY_ENABLED, true);
    }

    // tracks queued for download are downloaded again when the playlist is shown
    public static boolean isAutoDownload() {
        return getBoolean(KEY_AUTO_DOWNLOAD, false);
    }

    private static boolean getBoolean(String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(MivorioApplication.getAppContext())
                .getBoolean(key, defaultValue);
    }
}
