package com.mivorio.dev842139.app976894;

import org.robolectric.util.ReflectionHelpers;

import hotchemi.android.rate.AppRate;

/**
 * The application for tests (robolectric.properties): Robolectric creates a new application for
 * each test in the same process, while the rating library keeps the context of the first one in
 * its singleton; dropping it lets each test's launch be counted in that test's preferences.
 */
public class TestMivorioApplication extends MivorioApplication {

    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
        super.onCreate();
    }
}
