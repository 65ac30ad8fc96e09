/*
 * Preference screen built from the podcast_preferences XML that shows the chosen entry of each
 * list preference as its summary. The play-mode summary is set in onResume, and while the fragment
 * is resumed it listens to the default shared preferences, so later changes refresh the summary of
 * whichever list preference changed.
 */
package com.mivorio.dev413647.app1067517;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements
        android.content.SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        if (getPreferenceManager() == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            addPreferencesFromResource(R.xml.podcast_preferences);

            // Kept so that onResume can show the current play mode without looking it up again.
            playModePreference = (ListPreference)getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
        }
    }

    @Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = findPreference(key);

        // Only list preferences get a summary; changes to other keys are ignored.
        if(pref!=null && pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference)pref;
            pref.setSummary(listPref.getEntry());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        playModePreference.setSummary((CharSequence)playModePreference.getEntry().toString());
        final SharedPreferences sharedPreferences;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(sharedPreferences!=null) {
            // Registered here and removed in onPause, so summaries update only while the screen is
            // visible.
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        final SharedPreferences sharedPreferences;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(sharedPreferences!=null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }
}
