/*
 * Drives Podcast39793's list and Episode screens under Robolectric through ScreenDriver, which
 * serves a remote episode file and a live stream's status page from a local address. The three
 * rows are checked straight after launch, with no adapter wait as in feed-backed screens. Tests
 * choose row menu entries, options items or clicks, then check row texts, the audio service's
 * state, the intents the screen fires and the info dialog. The play helper waits for the service
 * to report playing, so later steps can read its current item and track index.
 */
package com.mivorio.dev413647.app1067517;

import static com.mivorio.dev413647.app1067517.ScreenDriver.contextMenu;
import static com.mivorio.dev413647.app1067517.ScreenDriver.contextMenuEntry;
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
 * Podcast39793's screens (a live stream, a remote file and a bundled file) as a user drives them; the
 * remote episode and the live stream's status page are served by the test (ScreenDriver).
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast39793Test {
    /**
     * Address of row 1's remote file; the download, share and cache lookups all use it as the
     * item's uri.
     */
    private static final String REMOTE = "http://localhost:8470/files/podcast39793_2.wav";

    private ScreenDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new ScreenDriver();
        // 8192 zero bytes; the download test checks that the cached file has exactly this length.
        driver.serve("/files/podcast39793_2.wav", "audio/x-wav", new byte[8192]);
        // Comma-separated status line behind the live stream's info dialog; the last test's
        // assertions map its fields to 3 listeners, 9 peak, 100 max, 7 unique, 128 kbps and then
        // the song title.
        driver.serve("/7.html", "text/html",
                "<html><body>3,1,9,100,7,128,Test Song</body></html>".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() throws Exception {
        driver.close();
    }

    private Podcast39793 openList() throws Exception {
        return driver.launch(Podcast39793.class);
    }

    private void play(Podcast39793 screen, int position) throws Exception {
        contextMenu(screen, row(screen, position), 15); // Play
        // Waits on the service rather than just idling, so callers can read the current item and
        // index right after.
        driver.await(() -> driver.audio.isPlaying());
    }

    @Test
    public void listShowsTheThreeEpisodes() throws Exception {
        Podcast39793 screen = openList();

        assertEquals(3, list(screen).getAdapter().getItemCount());
        assertEquals("Podcast 39793 live", text(row(screen, 0), R.id.row_title));
        assertEquals("Podcast 39793 episode 2", text(row(screen, 1), R.id.row_title));
        assertEquals("Podcast 39793 episode 3", text(row(screen, 2), R.id.row_title));
        assertEquals("Podcast 39793", ((android.support.v7.app.AppCompatActivity) screen).getSupportActionBar().getTitle());
    }

    @Test
    public void rowMenuPlaysTheBundledEpisodeAndTheRowFollows() throws Exception {
        Podcast39793 screen = openList();

        play(screen, 2);
        // The bundled item's uri is a bare file name, unlike row 1's http address.
        assertEquals("podcast39793_3.wav", driver.audio.getCurrentItem().uri);
        // currentTrackIndex is zero-based, so row 2 is the third track.
        assertEquals(2, driver.audio.currentTrackIndex);
        assertEquals("Playing", text(row(screen, 2), R.id.row_status));
        assertEquals("", text(row(screen, 1), R.id.row_status));
    }

    @Test
    public void rowMenuPausesRewindsAndStops() throws Exception {
        Podcast39793 screen = openList();
        play(screen, 2);

        // 1500 ms of looper time before pausing lets the position pass 1000, as checked after the
        // pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        contextMenu(screen, row(screen, 2), 16); // Pause
        driver.await(() -> driver.audio.isPaused());
        assertEquals("Paused", text(row(screen, 2), R.id.row_status));
        assertTrue(driver.audio.getPosition() >= 1000);

        contextMenu(screen, row(screen, 2), 18); // Rewind
        driver.idle();
        assertEquals(0, driver.audio.getPosition());

        contextMenu(screen, row(screen, 2), 17); // Stop
        driver.await(() -> driver.audio.isStopped());
        // After stopping, the row loses its status text, like rows that never played.
        assertEquals("", text(row(screen, 2), R.id.row_status));
    }

    @Test
    public void repeatMenuSetsTheServicesMode() throws Exception {
        Podcast39793 screen = openList();
        play(screen, 2);

        option(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audio.getPlaylist().repeatMode);
        option(screen, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.audio.getPlaylist().repeatMode);
        option(screen, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, driver.audio.getPlaylist().repeatMode);
        // The repeat button steps on from the mode set: off, one, all, off.
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audio.getPlaylist().repeatMode);
    }

    @Test
    public void tapOpensTheEpisodeScreenOnThatEpisode() throws Exception {
        Podcast39793 screen = openList();

        row(screen, 1).performClick();
        Intent intent = started(screen);
        assertEquals(Podcast39793_Episode.class.getName(), intent.getComponent().getClassName());
        Podcast39793_Episode episode = driver.open(Podcast39793_Episode.class, intent);

        assertEquals("Podcast 39793 episode 2", text(episode, R.id.title_text));
        // Track text is one-based, so row 1 shows as 2 of 3.
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("The second episode, a remote file that can be downloaded.", text(episode, R.id.description_text));
    }

    @Test
    public void goToCurrentTrackShowsThePlayingEpisode() throws Exception {
        Podcast39793 screen = openList();
        play(screen, 2);

        // From the list: the Episode screen on the playing episode.
        option(screen, R.id.goto_current_track);
        // The list passes the playing row, 2, as TRACK_INDEX.
        assertEquals(2, started(screen).getIntExtra("TRACK_INDEX", -1));

        // From the Episode screen showing another episode.
        Podcast39793_Episode episode = driver.open(Podcast39793_Episode.class,
                new Intent(driver.app, Podcast39793_Episode.class).putExtra("TRACK_INDEX", 0));
        assertEquals("Podcast 39793 live", text(episode, R.id.title_text));
        option(episode, R.id.goto_current_track);
        // The option re-points this same screen to the playing track, shown as 3 of 3.
        assertEquals("Podcast 39793 episode 3", text(episode, R.id.title_text));
        assertEquals("3 of 3", text(episode, R.id.track_text));
    }

    @Test
    public void shareSendsTheEpisodesText() throws Exception {
        Podcast39793 screen = openList();

        contextMenu(screen, row(screen, 1), 4); // Share
        Intent share = started(screen);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text is "Listening to ", the title, a space, then the remote address.
        assertEquals("Listening to Podcast 39793 episode 2 " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void inDownloadModePlayDownloadsTheRemoteEpisodeThenPlaysItAndDeleteRemovesIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage state and play mode are both set before the list launches.
        PreferenceManager.getDefaultSharedPreferences(driver.app).edit()
                .putString("DEFAULT_PLAY_MODE", PlaybackMode.DOWNLOAD.name()).commit();
        Podcast39793 screen = openList();

        row(screen, 1).performClick();
        Podcast39793_Episode episode = driver.open(Podcast39793_Episode.class, started(screen));
        // playHeldDownload comes before release is counted down; playback is awaited only after
        // both.
        driver.playHeldDownload(episode, "/files/podcast39793_2.wav", REMOTE);
        driver.release.countDown();
        driver.await(() -> driver.audio.isPlaying());
        assertEquals(REMOTE, driver.audio.getCurrentItem().uri);
        // The current item keeps its http uri while isPlayingLocal reports that the downloaded
        // copy is playing.
        assertTrue(driver.audio.isPlayingLocal());
        File file = new File(driver.cache.getFilePath(REMOTE));
        // All 8192 served bytes reached the cache file.
        assertEquals(8192, file.length());

        // Back on the list: stop, then delete the downloaded file.
        driver.back();
        contextMenu(screen, row(screen, 1), 17); // Stop
        // The stop is awaited before the delete is chosen.
        driver.await(() -> driver.audio.isStopped());
        contextMenu(screen, row(screen, 1), 19); // Delete
        // The file goes on a worker thread; the screen's toast follows the cache's DELETED broadcast.
        driver.await("Downloaded file deleted", ShadowToast::getTextOfLatestToast);
        assertFalse(file.exists());
        // The row status settles to Ready once the file is deleted, and the delete entry is no
        // longer offered.
        driver.await("Ready", () -> text(row(screen, 1), R.id.row_status));
        assertNull(contextMenuEntry(screen, row(screen, 1), 19));
    }

    @Test
    public void preferencesOpensTheSettingsScreen() throws Exception {
        Podcast39793 screen = openList();

        option(screen, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), started(screen).getComponent().getClassName());
    }

    @Test
    public void trackInfoOnTheLiveStreamShowsTheServersStatusLine() throws Exception {
        Podcast39793 screen = openList();

        // The handler's group 6 (track info) for the first row; the menu itself never offers it.
        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(6, 0, 0, "Track info"));
        driver.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The title is the row title, a blank line, then the song from the status line's last
        // field.
        assertEquals("Podcast 39793 live\n\nTest Song", text(info, R.id.title_text));
        assertEquals("Stream is on air\nListeners: 3 (7 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));
    }
}
