/*
 * Tests the podcast list screen and its Episode screen end to end, through ScreenDriver's
 * long-presses, menu picks and taps. Each test starts with a two-episode feed and a 4000-byte
 * remote file served in-process. Every localhost:8470 address reaches that server through the
 * driver's proxy. Most checks wait with driver.await, because downloads, service workers and
 * broadcasts reach the screen only after the main looper and the started services have been run.
 * tearDown closes the driver before clearing the static registries, so no screen or service still
 * running can write them again.
 */
package com.mivorio.dev413647.app1067517;

import static com.mivorio.dev413647.app1067517.ScreenDriver.contextMenu;
import static com.mivorio.dev413647.app1067517.ScreenDriver.contextMenuEntry;
import static com.mivorio.dev413647.app1067517.ScreenDriver.list;
import static com.mivorio.dev413647.app1067517.ScreenDriver.option;
import static com.mivorio.dev413647.app1067517.ScreenDriver.row;
import static com.mivorio.dev413647.app1067517.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Podcast39795 and its Episode screen driven as a user drives them (ScreenDriver): the screens are
 * started from the manifest's intents, and the podcast's server (http://localhost:8470 in its arrays)
 * serves its feed and its remote file.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast39795Test {
    /**
     * Enclosure addresses are built from this prefix. The requests go through the proxy, but the
     * paths under it are never served, so streaming relies only on the driver's media info, 3000
     * ms for each source.
     */
    private static final String FEED_EPISODE = "http://localhost:8470/feeds/podcast39795/";
    /**
     * The one remote file that is served, at /files/podcast39795_2.wav. Its address is what Share
     * sends and what the download cache keys its file by.
     */
    private static final String REMOTE = "http://localhost:8470/files/podcast39795_2.wav";

    private ScreenDriver driver;
    private AudioService audioService;

    @Before
    public void setUp() throws Exception {
        driver = new ScreenDriver();
        audioService = driver.audio;
        // With two feed episodes plus the remote file, the list opens with 3 rows, which is why
        // most tests call openList(3).
        serveFeed(2);
        // 4000 zero bytes, so a held download sends 2000 bytes before it waits for release.
        driver.serve("/files/podcast39795_2.wav", "audio/wav", new byte[4000]);
    }

    @After
    public void tearDown() throws Exception {
        // Closing first pops every screen and destroys the services, so nothing is left running to
        // write the registries after they are reset.
        driver.close();
        // The registries below are static, as in a process: the next test starts as a new process would.
        Podcast39795_PlaylistManager.setLoadedPlaylist(null);
        AudioCacheService.putCacheMap("Podcast39795_cache.dat", null);
    }

    /** The podcast's feed with its first `episodes` episodes, the newest first. */
    private void serveFeed(int episodes) {
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>Podcast 39795 feed</title><description>The feed</description>");
        // Counting down puts the newest first. For serveFeed(2) the items are "Friday edition 2"
        // with pubDate "Fri, 02 Dec 2026", then "Friday edition 1" with "Fri, 01 Dec 2026".
        for (int i = episodes; i >= 1; i--) {
            feed.append("<item><title>Friday edition ").append(i).append("</title><description>Edition ").append(i)
                    .append("</description><pubDate>Fri, 0").append(i).append(" Dec 2026 12:00:00 +0000</pubDate>")
                    .append("<enclosure url=\"").append(FEED_EPISODE).append("episode").append(i)
                    .append(".wav\" length=\"44\" type=\"audio/wav\"/></item>");
        }
        feed.append("</channel></rss>");
        driver.serve("/feeds/podcast39795.xml", "application/rss+xml", feed.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Opens the list as the launcher does and waits for its rows. */
    private Podcast39795 openList(int rows) throws Exception {
        Podcast39795 list = driver.launch(Podcast39795.class);
        // The row count is checked, not only that an adapter exists, because the adapter can be
        // set before the feed has been parsed into it.
        driver.await(() -> list(list).getAdapter() != null && list(list).getAdapter().getItemCount() == rows);
        return list;
    }

    @Test
    public void theListShowsTheFeedsEpisodesAndTheRemoteFile() throws Exception {
        Podcast39795 list = openList(3);

        assertTrue(driver.requested.contains("/feeds/podcast39795.xml"));
        assertEquals("Friday edition 2", text(row(list, 0), R.id.row_title));
        assertEquals("Friday edition 1", text(row(list, 1), R.id.row_title));
        // Row 2 is the remote file, listed after both feed episodes and under its own title rather
        // than a feed title.
        assertEquals("Podcast 39795 episode 2", text(row(list, 2), R.id.row_title));
        assertFalse(text(row(list, 0), R.id.row_date).isEmpty());
        assertEquals("Podcast 39795", String.valueOf(list.getSupportActionBar().getTitle()));
    }

    @Test
    public void aDateInNoKnownFormIsShownAsGiven() throws Exception {
        driver.serve("/feeds/podcast39795.xml", "application/rss+xml", ("<rss version=\"2.0\"><channel><item><title>Odd</title>"
                + "<pubDate>05.03.2024 08:00</pubDate><enclosure url=\"" + FEED_EPISODE + "episode1.wav\" type=\"audio/wav\"/>"
                + "</item></channel></rss>").getBytes(StandardCharsets.UTF_8));

        // The feed has one item, so the list has 2 rows: the item and the remote file.
        Podcast39795 list = openList(2);
        assertEquals("05.03.2024 08:00", text(row(list, 0), R.id.row_date));
        // Its share text leaves out the date, as the Episode screen's does.
        contextMenu(list, row(list, 0), 4); // Share
        assertEquals("Listening to Odd " + FEED_EPISODE + "episode1.wav",
                shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheFeedAgainAndTheListFollows() throws Exception {
        Podcast39795 list = openList(3);
        // The new feed is served only after the list has loaded, so its 4 rows can come only from
        // the refresh.
        serveFeed(3);

        shadowOf(list).clickMenuItem(R.id.refresh);
        // Three feed episodes plus the remote file give 4 rows.
        driver.await(() -> list(list).getAdapter().getItemCount() == 4);

        assertEquals("Friday edition 3", text(row(list, 0), R.id.row_title));
        // The manager saves the expanded playlist after the list has it.
        driver.await(PlaylistStatus.SAVED, () -> Podcast39795_PlaylistManager.readStatus(list));
    }

    @Test
    public void streamFromARowsContextMenuPlaysItAndTheRowFollows() throws Exception {
        Podcast39795 list = openList(3);

        contextMenu(list, row(list, 1), 14); // Stream
        driver.await(audioService::isPlaying);

        assertEquals(FEED_EPISODE + "episode1.wav", audioService.getCurrentItem().uri);
        // The last data source handed to the media player must be the streamed address itself,
        // which shows nothing was downloaded first.
        assertEquals(DataSource.toDataSource(FEED_EPISODE + "episode1.wav"), driver.played.get(driver.played.size() - 1));
        driver.await(list.getString(R.string.cache_state_playing), () -> text(row(list, 1), R.id.row_status));
        // Only the playing row shows a status; the others stay empty.
        assertEquals("", text(row(list, 0), R.id.row_status));
    }

    @Test
    public void pauseRewindAndStopActOnThePlayingRow() throws Exception {
        Podcast39795 list = openList(3);
        contextMenu(list, row(list, 2), 14); // Stream
        driver.await(audioService::isPlaying);
        // This advances the player's clock by one second of its 3000 ms track, so the position
        // checked after Pause is at least 1000.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);

        contextMenu(list, row(list, 2), 16); // Pause
        driver.await(audioService::isPaused);
        driver.await(list.getString(R.string.cache_state_paused), () -> text(row(list, 2), R.id.row_status));
        // This shows Pause kept the position; Rewind below must then bring it back to 0.
        assertTrue(audioService.getPosition() >= 1000);

        contextMenu(list, row(list, 2), 18); // Rewind
        driver.await(() -> audioService.getPosition() == 0);

        contextMenu(list, row(list, 2), 17); // Stop
        driver.await(() -> audioService.getPlaybackState() == AudioService.PlaybackState.Stopped);
        assertEquals("", text(row(list, 2), R.id.row_status));
    }

    @Test
    public void theRepeatMenuSetsTheModeOfTheServicesPlaylist() throws Exception {
        Podcast39795 list = openList(3);

        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getPlaylist().repeatMode);
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getPlaylist().repeatMode);
        shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audioService.getPlaylist().repeatMode);
        // The repeat button steps on from the mode set: off, one, all, off.
        list.findViewById(R.id.indicator_repeat).performClick();
        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getPlaylist().repeatMode);
    }

    /** Taps a row and opens the screen that the tap started. */
    private Podcast39795_Episode tap(Podcast39795 list, int position) throws Exception {
        row(list, position).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        // The started intent is checked before it is opened, so a tap that started some other
        // screen fails here rather than in the driver.
        assertEquals(Podcast39795_Episode.class.getName(), started.getComponent().getClassName());
        // Opening pushes the Episode screen onto the driver's back stack and stops the list under
        // it.
        return driver.open(Podcast39795_Episode.class, started);
    }

    @Test
    public void aTapOpensTheEpisodeScreenOnThatEpisode() throws Exception {
        Podcast39795 list = openList(3);

        Podcast39795_Episode episode = tap(list, 2);

        assertEquals("Podcast 39795 episode 2", text(episode, R.id.title_text));
        // Position 2 is shown counted from one, as the third of three.
        assertEquals("3 of 3", text(episode, R.id.track_text));
        assertEquals("The second episode, a remote file that can be downloaded.",
                text(episode, R.id.description_text));
    }

    @Test
    public void goToCurrentTrackOpensTheEpisodeBeingPlayed() throws Exception {
        Podcast39795 list = openList(3);
        contextMenu(list, row(list, 1), 14); // Stream
        driver.await(audioService::isPlaying);
        // Back from an Episode screen the list loads its playlist again; the playing row stays current.
        tap(list, 1);
        // Back restarts and resumes the list. The two entries checked next show the playing row is
        // still current after the list reloads its playlist.
        driver.back();
        assertNotNull(contextMenuEntry(list, row(list, 1), 16)); // Pause
        assertNotNull(contextMenuEntry(list, row(list, 1), 17)); // Stop

        option(list, R.id.goto_current_track);

        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast39795_Episode.class.getName(), started.getComponent().getClassName());
        // The index is the row that was streamed, 1, not the row last tapped.
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void shareSendsTheEpisodesTitleAndAddress() throws Exception {
        Podcast39795 list = openList(3);

        contextMenu(list, row(list, 2), 4); // Share

        Intent sent = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The text is "Listening to", the title, a space and the file's address.
        assertEquals("Listening to Podcast 39795 episode 2 " + REMOTE, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void inTheDownloadModePlayDownloadsTheEpisodeThenPlaysItAndDeleteRemovesIt() throws Exception {
        // commit() writes the preference synchronously, so the list reads the download mode when
        // it opens.
        PreferenceManager.getDefaultSharedPreferences(driver.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        // External storage is mounted so that the cache can write the downloaded file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Podcast39795 list = openList(3);
        Podcast39795_Episode episode = tap(list, 2);

        // The file stays half-sent until release is counted down, so the DOWNLOADING state and its
        // menu entries can be checked while it arrives.
        driver.playHeldDownload(episode, "/files/podcast39795_2.wav", REMOTE);
        // This lets the server send the remaining 2000 bytes, so the download can finish and
        // playback begin.
        driver.release.countDown();
        driver.await(() -> audioService.isPlaying());

        assertTrue(driver.requested.contains("/files/podcast39795_2.wav"));
        assertTrue(audioService.isPlayingLocal());
        File file = new File(driver.cache.getFilePath(REMOTE));
        assertTrue(file.isFile());
        // Playback comes from the local file's path, not from the remote address.
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), driver.played.get(driver.played.size() - 1));

        // Back on the list, stopped while the Episode screen showed: it checks its downloads
        // against the disk (its cache check has run once back returns), and plays the downloaded file again.
        shadowOf(episode).clickMenuItem(R.id.stop);
        driver.await(audioService::isStopped);
        driver.back();
        // Play, rather than Stream, on the list must pick up the file already on disk. The
        // assertion that follows checks the last source played is that path.
        contextMenu(list, row(list, 2), 15); // Play
        driver.await(audioService::isPlaying);
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), driver.played.get(driver.played.size() - 1));

        // The Episode screen again, its Delete.
        episode = tap(list, 2);
        shadowOf(episode).clickMenuItem(R.id.delete);
        // The file goes on a worker thread; the toast follows the cache's DELETED broadcast.
        driver.await(episode.getString(R.string.downloaded_file_deleted), ShadowToast::getTextOfLatestToast);
        assertFalse(file.exists());
        // Entry 19 is Delete, which the menu no longer offers once the file is gone.
        assertNull(contextMenuEntry(episode, episode.findViewById(R.id.play), 19));
    }

    @Test
    public void preferencesOpensTheSettingsScreen() throws Exception {
        Podcast39795 list = openList(3);

        shadowOf(list).clickMenuItem(R.id.preferences);

        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trackInfoOnTheRemoteFileShowsItsTags() throws Exception {
        // The device's part: the tags that a real retriever would decode from the file.
        DataSource remote = DataSource.toDataSource(REMOTE, new HashMap<String, String>());
        // The tags are registered under a data source for the remote address with no headers.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "Second edition");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Friday crew");
        Podcast39795 list = openList(3);

        // Group 6 of the row's context handler, the track-info entry, for the remote file.
        list.onContextItemSelected(new ContextMenuBuilder(list).add(6, 2, 0, "Track info"));
        // A progress dialog shows first, while the tags are fetched off the main thread. The
        // AlertDialog awaited next replaces it as the latest dialog.
        assertEquals(list.getString(R.string.getting_track_info), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        driver.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());

        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Second edition", text(info, R.id.title_text));
        assertEquals("The Friday crew", text(info, R.id.artist_text));
    }
}
