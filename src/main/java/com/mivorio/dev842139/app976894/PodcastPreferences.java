/*
 * Reads the player type that playback uses from the app's default shared preferences.
 */
package com.mivorio.dev842139.app976894;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The playback settings, read from the default preferences.
 */
public final class PodcastPreferences {

    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // When the key is missing STREAM is used, but a stored string that is not an exact
        // constant name makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
