/*
 * Shows the titles from activity_000_titles and, on a tap, starts the screen whose class name sits
 * at the same position in activity_000_classes, so the two arrays must stay in step and in length.
 */
package com.mivorio.dev842139.app976894;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import hotchemi.android.rate.AppRate;

/**
 * Start screen: lists the screens named in activity_000_classes by their titles and opens the
 * tapped one.
 */
public class MainActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        // The rating library decides itself whether its conditions are met; usually nothing is
        // shown.
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        String className = getResources().getStringArray(R.array.activity_000_classes)[position];
        startActivity(new Intent().setComponent(new ComponentName(this, className)));
    }
}
