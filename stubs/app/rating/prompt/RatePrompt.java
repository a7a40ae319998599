package app.rating.prompt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Replacement for the rating-prompt library: asks the user to rate the app once it was installed
 * installDays days ago and launched launchTimes times, and again remindInterval days after "Later".
 */
public class RatePrompt {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private static RatePrompt instance;

    public final Context context;
    public int installDays = 10;
    public int launchTimes = 10;
    public int remindInterval = 1;
    public final DialogOptions dialogOptions = new DialogOptions();

    public static class DialogOptions {
        public int messageTextResId;
    }

    private RatePrompt(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized RatePrompt getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new RatePrompt(context);
        }
        return instance;
    }

    public boolean shouldShowRateDialog() {
        long now = System.currentTimeMillis();
        return PreferenceHelper.isAgreeShowDialog(context)
                && PreferenceHelper.getLaunchTimes(context) >= launchTimes
                && now - PreferenceHelper.getInstallDate(context) >= installDays * DAY_MILLIS
                && now - PreferenceHelper.getRemindDate(context) >= remindInterval * DAY_MILLIS;
    }

    /** Shows the dialog when the conditions are met; returns whether it was shown. */
    public boolean showRateDialogIfMeetsConditions(final Activity activity) {
        if (!shouldShowRateDialog()) {
            return false;
        }
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    PreferenceHelper.getPreferencesEditor(context)
                            .putLong(PreferenceHelper.PREF_KEY_REMIND_DATE, System.currentTimeMillis()).apply();
                    return;
                }
                PreferenceHelper.getPreferencesEditor(context)
                        .putBoolean(PreferenceHelper.PREF_KEY_AGREE_SHOW_DIALOG, false).apply();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        // no store app
                    }
                }
            }
        };
        new AlertDialog.Builder(activity)
                .setMessage(dialogOptions.messageTextResId)
                .setPositiveButton("Rate now", listener)
                .setNeutralButton("Later", listener)
                .setNegativeButton("No, thanks", listener)
                .show();
        return true;
    }
}
