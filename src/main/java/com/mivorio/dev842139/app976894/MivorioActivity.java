/*
 * A screen's onCreate runs the subclass's setContentView() hook, then shows the up arrow per
 * isParentReachable() or hides the action bar when the toolbar is disabled. It then posts
 * onDelayedAdLoad() to run after the current message. Pressing home navigates up only when the
 * parent is reachable and this class's own name is in getParentClassNamesArray(). Because that
 * array is empty by default, a subclass must override both to get up navigation.
 */
package com.mivorio.dev842139.app976894;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base class of the app's screens: sets the content view through setContentView(), the toolbar
 * title, up navigation to the parent screen, and the delayed ad load.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether an activity shows the given navigation style.
     */
    public static class ActivityHelper {
        public boolean isReachable(Activity activity, String style) {
            // NavUtils finds a parent only when the manifest declares one for this activity; any
            // other style gives false.
            return "material".equals(style) && NavUtils.getParentActivityName(activity) != null;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean isDetailActivity() { return false; }

    protected boolean isToolbarEnabled() { return true; }

    protected boolean isParentReachable() { return false; }

    protected boolean getHandleCustomWindowColor() { return false; }

    /** The class names of the screens the parent screen lists. */
    public String[] getParentClassNamesArray() { return new String[0]; }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int windowColor, int colorPrimary) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout goes in before the action bar is read below, so the bar that is configured is
        // the one the subclass sets up.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // Posting defers the ad load until onCreate and the queued work ahead of it have run; a
        // screen already finishing by then skips it.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /**
     * An overload, not an override: the inflater and the detail flag are ignored.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item, or home without a matching parent name, falls through to the default
        // handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()
                && Arrays.asList(getParentClassNamesArray()).contains(getClass().getName())) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
