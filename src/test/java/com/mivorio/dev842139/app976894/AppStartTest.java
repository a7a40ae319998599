/*
 * Robolectric tests of what happens when the app starts. The application object, which Robolectric
 * creates before each test, writes an install date and a launch count of one into the rate-prompt
 * preferences. The launcher screen lists one row per configured screen class. The rate prompt
 * shows only once the install date is old enough, and its neutral button holds it back again. A
 * shared static visibility flag follows the main screen into and out of the foreground. The
 * aspect-ratio image view takes its measured size from the spec, its ratio attributes and its
 * image.
 */
package com.mivorio.dev842139.app976894;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.FrameLayout;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import hotchemi.android.rate.AppRate;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * The preferences file and keys of the AppRate library, read and rewritten directly so a test
     * can check the launch count and move the install date.
     */
    private SharedPreferences ratePrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", 0);
    }

    @Test
    public void applicationCountsLaunchAndLauncherListsScreens() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MivorioApplication);
        long installDate = ratePrefs().getLong("android_rate_install_date", 0);
        assertTrue(installDate > 0);
        // Exactly one launch is counted, because only the application has started at this point
        // and no activity has been built yet.
        assertEquals(1, ratePrefs().getInt("android_rate_launch_times", 0));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.getListView();
        String[] classes = app.getResources().getStringArray(R.array.activity_000_classes);
        // The list has one row per class entry, and the titles array must be the same length so
        // that every row has a title.
        assertEquals(classes.length, list.getAdapter().getCount());
        assertEquals(app.getResources().getStringArray(R.array.activity_000_titles).length, classes.length);
    }

    @Test
    public void ratePromptAsksOnlyWhenConditionsAreMet() {
        // installed just now: too early
        Robolectric.buildActivity(MainActivity.class).setup();
        // A first launch right after install shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Moving the install date three days back is enough, as the assertions below show, for the
        // next launch to show the prompt; commit writes it synchronously before the activity reads
        // it.
        ratePrefs().edit().putLong("android_rate_install_date",
                System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());

        // "Later" holds it back for the remind interval
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The button's effect goes through the main looper, so the looper is idled before the
        // library is asked again.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppRate.with(RuntimeEnvironment.getApplication()).shouldShowRateDialog());
    }

    @Test
    public void foregroundChangesReachAppVisibility() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(AppVisibility.visible);
        // Pausing and stopping the screen clears the static flag that resuming set.
        controller.pause().stop();
        assertFalse(AppVisibility.visible);
    }

    @Test
    public void aspectRatioImageViewSizesFromRatio() {
        Context context = RuntimeEnvironment.getApplication();
        AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFlags, "heightFromWidth")
                .addAttribute(R.attr.parentViewId, "@android:id/list")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "1").build());
        view.setImageDrawable(new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)));
        FrameLayout container = new FrameLayout(context);
        container.setId(android.R.id.list);
        container.addView(view);
        container.setLayoutParams(new FrameLayout.LayoutParams(400, 400));

        // width capped at half the container (200), height from the image's 2:1 ratio
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // in a window with no container of that id: the spec sizes are kept
        container.setId(View.NO_ID);
        // The view now sits in an activity's window, and no ancestor carries the parent id the
        // attributes name.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(container);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        // 150 is the 300 width times the image's 20/40 height-to-width ratio.
        assertEquals(150, view.getMeasuredHeight());
    }
}
