package com.mivorio.dev842139.app976894;

/**
 * Stand-in for the ad network's options: where a banner is placed.
 */
public class AdOptions {

    public enum AdPlacement {
        DEFAULT
    }
}
