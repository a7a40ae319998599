/*
 * Sets up the process at start: MultiDex is installed before onCreate, then onCreate registers
 * lifecycle callbacks that count started activities and report foreground or background changes to
 * one static listener. It also caches the resources and application context in statics and starts
 * app init, ads and the rating prompt. applyForegroundState turns a foreground flag into the
 * matching AppVisibility call.
 */
package com.mivorio.dev842139.app976894;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import hotchemi.android.rate.AppRate;

public class MivorioApplication extends AirBopApplication {

    private static Resources resources;
    private static Context appContext;
    public interface ForegroundListener {
        void onForegroundChanged(boolean foreground);
    }
    /**
     * There is one static slot, so setting a listener replaces the previous one, and null turns
     * notifications off; it is read at each start and stop.
     */
    public static ForegroundListener foregroundListener;
    public static Context getAppContext() { return appContext; }

    // number of started activities; 0 means the app is in the background
    public int startedActivityCount = 0;

    /**
     * The background branch passes appContext, which stays null until onCreate has assigned it.
     */
    static void applyForegroundState(boolean foreground) {
        if (foreground) {
            AppVisibility.onForeground();
        } else {
            AppVisibility.onBackground(appContext);
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Running in attachBaseContext puts MultiDex in place before onCreate, so classes in
        // secondary dex files can load during initialization.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override
            public void onActivityDestroyed(Activity activity) {}
            @Override
            public void onActivityPaused(Activity activity) {}
            @Override
            public void onActivityResumed(Activity activity) {}
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override
            public void onActivityStarted(Activity activity) {
                // Only the 0-to-1 change reports foreground: starting A then B moves the count 1
                // then 2 and only A notifies. When switching screens, Android starts the new
                // activity before stopping the old one, so the count never drops to 0 and no
                // background report is sent.
                startedActivityCount++;
                if (startedActivityCount == 1) {
                    if (foregroundListener != null) {
                        foregroundListener.onForegroundChanged(true);
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivityCount--;
                if (startedActivityCount == 0) {
                    if (foregroundListener != null) {
                        foregroundListener.onForegroundChanged(false);
                    }
                }
            }

        });
        // These statics are only set here, so getAppContext returns null if it is called before
        // onCreate reaches this point.
        resources = getResources();
        appContext = getApplicationContext();
        AppInit.initialize();

        AdManager.initialize();

        // initialize rater to ask people to rate app
        AppRate.with(this)
                .setInstallDays(2)
                .setLaunchTimes(0)
                .setRemindInterval(2)
                .setMessage(R.string.rate_popup_text)
                // remember the first launch date and count this launch
                .monitor();
    }

}
