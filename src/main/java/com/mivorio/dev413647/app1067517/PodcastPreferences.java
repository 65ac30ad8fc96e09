/*
 * Settings screen that shows PodcastPreferencesFragment in its layout, under a toolbar used as the
 * action bar, with the up button closing the screen. getDefaultPlayMode lets other code read the
 * play mode chosen there from the default shared preferences.
 */
package com.mivorio.dev413647.app1067517;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Display the fragment as the main content.
        setContentView(R.layout.podcast_preferences_layout);

        // replace rather than add, so the container holds only the newly created fragment, even
        // when the activity is recreated.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is installed only when the layout contains one; otherwise the theme's action
        // bar, if any, is configured below.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        final ActionBar actionBar;
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.getDisplayOptions();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.getThemedContext();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    /**
     * Reads the DEFAULT_PLAY_MODE key, the same key as the fragment's list preference, and
     * defaults to STREAM when it is unset. A stored value that is not a PlaybackMode name makes
     * valueOf throw.
     */
    public static PlaybackMode getDefaultPlayMode(Context context) {
        PlaybackMode defaultMode = PlaybackMode.STREAM;

        final SharedPreferences sharedPref;
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPref != null) {
            defaultMode = PlaybackMode.valueOf(
                    sharedPref.getString(
                            "DEFAULT_PLAY_MODE",
                            PlaybackMode.STREAM.name()
                    ));
        }

        return defaultMode;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity, and the item still goes on to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        AdManager.onActivityStopped(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
