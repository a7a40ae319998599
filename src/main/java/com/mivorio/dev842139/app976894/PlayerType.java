package com.mivorio.dev842139.app976894;

/**
 * The player AudioService uses. Its ordinal is the PLAYER_TYPE extra of the service's intents and
 * broadcasts; the one player streams through MediaPlayer.
 */
public enum PlayerType {
    STREAM
}
