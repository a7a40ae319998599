package com.mivorio.dev842139.app976894;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tells apart the kinds of links the web screen routes and gives their text for messages.
 */
public class UriUtils {

    /** The app's own link scheme. */
    public static final String CUSTOM_SCHEME = "mivorio";

    public static boolean isCustomScheme(Uri uri) {
        return CUSTOM_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    /** An Android intent: link (intent://...#Intent;...;end). */
    public static boolean isIntentScheme(Uri uri) {
        return "intent".equalsIgnoreCase(uri.getScheme());
    }

    /** The link as a person reads it, with escapes decoded. */
    public static String getDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** An intent: link without its "#Intent;...;end" part. */
    public static String getIntentDisplayString(String url) {
        int end = url.indexOf("#Intent;");
        return end >= 0 ? url.substring(0, end) : url;
    }

    /** The tel: link of the number alone, without the spaces and separators it is written with. */
    public static Uri getPhoneNumber(Uri uri) {
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }
}
