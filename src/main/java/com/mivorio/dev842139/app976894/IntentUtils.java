package com.mivorio.dev842139.app976894;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds and starts the intents that open links in other apps.
 */
public class IntentUtils {

    /**
     * A message intent for an sms: or smsto: link (NUMBER?body=TEXT): the number as the data,
     * the text in the extra messaging apps read.
     */
    public static Intent buildIntent(Uri uri, String scheme) {
        String number = uri.getEncodedSchemeSpecificPart();
        String body = null;
        int query = number.indexOf('?');
        if (query >= 0) {
            for (String param : number.substring(query + 1).split("&")) {
                if (param.startsWith("body=")) {
                    body = Uri.decode(param.substring(5));
                }
            }
            number = number.substring(0, query);
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, Uri.decode(number), null));
        if (body != null) {
            intent.putExtra("sms_body", body);
        }
        return intent;
    }

    /** Opens the link in the app that views it; false when there is none. */
    public static boolean tryOpenUri(Activity activity, Uri uri) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Opens the URL in the app that views it, throwing ActivityNotFoundException when there is none. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
