/*
 * A preference fragment that loads no preferences: onCreatePreferences is left empty.
 */
package com.mivorio.dev842139.app976894;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // nothing to set up
    }
}
