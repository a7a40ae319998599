package com.mivorio.dev842139.app976894;

import android.net.Uri;

/**
 * Gives the data Uri of the intents that hand the web screen's links to other apps.
 */
public class IntentFactory {

    /**
     * The Uri an outside app gets for a link: the link with its scheme in lower case, as intent
     * filters match schemes exactly. The code is the caller's own mark for the kind of link; it
     * does not change the Uri.
     */
    public static Uri createIntentUri(Uri uri, int code) {
        return uri.normalizeScheme();
    }

    /** The Uri a browser gets for a link opened outside the app. */
    public static Uri createExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
