package app.rating.prompt;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Replacement for the rating-prompt library's preference store: the install date, launch count,
 * remind date and the "don't ask again" flag, in the preferences file the application reads.
 */
public class PreferenceHelper {

    static final String PREF_FILE_NAME = "android_rate_pref_file";
    static final String PREF_KEY_INSTALL_DATE = "android_rate_install_date";
    static final String PREF_KEY_LAUNCH_TIMES = "android_rate_launch_times";
    static final String PREF_KEY_REMIND_DATE = "android_rate_remind_date";
    static final String PREF_KEY_AGREE_SHOW_DIALOG = "android_rate_is_agree_show_dialog";

    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getPreferencesEditor(Context context) {
        return getPreferences(context).edit();
    }

    public static int getLaunchTimes(Context context) {
        return getPreferences(context).getInt(PREF_KEY_LAUNCH_TIMES, 0);
    }

    static long getInstallDate(Context context) {
        return getPreferences(context).getLong(PREF_KEY_INSTALL_DATE, 0L);
    }

    static long getRemindDate(Context context) {
        return getPreferences(context).getLong(PREF_KEY_REMIND_DATE, 0L);
    }

    static boolean isAgreeShowDialog(Context context) {
        return getPreferences(context).getBoolean(PREF_KEY_AGREE_SHOW_DIALOG, true);
    }
}
