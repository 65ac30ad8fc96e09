/*
 * Drives Podcast39791's list and its Episode screen through a ScreenDriver, checking playback,
 * repeat modes, sharing, downloads and the live stream's info dialog. setUp serves the first
 * episode's bytes and a one-line HTML status page on the driver's local server, then launches the
 * list, so every test starts on a ready screen. Tests act through context-menu group ids, options
 * items and clicks, then call driver.idle or driver.await before reading the audio service, the
 * cache, or a row's status through the status helper. tearDown closes the driver after each test.
 */
package com.mivorio.dev413647.app1067517;

import static com.mivorio.dev413647.app1067517.ScreenDriver.P;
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
import java.util.concurrent.TimeUnit;

/**
 * Podcast39791 (two remote episodes and a live stream) and its Episode screen as a user drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast39791Test {
    /**
     * 20,000 zero bytes served as the first episode; the download test compares the saved file's
     * length with this.
     */
    private static final byte[] EPISODE = new byte[20_000];

    private ScreenDriver driver;
    private Podcast39791 screen;

    @Before
    public void setUp() throws Exception {
        driver = new ScreenDriver();
        driver.serve("/files/podcast39791_1.wav", "audio/wav", EPISODE);
        // The status page's fields come back in the info dialog: 3 and 4 in the listeners text,
        // 128 in the bitrate, Evening news at the end of the title.
        driver.serve("/7.html", "text/html", "<html><body>3,1,9,50,4,128,Evening news</body></html>".getBytes());
        screen = driver.launch(Podcast39791.class);
    }

    @After
    public void tearDown() throws Exception {
        driver.close();
    }

    /**
     * Reads the status text of the row at that position on the current list.
     */
    private String status(int position) {
        return text(row(screen, position), R.id.row_status);
    }

    @Test
    public void theListShowsThePodcastsEpisodes() {
        assertEquals("Open Line", ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        // Three rows, and no row has a status before anything plays.
        assertEquals(3, list(screen).getAdapter().getItemCount());
        assertEquals("Episode 1", text(row(screen, 0), R.id.row_title));
        assertEquals("Episode 2", text(row(screen, 1), R.id.row_title));
        assertEquals("Live", text(row(screen, 2), R.id.row_title));
        assertEquals("", status(0));
    }

    @Test
    public void streamFromTheRowsMenuPlaysTheEpisodeAndTheRowFollows() throws Exception {
        // After group 14 on row 1, the player's last data source is the remote address itself, not
        // a local file.
        contextMenu(screen, row(screen, 1), 14);
        driver.idle();

        assertTrue(driver.audio.isPlaying());
        assertEquals(DataSource.toDataSource("http://localhost:8470/files/podcast39791_2.wav"),
                driver.played.get(driver.played.size() - 1));
        assertEquals("Episode 2", driver.audio.getNowPlayingText());
        // Only row 1 shows the PLAYING text; row 0 stays blank.
        assertEquals(CacheItem.CacheState.PLAYING.getDisplayText(screen), status(1));
        assertEquals("", status(0));
    }

    @Test
    public void pauseRewindAndStopTheCurrentEpisode() throws Exception {
        contextMenu(screen, row(screen, 0), 14);
        driver.idle();
        // One second of looper time so the position reaches at least 1000 ms before the pause.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);

        contextMenu(screen, row(screen, 0), 16);
        driver.idle();
        assertTrue(driver.audio.isPaused());
        assertEquals(CacheItem.CacheState.PAUSED.getDisplayText(screen), status(0));
        assertTrue(driver.audio.getPosition() >= 1000);

        contextMenu(screen, row(screen, 0), 18);
        driver.idle();
        assertEquals(0, driver.audio.getPosition());
        // The cache's stored progress for that episode is reset to 0 as well, not just the
        // player's position.
        assertEquals(0, driver.cache.getProgress(episode(screen, 0).uri));

        option(screen, R.id.stop);
        driver.idle();
        assertEquals(AudioService.PlaybackState.Stopped, driver.audio.getPlaybackState());
        // After Stop, the state is Stopped and the row's status is cleared.
        assertEquals("", status(0));
    }

    @Test
    public void repeatOneReplaysTheEpisodeWhenItEnds() throws Exception {
        option(screen, R.id.repeat_mode_single);
        contextMenu(screen, row(screen, 0), 14);
        driver.idle();

        // After 3100 ms of looper time the service is still playing and still on track 0, not
        // stopped or moved to track 1.
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        assertTrue(driver.audio.isPlaying());
        assertEquals(0, driver.audio.currentTrackIndex);

        option(screen, R.id.repeat_mode_off);
        // With repeat off, the same 3100 ms leaves the service no longer playing.
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        assertFalse(driver.audio.isPlaying());
        // The repeat button steps on from the mode set: off, one, all, off.
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        // Traced from OFF: the first click gives ONE_TRACK, the second ALL_TRACKS.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audio.getPlaylist().repeatMode);
    }

    @Test
    public void aTapOpensTheEpisodeScreenOnThatEpisode() throws Exception {
        row(screen, 1).performClick();
        Intent intent = started(screen);
        assertEquals(Podcast39791_Episode.class.getName(), intent.getComponent().getClassName());

        Podcast39791_Episode episode = driver.open(Podcast39791_Episode.class, intent);
        assertEquals("Episode 2", text(episode, R.id.title_text));
        // The track line is x_of_y with 1-based 2 for row 1 and 3 rows in all.
        assertEquals(screen.getString(R.string.x_of_y, 2, 3), text(episode, R.id.track_text));
    }

    @Test
    public void goToCurrentTrackOpensThePlayingEpisode() throws Exception {
        contextMenu(screen, row(screen, 1), 14);
        driver.idle();

        option(screen, R.id.goto_current_track);
        Intent intent = started(screen);
        assertEquals(Podcast39791_Episode.class.getName(), intent.getComponent().getClassName());
        // The extra is the zero-based index of the row that was played.
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void shareSendsTheEpisodesTitleAndAddress() throws Exception {
        // Group 4 on row 0 starts a send intent whose text holds the title and the remote address.
        contextMenu(screen, row(screen, 0), 4);

        Intent intent = started(screen);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Episode 1"));
        assertTrue(text, text.contains("http://localhost:8470/files/podcast39791_1.wav"));
    }

    @Test
    public void inDownloadModePlayDownloadsTheEpisodeThenPlaysItAndDeleteRemovesIt() throws Exception {
        // The device's part: external storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The play mode is stored under DEFAULT_PLAY_MODE as the enum's name.
        PreferenceManager.getDefaultSharedPreferences(screen).edit()
                .putString("DEFAULT_PLAY_MODE", PlaybackMode.DOWNLOAD.name()).commit();
        AudioItem item = episode(screen, 0);
        row(screen, 0).performClick();
        // The Episode screen is built from the intent that the row tap started.
        Podcast39791_Episode episode = driver.open(Podcast39791_Episode.class, started(screen));

        // The held download is released at once, so the test waits only for playback.
        driver.playHeldDownload(episode, "/files/podcast39791_1.wav", item.uri);
        driver.release.countDown();
        driver.await(() -> driver.audio.isPlaying());

        File file = new File(driver.cache.getFilePath(item.uri));
        assertEquals(EPISODE.length, file.length());
        assertEquals(DataSource.toDataSource(file.getPath()), driver.played.get(driver.played.size() - 1));
        // Length, last data source and isPlayingLocal together show the saved copy, not the
        // stream, is playing.
        assertTrue(driver.audio.isPlayingLocal());

        // Back on the list, the downloaded copy plays again.
        driver.back();
        // After groups 17 and 15 on row 0, the service again plays the same local path.
        contextMenu(screen, row(screen, 0), 17);
        driver.idle();
        contextMenu(screen, row(screen, 0), 15);
        driver.idle();
        assertTrue(driver.audio.isPlayingLocal());
        assertEquals(DataSource.toDataSource(file.getPath()), driver.played.get(driver.played.size() - 1));

        // Group 17 comes before 19 here, as it does before the replay above.
        contextMenu(screen, row(screen, 0), 17);
        contextMenu(screen, row(screen, 0), 19);
        // The file goes on a worker thread; the screen's toast follows the cache's DELETED broadcast.
        driver.await(screen.getString(R.string.downloaded_file_deleted), ShadowToast::getTextOfLatestToast);
        assertFalse(file.exists());
        // The cache entry remains after deletion, with downloaded false.
        assertFalse(driver.cache.getCacheItem(item.uri).downloaded);
        // With the file gone, row 0's menu no longer offers group 19.
        assertNull(contextMenuEntry(screen, row(screen, 0), 19));
    }

    @Test
    public void preferencesOpensTheSettingsScreen() {
        option(screen, R.id.preferences);
        // The started component is the shared settings activity.
        assertEquals(PodcastPreferences.class.getName(), started(screen).getComponent().getClassName());
    }

    @Test
    public void trackInfoOnTheLiveStreamShowsTheServersStatusLine() throws Exception {
        // Group 6 is reached only through the context handler: the menu never adds it.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Group 6 with item id 2; the dialog's title starting with Live shows the id picks the
        // third row.
        MenuItem trackInfo = menu.add(6, 2, 0, "");
        screen.onContextItemSelected(trackInfo);

        // Waits until a dialog exists and holds the status view.
        driver.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title joins the row's name with the text at the end of the served status line.
        String title = text(dialog.getWindow().getDecorView(), R.id.title_text);
        assertTrue(title, title.startsWith("Live") && title.endsWith("Evening news"));
        String status = text(dialog.getWindow().getDecorView(), R.id.shoutcast_text);
        assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 3, 4)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 128)));
        // The status begins with the online text and includes the listener and bitrate texts built
        // from the served numbers.
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
    }
}
