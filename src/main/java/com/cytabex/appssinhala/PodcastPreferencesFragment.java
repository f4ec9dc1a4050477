/*
 * Builds the settings list from two preference XML resources and keeps the summary of each
 * ListPreference showing its chosen entry. The change listener is registered on the default shared
 * preferences in onResume and removed in onPause, so summaries update only while the fragment is
 * resumed.
 */
package com.cytabex.appssinhala;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.
        OnSharedPreferenceChangeListener {

    /* Members */

    private ListPreference modePreference;

    /* Overrides */

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Both resources are added to the same screen in this order, so the notification settings
        // appear after the podcast ones.
        addPreferencesFromResource(R.xml.podcast_prefs);

        addPreferencesFromResource(R.xml.one_signal_preferences);

        this.modePreference = (ListPreference)
                findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only ListPreference summaries change. Any other key is ignored, including a key with no
        // preference on this screen, because findPreference then gives null and the instanceof
        // check fails.
        Preference prefResource = findPreference(key);
        if (prefResource instanceof ListPreference) {
            ListPreference listPref = (ListPreference)prefResource;
            prefResource.setSummary(listPref.getEntry());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // ensure current Value is shown for ListPreferences
        this.modePreference.setSummary(modePreference.getEntry().toString());
        // automatically update the Summary
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Changes made while the fragment was paused reached no listener, which is why the play
        // mode summary is set directly before registering.
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            // Pairs with the registration in onResume, so the fragment is not left listening after
            // it leaves the screen.
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }
}
