/*
 * Opens the PodcastPreferences activity under Robolectric and checks its toolbar title and its
 * preference fragment. It also checks that choosing Download for the default play mode updates
 * both the list's summary and getDefaultPlayMode, and that the home button finishes the activity.
 */
package com.cytabex.appssinhala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void choosingDownloadChangesSummaryAndDefaultModeAndUpCloses() {
        // setup() takes the activity through create, start and resume, so its views and its
        // fragment exist.
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.options_menu_preferences), toolbar.getTitle().toString());

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertNotNull(fragment.findPreference("NOTIFICATIONS_ENABLED"));
        // With no value stored, the default mode reads as Stream.
        assertEquals("Stream", mode.getSummary().toString());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        // Mirrors a user's choice: the value is stored only if the change listener accepts it.
        if (mode.callChangeListener("DOWNLOAD")) {
            mode.setValue("DOWNLOAD");
        }
        assertEquals("Download", mode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));

        // Clicking the home (up) item must finish the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
