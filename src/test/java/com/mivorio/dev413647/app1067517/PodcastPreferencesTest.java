/*
 * Tests the preferences screen: its title, the play-mode list preference and its stored value, and
 * the toolbar's Up button. Each test gets a new instance and so a freshly set-up activity.
 * fragment() runs the main looper first, so the fragment is attached before it is looked up.
 */
package com.mivorio.dev413647.app1067517;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    private final PodcastPreferences activity = Robolectric.setupActivity(PodcastPreferences.class);

    private PreferenceFragmentCompat fragment() {
        // The preference fragment is added by a transaction that runs on the main looper. Without
        // idling first, the lookup could return null.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
    }

    private ListPreference playMode() {
        return (ListPreference) fragment().findPreference("DEFAULT_PLAY_MODE");
    }

    @Test
    public void opensWithItsTitleAndThePlayModeShowingItsChoice() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Preferences", toolbar.getTitle().toString());
        // With nothing stored, the play mode shows Stream, and getDefaultPlayMode agrees with
        // STREAM.
        assertEquals("Stream", playMode().getSummary().toString());
        assertEquals(PlaybackMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));
    }

    @Test
    public void choosingDownloadStoresItAndTheSummaryFollows() {
        RecyclerView list = fragment().getListView();
        // Without a measure and layout the RecyclerView has no children, so row 0 could not be
        // clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Row 0 is the play-mode preference; clicking it opens its choice dialog on the next
        // looper pass.
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        // Choice 1 is "Download, then play". Idling afterward lets the dialog's listener store the
        // value and refresh the summary.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
        assertEquals("Download, then play", playMode().getSummary().toString());
    }

    @Test
    public void upClosesTheScreen() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The Up arrow is the toolbar's ImageButton child; it is found by type because it has
            // no id to look up.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }
}
