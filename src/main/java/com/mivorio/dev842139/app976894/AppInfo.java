package com.mivorio.dev842139.app976894;

import android.content.Context;

/**
 * The app's name for texts such as the share message.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The id of the string naming the app, which the screens hand to getAppName. */
    public static int getAppNameId(Context context) {
        return R.string.app_name;
    }

    public static String getAppName(Context context, int nameId) {
        return context.getString(nameId);
    }
}
