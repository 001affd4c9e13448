/*
 * Preference fragment that loads no preferences. onCreatePreferences is final and empty, so
 * subclasses cannot add any there.
 */
package com.pritetix.aghanirrailjazs;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
    }
}
