package com.mivorio.dev842139.app976894;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network front. It loads no ads: the ad layout stays empty.
 */
public class AdManager {

    public static void initialize() {
    }

    public static void attachBanner(Activity activity, LinearLayout adLayout) {
        attachBanner(activity, adLayout, AdOptions.AdPlacement.DEFAULT);
    }

    public static void attachBanner(Activity activity, LinearLayout adLayout, AdOptions.AdPlacement placement) {
    }

    public static void refresh() {
    }
}
