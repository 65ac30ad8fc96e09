/*
 * Drives Podcast39794's list and Episode screens under Robolectric through ScreenDriver, which
 * serves an RSS feed and its episode files locally. setUp serves three episode files but a
 * two-item feed, so the third file only appears in the list after the refresh test publishes a
 * third item. openList launches the list, waits for rows and idles before returning; tests then
 * act through row menus, options items and clicks, and check row texts, the audio service and the
 * intents the screen fires. tearDown clears the manager's static playlist after closing the
 * driver, so no expansion carries over between tests.
 */
package com.mivorio.dev413647.app1067517;

import static com.mivorio.dev413647.app1067517.ScreenDriver.contextMenu;
import static com.mivorio.dev413647.app1067517.ScreenDriver.contextMenuEntry;
import static com.mivorio.dev413647.app1067517.ScreenDriver.episode;
import static com.mivorio.dev413647.app1067517.ScreenDriver.list;
import static com.mivorio.dev413647.app1067517.ScreenDriver.option;
import static com.mivorio.dev413647.app1067517.ScreenDriver.row;
import static com.mivorio.dev413647.app1067517.ScreenDriver.started;
import static com.mivorio.dev413647.app1067517.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Podcast39794's screens as a user drives them. Its one track is an RSS feed that
 * Podcast39794_PlaylistManager expands; the test serves the feed and its episodes (ScreenDriver).
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast39794Test {
    /**
     * Prefix of each enclosure address; item n points to URL + n + ".wav", matching the paths
     * setUp serves.
     */
    private static final String URL = "http://localhost:8470/feeds/podcast39794/episode";
    private ScreenDriver driver;

    /**
     * Builds one feed item; day supplies the weekday and day-of-month that go before the fixed
     * rest of pubDate, and the declared length matches the 8192 served bytes.
     */
    private String item(int n, String title, String day) {
        // The itunes:duration element needs the itunes namespace that serveFeed declares on rss,
        // or the feed is not well-formed XML.
        return "<item><title>" + title + "</title><description>Episode " + n + " of the feed</description>"
                + "<pubDate>" + day + " Jan 2024 12:00:00 GMT</pubDate><itunes:duration>0:03</itunes:duration>"
                + "<enclosure url=\"" + URL + n + ".wav" + "\" length=\"8192\" type=\"audio/x-wav\"/></item>";
    }

    private void serveFeed(String items) {
        String feed = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" "
                + "xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Podcast 39794</title>"
                + items + "</channel></rss>";
        // Serving again under the same path gives later requests the new feed, which the refresh
        // test relies on.
        driver.serve("/feeds/podcast39794.xml", "application/rss+xml", feed.getBytes(StandardCharsets.UTF_8));
    }

    @Before
    public void setUp() throws Exception {
        driver = new ScreenDriver();
        // All three episode files are served up front, so any item's enclosure resolves whether or
        // not the feed lists it yet.
        for (int n = 1; n <= 3; n++)
            driver.serve("/feeds/podcast39794/episode" + n + ".wav", "audio/x-wav", new byte[8192]);
        // Feed order is First light, then Second wind, and the rows follow that order.
        serveFeed(item(1, "First light", "Mon, 01") + item(2, "Second wind", "Tue, 02"));
    }

    @After
    public void tearDown() throws Exception {
        driver.close();
        // The manager keeps its playlist in a static field; clearing it makes the next test expand
        // the feed afresh.
        Podcast39794_PlaylistManager.setCurrentPlaylist(null);
    }

    private Podcast39794 openList() throws Exception {
        Podcast39794 screen = driver.launch(Podcast39794.class);
        // Rows exist only once the feed is expanded; waiting for a non-empty adapter and then
        // idling lets pending row updates land before tests read them.
        driver.await(() -> list(screen).getAdapter() != null && list(screen).getAdapter().getItemCount() > 0);
        driver.idle();
        return screen;
    }

    private void play(Podcast39794 screen, int position) throws Exception {
        contextMenu(screen, row(screen, position), 14); // Stream
        // Waits on the service, so callers can read its current item and index at once.
        driver.await(() -> driver.audio.isPlaying());
    }

    @Test
    public void listShowsTheFeedsEpisodes() throws Exception {
        Podcast39794 screen = openList();

        assertEquals(2, list(screen).getAdapter().getItemCount());
        assertEquals("First light", text(row(screen, 0), R.id.row_title));
        assertEquals("Second wind", text(row(screen, 1), R.id.row_title));
        assertEquals("Podcast 39794", ((android.support.v7.app.AppCompatActivity) screen).getSupportActionBar().getTitle());
    }

    @Test
    public void refreshExpandsTheFeedAgainAndTheListFollows() throws Exception {
        Podcast39794 screen = openList();
        // Items go out in the order 3, 1, 2. Row 0 is Third time and row 2 is Second wind, showing
        // the list keeps feed order rather than sorting by pubDate.
        serveFeed(item(3, "Third time", "Wed, 03") + item(1, "First light", "Mon, 01") + item(2, "Second wind", "Tue, 02"));

        option(screen, R.id.refresh);
        driver.await(() -> list(screen).getAdapter().getItemCount() == 3);
        assertEquals("Third time", text(row(screen, 0), R.id.row_title));
        assertEquals("Second wind", text(row(screen, 2), R.id.row_title));
    }

    @Test
    public void rowMenuPlaysTheEpisodeAndTheRowFollows() throws Exception {
        Podcast39794 screen = openList();

        play(screen, 1);
        assertEquals(URL + "2.wav", driver.audio.getCurrentItem().uri);
        // currentTrackIndex is zero-based, so it matches the row played, 1.
        assertEquals(1, driver.audio.currentTrackIndex);
        // An idle before reading the row lets the status change reach the list.
        driver.idle();
        assertEquals("Playing", text(row(screen, 1), R.id.row_status));
    }

    @Test
    public void rowMenuPausesRewindsAndStops() throws Exception {
        Podcast39794 screen = openList();
        play(screen, 0);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        contextMenu(screen, row(screen, 0), 16); // Pause
        driver.await(() -> driver.audio.isPaused());
        assertEquals("Paused", text(row(screen, 0), R.id.row_status));
        // 1500 ms of looper time before the pause lets the position pass 1000.
        assertTrue(driver.audio.getPosition() >= 1000);

        contextMenu(screen, row(screen, 0), 18); // Rewind
        driver.idle();
        assertEquals(0, driver.audio.getPosition());

        contextMenu(screen, row(screen, 0), 17); // Stop
        driver.await(() -> driver.audio.isStopped());
    }

    @Test
    public void repeatMenuSetsTheServicesMode() throws Exception {
        Podcast39794 screen = openList();
        play(screen, 0);

        option(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audio.getPlaylist().repeatMode);
        option(screen, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.audio.getPlaylist().repeatMode);
        // The repeat button steps on from the mode set: off, one, all, off.
        screen.findViewById(R.id.indicator_repeat).performClick();
        // From ONE_TRACK, one click moves to ALL_TRACKS.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audio.getPlaylist().repeatMode);
    }

    @Test
    public void tapOpensTheEpisodeScreenOnThatEpisode() throws Exception {
        Podcast39794 screen = openList();

        row(screen, 1).performClick();
        Intent intent = started(screen);
        assertEquals(Podcast39794_Episode.class.getName(), intent.getComponent().getClassName());
        Podcast39794_Episode episode = driver.open(Podcast39794_Episode.class, intent);

        View view = episode.getWindow().getDecorView();
        assertEquals("Second wind", text(view, R.id.title_text));
        // Track text is one-based over the two expanded items.
        assertEquals("2 of 2", text(view, R.id.track_text));
        assertEquals("Episode 2 of the feed", text(view, R.id.description_text));
    }

    @Test
    public void goToCurrentTrackShowsThePlayingEpisode() throws Exception {
        Podcast39794 screen = openList();
        play(screen, 1);

        option(screen, R.id.goto_current_track);
        Intent intent = started(screen);
        // TRACK_INDEX is the zero-based playing row, 1.
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));

        Podcast39794_Episode episode = driver.open(Podcast39794_Episode.class,
                new Intent(driver.app, Podcast39794_Episode.class).putExtra("TRACK_INDEX", 0));
        View view = episode.getWindow().getDecorView();
        assertEquals("First light", text(view, R.id.title_text));
        // The option re-points this screen from row 0 to the playing row, read again from the same
        // decor view.
        option(episode, R.id.goto_current_track);
        assertEquals("Second wind", text(view, R.id.title_text));
        assertEquals("2 of 2", text(view, R.id.track_text));
    }

    @Test
    public void shareSendsTheEpisodesText() throws Exception {
        Podcast39794 screen = openList();

        contextMenu(screen, row(screen, 0), 4); // Share
        Intent share = started(screen);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The text is the title, the item's pubDate formatted in parentheses, then the enclosure
        // address.
        assertEquals("Listening to First light (Jan 1, 2024) " + URL + "1.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void inDownloadModePlayDownloadsTheEpisodeThenPlaysItAndDeleteRemovesIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PreferenceManager.getDefaultSharedPreferences(driver.app).edit()
                .putString("DEFAULT_PLAY_MODE", PlaybackMode.DOWNLOAD.name()).commit();
        Podcast39794 screen = openList();
        String uri = URL + "2.wav";

        row(screen, 1).performClick();
        Podcast39794_Episode episode = driver.open(Podcast39794_Episode.class, started(screen));
        // playHeldDownload comes before the release countdown, and playback is awaited only after
        // both.
        driver.playHeldDownload(episode, "/feeds/podcast39794/episode2.wav", uri);
        driver.release.countDown();
        driver.await(() -> driver.audio.isPlaying());
        assertEquals(uri, driver.audio.getCurrentItem().uri);
        assertTrue(driver.audio.isPlayingLocal());
        // The cached copy holds all 8192 served bytes, while the current item keeps its http uri.
        File file = new File(driver.cache.getFilePath(uri));
        assertEquals(8192, file.length());

        // Back on the list: stop, then delete the downloaded file.
        driver.back();
        contextMenu(screen, row(screen, 1), 17); // Stop
        driver.await(() -> driver.audio.isStopped());
        contextMenu(screen, row(screen, 1), 19); // Delete
        // The file goes on a worker thread; the screen's toast follows the cache's DELETED broadcast.
        driver.await("Downloaded file deleted", ShadowToast::getTextOfLatestToast);
        assertFalse(file.exists());
        // The delete entry is no longer offered once the file is gone.
        assertNull(contextMenuEntry(screen, row(screen, 1), 19));
    }

    @Test
    public void preferencesOpensTheSettingsScreen() throws Exception {
        Podcast39794 screen = openList();

        option(screen, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), started(screen).getComponent().getClassName());
    }

    @Test
    public void trackInfoOnAnExpandedEpisodeShowsItsDialog() throws Exception {
        Podcast39794 screen = openList();

        // The handler's group 6 (track info) for the second row; the menu itself never offers it.
        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(6, 1, 0, "Track info"));
        // Waits for the support AlertDialog to be showing before reading its views.
        driver.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Second wind", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Episode 2 of the feed", text(info.getWindow().getDecorView(), R.id.description_text));
    }
}
