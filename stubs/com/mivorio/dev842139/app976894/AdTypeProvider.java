package com.mivorio.dev842139.app976894;

import android.content.Context;

/**
 * Stand-in for the ad network's type lookup. 0: no ad type, as no ads are served.
 */
public class AdTypeProvider {

    public static int getAdType(Context context) {
        return 0;
    }
}
