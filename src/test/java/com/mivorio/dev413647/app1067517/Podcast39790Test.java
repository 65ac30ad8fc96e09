/*
 * Drives the first podcast's list screen and its Episode screen through a ScreenDriver under
 * Robolectric, checking what the rows, menus, dialogs and the audio and cache services show after
 * each user action. setUp builds one driver per test and keeps its audio and cache services for
 * direct reads. Each test opens the list with openList, acts on rows, context menus, options items
 * or buttons, then calls driver.await or driver.idle before asserting on the state the action
 * changed. tearDown closes the driver, resets Robolectric's DataSource mappings and clears the
 * static current playlist, since some tests set a retriever transform or that playlist and both
 * would otherwise carry into the next test.
 */
package com.mivorio.dev413647.app1067517;

import static com.mivorio.dev413647.app1067517.ScreenDriver.contextMenu;
import static com.mivorio.dev413647.app1067517.ScreenDriver.contextMenuEntry;
import static com.mivorio.dev413647.app1067517.ScreenDriver.list;
import static com.mivorio.dev413647.app1067517.ScreenDriver.row;
import static com.mivorio.dev413647.app1067517.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/**
 * The first podcast's screens as a user drives them (ScreenDriver): the list, its row context menus and
 * options menu, and the Episode screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast39790Test {
    /**
     * Fresh per test; audio and cache are the driver's own services, so the assertions read the
     * same state the screens act on.
     */
    private ScreenDriver driver;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        driver = new ScreenDriver();
        audio = driver.audio;
        cache = driver.cache;
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including failed ones, so the driver's server and services do not
        // outlive the test.
        driver.close();
        // Undoes the file-descriptor transform and the retriever data that the track-info test
        // registers against DataSource keys.
        DataSource.reset();
        // Clears the playlist that the download test installs, so later screens build their own.
        Podcast39790_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Each call launches a new list activity; the track-info test relies on that to get a second,
     * freshly created screen.
     */
    private Podcast39790 openList() throws Exception {
        return driver.launch(Podcast39790.class);
    }

    @Test
    public void listShowsTheThreeEpisodes() throws Exception {
        Podcast39790 screen = openList();

        // Three rows; the first and last titles pin both ends of the adapter's order.
        RecyclerView list = list(screen);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Episode 1: Morning", text(row(screen, 0), R.id.row_title));
        assertEquals("Episode 3: Evening", text(row(screen, 2), R.id.row_title));
        assertEquals("Quiet Hours", ((android.support.v7.app.AppCompatActivity) screen).getSupportActionBar().getTitle());
    }

    @Test
    public void rowMenuPlaysPausesAndRewindsAndTheOptionsMenuStops() throws Exception {
        Podcast39790 screen = openList();

        contextMenu(screen, row(screen, 0), 15); // Play
        // The playing state is polled through await instead of read right after the menu call.
        driver.await(() -> audio.isPlaying());
        assertEquals("podcast39790_1.wav", audio.getCurrentItem().uri);
        // Only the playing row carries a status; the second row stays blank.
        assertEquals("Playing", text(row(screen, 0), R.id.row_status));
        assertEquals("", text(row(screen, 1), R.id.row_status));

        // Advances the main looper by 1500 ms of simulated time so playback moves on; the pause
        // below must then hold a position of at least 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        contextMenu(screen, row(screen, 0), 16); // Pause
        driver.await(() -> audio.isPaused());
        assertEquals("Paused", text(row(screen, 0), R.id.row_status));
        assertTrue(audio.getPosition() >= 1000);

        // Rewind is checked by waiting until the position reaches exactly 0.
        contextMenu(screen, row(screen, 0), 18); // Rewind
        driver.await(() -> audio.getPosition() == 0);

        // Stop comes from the options menu, not from a row's context menu.
        shadowOf(screen).clickMenuItem(R.id.stop);
        driver.await(() -> audio.isStopped());
    }

    @Test
    public void onTheEpisodeScreenRewindAndASeekWhilePausedSetWherePlayGoesOn() throws Exception {
        Podcast39790 screen = openList();
        row(screen, 1).performClick();
        // The row tap starts the Episode activity; driver.open creates it from that very intent,
        // so it shows the tapped episode.
        Podcast39790_Episode episode = driver.open(Podcast39790_Episode.class, shadowOf(screen).getNextStartedActivity());
        episode.findViewById(R.id.play).performClick();
        driver.await(() -> audio.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        episode.findViewById(R.id.pause).performClick();
        driver.await(() -> audio.isPaused());

        // Rewind while paused: the seek bar and the clock both drop to 0 and 0:00, and play then
        // resumes near the start, under 1000 ms.
        shadowOf(episode).clickMenuItem(R.id.rewind);
        driver.idle();
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        assertEquals(0, bar.getProgress());
        assertEquals("0:00", text(episode, R.id.time_current));
        episode.findViewById(R.id.play).performClick();
        driver.await(() -> audio.isPlaying());
        assertTrue(audio.getPosition() < 1000);

        episode.findViewById(R.id.pause).performClick();
        driver.await(() -> audio.isPaused());
        // The user drags the seek bar to 0:02.
        bar.setProgress(2000);
        // The change listener is called by hand with fromUser true, as a drag would report it;
        // 2000 ms then reads 0:02 on the clock.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        driver.idle();
        assertEquals(2000, bar.getProgress());
        assertEquals("0:02", text(episode, R.id.time_current));
    }

    @Test
    public void repeatMenuSetsTheServicesMode() throws Exception {
        Podcast39790 screen = openList();

        // Each repeat item writes the mode straight into the service's playlist, with no await
        // needed.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        // The repeat button steps on from the mode set: off, one, all, off.
        screen.findViewById(R.id.indicator_repeat).performClick();
        // Traced: the mode was ONE_TRACK, so one click moves it to ALL_TRACKS.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
    }

    @Test
    public void tapOpensTheEpisodeScreenOnThatEpisode() throws Exception {
        Podcast39790 screen = openList();

        row(screen, 1).performClick();
        // The started intent's component is checked before the activity is built from it.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast39790_Episode.class.getName(), started.getComponent().getClassName());
        Podcast39790_Episode episode = driver.open(Podcast39790_Episode.class, started);

        assertEquals("Episode 2: Noon", text(episode, R.id.title_text));
        // The count is 1-based: row 1 reads as 2 of 3.
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("A second silent episode that ships with the app.", text(episode, R.id.description_text));
        // Its toolbar leads Up to the list, which has no parent.
        int up = android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP;
        assertEquals(up, episode.getSupportActionBar().getDisplayOptions() & up);
        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & up);
    }

    @Test
    public void goToCurrentTrackShowsThePlayingEpisode() throws Exception {
        Podcast39790 screen = openList();
        // Playing the second row makes it the current track for both checks below.
        contextMenu(screen, row(screen, 1), 15); // Play
        driver.await(() -> audio.isPlaying());

        // From the list: the Episode screen on the playing episode.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        Intent started = shadowOf(screen).getNextStartedActivity();
        // The extra holds the zero-based index, 1 for the second row.
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));

        // From the Episode screen showing another episode.
        Podcast39790_Episode episode = driver.open(Podcast39790_Episode.class,
                new Intent(driver.app, Podcast39790_Episode.class).putExtra("TRACK_INDEX", 2));
        assertEquals("Episode 3: Evening", text(episode, R.id.title_text));
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("Episode 2: Noon", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
    }

    @Test
    public void shareSendsTheEpisodesText() throws Exception {
        Podcast39790 screen = openList();

        contextMenu(screen, row(screen, 2), 4); // Share
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The text is Listening to, the title, and the episode's remote address on the driver's
        // local server at port 8470.
        assertEquals("Listening to Episode 3: Evening http://localhost:8470/files/podcast39790_3.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void preferencesOpensTheSettingsScreen() throws Exception {
        Podcast39790 screen = openList();

        // The Preferences item only starts the settings activity; nothing else is asserted.
        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inDownloadModePlayDownloadsTheEpisodeAndThenPlaysItAndDeleteRemovesIt() throws Exception {
        // 20,000 zero bytes served at the remote path; the downloaded file must end up exactly
        // that long.
        byte[] episodeBytes = new byte[20_000];
        driver.serve("/files/podcast39790_3.wav", "audio/wav", episodeBytes);
        // The device's part: its shared storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // DOWNLOAD as the default play mode makes play fetch the file before playback.
        PreferenceManager.getDefaultSharedPreferences(driver.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        // The playlist the list screen hands to the Episode screen, its remote episode served here.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(driver.app);
        // Built with the same playlist file name, track arrays and detail class as the list
        // screen's playlist, then installed as current so an Episode screen opened without the
        // list still finds it.
        builder.fileName = "Podcast39790/podcast_playlist_0";
        builder = builder.addTracks(driver.app, R.array.Podcast39790_track_files, R.array.Podcast39790_track_titles,
                R.array.Podcast39790_track_descriptions, R.array.Podcast39790_track_types);
        builder.detailActivityClassName = Podcast39790_Episode.class.getName();
        Playlist playlist = builder.build();
        // Item 2's address is the key for every cache lookup below.
        String uri = playlist.getItem(2).uri;
        Podcast39790_PlaylistManager.setCurrentPlaylist(playlist);
        Podcast39790_Episode episode = driver.open(Podcast39790_Episode.class,
                new Intent(driver.app, Podcast39790_Episode.class).putExtra("TRACK_INDEX", 2));

        // While the file arrives, its download can be cancelled and not deleted; the cancel drops the
        // partial file.
        driver.playHeldDownload(episode, "/files/podcast39790_3.wav", uri);
        File file = new File(cache.getFilePath(uri));
        View play = episode.findViewById(R.id.play);
        contextMenu(episode, play, 13); // Cancel download
        // This await form waits until the status text equals the cancelled string.
        driver.await(episode.getString(R.string.cache_state_cancelled), () -> text(episode, R.id.status_text));
        driver.release.countDown();
        // After release, the partial file has to disappear rather than be completed.
        driver.await(false, file::exists);

        // A second play downloads in full: 20,000 bytes, state DOWNLOADED, and the last data
        // source handed to the player is the local path.
        play.performClick();
        driver.await(() -> audio.isPlaying());
        file = new File(cache.getFilePath(uri));
        assertEquals(episodeBytes.length, file.length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheState(uri));
        assertEquals(DataSource.toDataSource(file.getPath()), driver.played.get(driver.played.size() - 1));
        // The list screens find the file again by its cache entry's name, as their cache refresh does.
        assertEquals(file.getPath(), cache.getFilePath(cache.getCacheItem(uri).fileName));

        // Playback is stopped before Delete is chosen.
        shadowOf(episode).clickMenuItem(R.id.stop);
        driver.await(() -> audio.isStopped());
        contextMenu(episode, episode.findViewById(R.id.play), 19); // Delete
        // The file goes on a worker thread; the screen's toast follows the cache's DELETED broadcast.
        driver.await(episode.getString(R.string.downloaded_file_deleted), ShadowToast::getTextOfLatestToast);
        assertFalse(file.exists());
        // With the file gone, the Delete entry (group 19) is no longer in the menu, so
        // contextMenuEntry returns null.
        assertNull(contextMenuEntry(episode, play, 19));
    }

    /**
     * Returns where the asset starts inside its container; the fd is closed by try-with-resources.
     * The offsets form the keys the retriever is loaded with below.
     */
    private long startOffset(String asset) throws Exception {
        try (android.content.res.AssetFileDescriptor fd = driver.app.getAssets().openFd(asset)) {
            return fd.getStartOffset();
        }
    }

    @Test
    public void trackInfoOfABundledEpisodeShowsDialogTwo() throws Exception {
        // The device's part: the tags that the retriever decodes from the first bundled file; the
        // second one cannot be read.
        long first = startOffset("Podcast39790/podcast39790_1.wav");
        long second = startOffset("Podcast39790/podcast39790_2.wav");
        // Every descriptor the app passes to the retriever becomes asset@ plus its offset, so
        // metadata and errors can be keyed per bundled file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The first file yields a title tag; the second makes the retriever throw.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + first),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset@" + second),
                new IllegalArgumentException("unreadable"));
        Podcast39790 screen = openList();

        // A menu item with id 0 and group 6; the dialog then shows Episode 1, so the id picks the
        // row.
        screen.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(0) {
            @Override
            public int getGroupId() {
                return 6; // Track info
            }
        });
        // Waits until the latest dialog is an AppCompat AlertDialog.
        driver.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Episode 1: Morning", text(info, R.id.title_text));
        // With tags read, the tag block is visible beside the episode's title and description.
        assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A short silent episode that ships with the app.", text(info, R.id.description_text));

        // A file whose tags cannot be read: the dialog shows the episode without the tag block. (A new
        // screen, since Robolectric prepares a managed dialog only when it creates it.)
        screen = openList();
        // Item id 1 selects the second, unreadable episode.
        screen.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(1) {
            @Override
            public int getGroupId() {
                return 6;
            }
        });
        // Waits for an AlertDialog that is also showing.
        driver.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Episode 2: Noon", text(info, R.id.title_text));
        // The retriever's exception hides the tag block instead of failing the dialog.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
