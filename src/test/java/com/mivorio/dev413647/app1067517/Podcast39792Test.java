/*
 * Drives the Podcast39792 list screen and its Episode screen under Robolectric through
 * ScreenDriver, which serves the RSS feed and one episode file from a local HTTP address and
 * exposes the audio service, cache and started intents. setUp serves a two-item feed, launches the
 * list and blocks until the adapter holds three rows: the two feed episodes plus the bundled file.
 * Each test starts from that state. Tests act through row context menus, options items and clicks,
 * then check row texts, the audio service's state and the intents the screen fires. tearDown
 * closes the driver before clearing the manager's static playlist.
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

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Podcast39792 (a feed that its playlist manager expands, and a bundled file) and its Episode screen
 * as a user drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast39792Test {
    /**
     * Base address of the served episode files; the feed's enclosure URLs and the share assertion
     * are built from it, so it must match the paths passed to driver.serve.
     */
    private static final String EPISODES = "http://localhost:8470/feeds/podcast39792/";
    /**
     * Twenty thousand zero bytes, matching the length="20000" each feed enclosure declares; the
     * download test checks the cached file against this length.
     */
    private static final byte[] EPISODE = new byte[20_000];

    private ScreenDriver driver;
    private Podcast39792 screen;

    @Before
    public void setUp() throws Exception {
        driver = new ScreenDriver();
        // Served before launch so the feed is there when the list expands it; two items go out,
        // Note 2 then Note 1.
        serveFeed(2);
        // Only episode1.wav is served; the download test plays row 1, whose enclosure is this
        // file.
        driver.serve("/feeds/podcast39792/episode1.wav", "audio/wav", EPISODE);
        screen = driver.launch(Podcast39792.class);
        // Three rows means the feed's two episodes plus the bundled file; tests that index rows 0
        // to 2 depend on this wait.
        driver.await(() -> list(screen).getAdapter() != null && list(screen).getAdapter().getItemCount() == 3);
    }

    @After
    public void tearDown() throws Exception {
        driver.close();
        // The manager hands its playlist over in a static, as in one process: the next test starts as a new one.
        Podcast39792_PlaylistManager.setCurrentPlaylist(null);
    }

    /** The podcast's feed with its newest episodes first, published on 1, 2 and 3 December 2026. */
    private void serveFeed(int episodes) {
        // days[i - 1] picks the weekday for item i, so episodes must stay between 1 and 3; a
        // larger count runs past this array.
        String[] days = {"Tue", "Wed", "Thu"};
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>Field Notes</title><description>Notes</description>");
        // Counting down writes the newest item first: serveFeed(2) emits Note 2 with episode2.wav,
        // then Note 1 with episode1.wav.
        for (int i = episodes; i >= 1; i--) {
            feed.append("<item><title>Note ").append(i).append("</title><description>Note number ").append(i)
                    .append("</description><pubDate>").append(days[i - 1]).append(", 0").append(i).append(" Dec 2026 08:00:00 +0000</pubDate>")
                    .append("<enclosure url=\"").append(EPISODES).append("episode").append(i)
                    .append(".wav\" length=\"20000\" type=\"audio/wav\"/></item>");
        }
        feed.append("</channel></rss>");
        // Serving again under the same path gives later requests the new feed, which the refresh
        // test uses to publish a third item.
        driver.serve("/feeds/podcast39792.xml", "application/rss+xml", feed.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads row_title of the row at an adapter position; with the two-item feed, position 2 is the
     * bundled file.
     */
    private String title(int position) {
        return text(row(screen, position), R.id.row_title);
    }

    /**
     * Reads row_status, which stays empty for rows that are not the current track, as the play
     * test checks.
     */
    private String status(int position) {
        return text(row(screen, position), R.id.row_status);
    }

    @Test
    public void theListShowsTheFeedsEpisodesAndTheBundledFile() {
        assertEquals("Field Notes", ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        // driver.requested records the paths the local server was asked for, showing the list
        // really fetched the feed.
        assertTrue(driver.requested.contains("/feeds/podcast39792.xml"));
        assertEquals("Note 2", title(0));
        assertEquals("Note 1", title(1));
        assertEquals("Bundled episode", title(2));
    }

    @Test
    public void refreshExpandsTheFeedAgainAndTheListFollows() throws Exception {
        // Three items now, so the list should grow from three rows to four, with Note 3 on top and
        // the bundled file moved to position 3.
        serveFeed(3);
        option(screen, R.id.refresh);
        // The list follows the expansion, and the manager then saves it.
        driver.await(() -> list(screen).getAdapter().getItemCount() == 4
                && Podcast39792_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);

        assertEquals("Note 3", title(0));
        assertEquals("Bundled episode", title(3));
    }

    @Test
    public void playFromTheRowsMenuPlaysTheBundledFileAndTheRowFollows() throws Exception {
        // After this row menu entry the audio service reports playing the bundled file at row 2,
        // and only that row shows a status.
        contextMenu(screen, row(screen, 2), 15);
        driver.idle();

        assertTrue(driver.audio.isPlaying());
        assertEquals("Bundled episode", driver.audio.getNowPlayingText());
        assertEquals(CacheItem.CacheState.PLAYING.getDisplayText(screen), status(2));
        assertEquals("", status(0));
    }

    @Test
    public void pauseRewindAndStopTheCurrentEpisode() throws Exception {
        contextMenu(screen, row(screen, 2), 15);
        driver.idle();
        // Advancing the main looper by 1000 ms lets the playback position reach at least 1000
        // before the pause, as asserted below.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);

        contextMenu(screen, row(screen, 2), 16);
        driver.idle();
        assertTrue(driver.audio.isPaused());
        assertEquals(CacheItem.CacheState.PAUSED.getDisplayText(screen), status(2));
        assertTrue(driver.audio.getPosition() >= 1000);

        // This entry brings the position back to 0 while paused.
        contextMenu(screen, row(screen, 2), 18);
        driver.idle();
        assertEquals(0, driver.audio.getPosition());

        option(screen, R.id.stop);
        driver.idle();
        assertEquals(AudioService.PlaybackState.Stopped, driver.audio.getPlaybackState());
    }

    @Test
    public void repeatAllGoesOnFromTheLastEpisodeToTheFirst() throws Exception {
        // Repeat-all is chosen before playing, so it already holds when playback reaches the end
        // of the last row.
        option(screen, R.id.repeat_mode_all);
        contextMenu(screen, row(screen, 2), 15);
        driver.idle();

        // 3100 ms of looper time takes playback past the end of row 2; under repeat-all it wraps
        // to track 0 and keeps playing instead of stopping.
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        assertTrue(driver.audio.isPlaying());
        assertEquals(0, driver.audio.currentTrackIndex);
        // The repeat button steps on from the mode set: off, one, all, off.
        screen.findViewById(R.id.indicator_repeat).performClick();
        // Starting from all, one click lands on OFF, which the service's playlist now reports.
        assertEquals(Playlist.RepeatMode.OFF, driver.audio.getPlaylist().repeatMode);
    }

    @Test
    public void aTapOpensTheEpisodeScreenOnThatEpisode() throws Exception {
        // Row 1 is Note 1, so the Episode screen should show it as track 2 of 3, counted one-based
        // over the three rows.
        row(screen, 1).performClick();
        Intent intent = started(screen);
        assertEquals(Podcast39792_Episode.class.getName(), intent.getComponent().getClassName());

        // driver.open starts the Episode screen from the intent the list fired, so it reads the
        // extras the list put there.
        Podcast39792_Episode episode = driver.open(Podcast39792_Episode.class, intent);
        assertEquals("Note 1", text(episode, R.id.title_text));
        assertEquals(screen.getString(R.string.x_of_y, 2, 3), text(episode, R.id.track_text));
    }

    @Test
    public void goToCurrentTrackOpensThePlayingEpisode() throws Exception {
        contextMenu(screen, row(screen, 2), 15);
        driver.idle();

        option(screen, R.id.goto_current_track);
        Intent intent = started(screen);
        assertEquals(Podcast39792_Episode.class.getName(), intent.getComponent().getClassName());
        // TRACK_INDEX carries the zero-based row of the playing item, here the bundled file at row
        // 2.
        assertEquals(2, intent.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void shareSendsTheEpisodesTitleAndAddress() {
        // Row 0 holds the newest item, so the shared text must name Note 2 and episode2.wav.
        contextMenu(screen, row(screen, 0), 4);

        Intent intent = started(screen);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Note 2"));
        assertTrue(text, text.contains(EPISODES + "episode2.wav"));
    }

    @Test
    public void inDownloadModePlayDownloadsTheEpisodeThenPlaysItAndDeleteRemovesIt() throws Exception {
        // The device's part: external storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The play mode is written after the list launched, so the test relies on it being read
        // when playback is asked for on the Episode screen.
        PreferenceManager.getDefaultSharedPreferences(screen).edit()
                .putString("DEFAULT_PLAY_MODE", PlaybackMode.DOWNLOAD.name()).commit();
        // The row's AudioItem is taken first; its uri keys every cache lookup below.
        AudioItem item = episode(screen, 1);
        row(screen, 1).performClick();
        Podcast39792_Episode episode = driver.open(Podcast39792_Episode.class, started(screen));

        // playHeldDownload is called before release is counted down, and the test waits for
        // playback only after both.
        driver.playHeldDownload(episode, "/feeds/podcast39792/episode1.wav", item.uri);
        driver.release.countDown();
        driver.await(() -> driver.audio.isPlaying());

        // The cached file must hold all 20,000 served bytes, and the last source handed to the
        // player must be that file's path rather than the remote address.
        File file = new File(driver.cache.getFilePath(item.uri));
        assertEquals(EPISODE.length, file.length());
        assertEquals(DataSource.toDataSource(file.getPath()), driver.played.get(driver.played.size() - 1));
        assertTrue(driver.audio.isPlayingLocal());

        // Back on the list, the downloaded copy plays again.
        driver.back();
        // A second play from the list must again use the cached copy, as the last played source
        // shows.
        contextMenu(screen, row(screen, 1), 17);
        driver.idle();
        contextMenu(screen, row(screen, 1), 15);
        driver.idle();
        assertTrue(driver.audio.isPlayingLocal());
        assertEquals(DataSource.toDataSource(file.getPath()), driver.played.get(driver.played.size() - 1));

        contextMenu(screen, row(screen, 1), 17);
        contextMenu(screen, row(screen, 1), 19);
        // The file goes on a worker thread; the screen's toast follows the cache's DELETED broadcast.
        driver.await(screen.getString(R.string.downloaded_file_deleted), ShadowToast::getTextOfLatestToast);
        // Once the toast is seen, the file is gone, the cache item is no longer marked downloaded,
        // and the row menu drops the delete entry.
        assertFalse(file.exists());
        assertFalse(driver.cache.getCacheItem(item.uri).downloaded);
        assertNull(contextMenuEntry(screen, row(screen, 1), 19));
    }

    @Test
    public void preferencesOpensTheSettingsScreen() {
        option(screen, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), started(screen).getComponent().getClassName());
    }

    @Test
    public void trackInfoOnTheBundledFileShowsItsInfo() throws Exception {
        // Group 6 is reached only through the context handler: the menu never adds it.
        MenuItem trackInfo = new ContextMenuBuilder(screen).add(6, 2, 0, "");
        // The item id, 2, selects the row, so the dialog describes the bundled file.
        screen.onContextItemSelected(trackInfo);

        // The description_text view is awaited as well as the dialog, since both assertions read
        // views from its decor.
        driver.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.description_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Bundled episode", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("An episode bundled with the app.", text(dialog.getWindow().getDecorView(), R.id.description_text));
    }
}
