package com.cytabex.appssinhala;

import android.content.SharedPreferences;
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
    public final void a() {
        // Both preference XMLs are loaded into one screen, so their keys must not clash.
        a(R.xml.podcast_prefs);

        a(R.xml.one_signal_preferences);

        this.modePreference = (ListPreference) a.c.
                c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference prefResource = a(key);
        if (prefResource instanceof ListPreference) {
            ListPreference listPref = (ListPreference)prefResource;
            // Shows the entry's current value as its summary when a list preference changes.
            prefResource.a(listPref.f());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // ensure current Value is shown for ListPreferences
        this.modePreference.a((CharSequence)modePreference.f().toString());
        // automatically update the Summary
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            // Registered in onResume and removed in onPause, so summaries update only while the
            // screen is visible.
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }
}
