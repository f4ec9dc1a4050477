/*
 * Shows the podcast settings screen: an activity that hosts PodcastPreferencesFragment under a
 * toolbar with an up button. It also provides a static reader for the default play mode that other
 * code can call without opening the screen.
 */
package com.cytabex.appssinhala;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    /* Members */

    protected Toolbar toolbar;

    /* Static Utility Methods */

    public static PlayMode getDefaultPlayMode(Context context) {

        // STREAM is used when preferences are unavailable or the key is unset. A stored value is
        // parsed with valueOf, so it has to match a PlayMode constant name.
        PlayMode playMode = PlayMode.STREAM;
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences != null) {
            playMode = PlayMode.valueOf(sharedPreferences.
                    getString("DEFAULT_PLAY_MODE",
                            PlayMode.STREAM.name()));
        }

        return playMode;
    }

    /* Overrides */

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // replace rather than add keeps a single preferences fragment in the container, even when
        // the activity is recreated.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content,
                new PodcastPreferencesFragment()).commit();

        // Toolbar
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Reads the action bar only after setSupportActionBar, so it refers to the toolbar when
        // one was found.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // Home is the up arrow, and pressing it closes this screen. The event is still passed to
        // super.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // PlaybackController is told each time this screen stops.
        PlaybackController.onActivityStopped(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
