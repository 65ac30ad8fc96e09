package com.mivorio.dev413647.app1067517;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Podcast39795 and its Episode screen driven as a user drives them: the screens are started from
 * the manifest's intents, the services that they start and bind are run here as the system runs
 * them, and the podcast's server (http://localhost:8470 in its arrays) is served by this test on
 * port 0, reached through a proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast39795Test {
    private static final String P = "com.mivorio.dev413647.app1067517.";
    private static final String FEED_EPISODE = "http://localhost:8470/feeds/podcast39795/";
    private static final String REMOTE = "http://localhost:8470/files/podcast39795_2.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<String> requested = Collections.synchronizedList(new ArrayList<>());
    private final List<DataSource> played = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private volatile int episodes = 2;
    private HttpServer server;
    private ProxySelector proxySelector;
    private AudioService audioService;
    private int startId;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        proxySelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, server.getAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // The device's part: the media info that a real player would decode, 3 s for each source.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });

        // The two services that the screens bind, bound (for the intents that the screens bind them with) as the system binds them.
        Intent audioStart = new Intent(P + "audio.action.START", null, app, AudioService.class);
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class, audioStart).create();
        audioService = audio.get();
        services.put(AudioService.class.getName(), audio);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audioStart, new ComponentName(app, AudioService.class),
                audio.get().onBind(audioStart));
        Intent cacheStart = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class, cacheStart).create();
        services.put(AudioCacheService.class.getName(), cache);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheStart, new ComponentName(app, AudioCacheService.class),
                cache.get().onBind(cacheStart));
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        await(() -> true);
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        ProxySelector.setDefault(proxySelector);
        server.stop(0);
        // The registries below are static, as in a process: the next test starts as a new process would.
        Podcast39795_PlaylistManager.setLoadedPlaylist(null);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Podcast39795_cache.dat", null);
    }

    /** The podcast's server: its feed with the first `episodes` episodes, and silent WAV files. */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requested.add(path);
        byte[] body;
        String type;
        if (path.equals("/feeds/podcast39795.xml")) {
            StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                    + "<title>Podcast 39795 feed</title><description>The feed</description>");
            for (int i = episodes; i >= 1; i--) {
                feed.append("<item><title>Friday edition ").append(i).append("</title><description>Edition ").append(i)
                        .append("</description><pubDate>Fri, 0").append(i).append(" Dec 2026 12:00:00 +0000</pubDate>")
                        .append("<enclosure url=\"").append(FEED_EPISODE).append("episode").append(i)
                        .append(".wav\" length=\"44\" type=\"audio/wav\"/></item>");
            }
            body = feed.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
            type = "application/rss+xml";
        } else if (path.endsWith(".wav")) {
            body = new byte[4000];
            type = "audio/wav";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Hands each intent that was started to its service, creating the service the first time. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent)
                        .create().startCommand(0, ++startId));
            } else {
                service.withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    /** Runs the services and the main looper until condition holds. */
    private void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Opens the list as the launcher does and waits for its rows. */
    private Podcast39795 openList(int rows) throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Podcast39795.class);
        Podcast39795 list = open(Podcast39795.class, launch);
        RecyclerView recycler = list.findViewById(R.id.recycler);
        await(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == rows);
        layOut(list);
        return list;
    }

    private static void layOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
    }

    private static View row(Podcast39795 list, int position) {
        RecyclerView recycler = list.findViewById(R.id.recycler);
        layOut(list);
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Long-presses a row: its context menu as the framework builds it. */
    private static ContextMenuBuilder contextMenu(Podcast39795 list, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(list, position).createContextMenu(menu);
        return menu;
    }

    /** Picks the entry titled title from a row's context menu. */
    private static void pick(Podcast39795 list, int position, int title) {
        ContextMenuBuilder menu = contextMenu(list, position);
        MenuItem entry = find(menu, list.getString(title));
        assertNotNull(list.getString(title) + " in the menu", entry);
        list.onContextItemSelected(entry);
    }

    private static MenuItem find(ContextMenuBuilder menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    @Test
    public void theListShowsTheFeedsEpisodesAndTheRemoteFile() throws Exception {
        Podcast39795 list = openList(3);

        assertTrue(requested.contains("/feeds/podcast39795.xml"));
        assertEquals("Friday edition 2", text(row(list, 0), R.id.row_title));
        assertEquals("Friday edition 1", text(row(list, 1), R.id.row_title));
        assertEquals("Podcast 39795 episode 2", text(row(list, 2), R.id.row_title));
        assertFalse(text(row(list, 0), R.id.row_date).isEmpty());
        assertEquals("Podcast 39795", String.valueOf(list.getSupportActionBar().getTitle()));
    }

    @Test
    public void refreshExpandsTheFeedAgainAndTheListFollows() throws Exception {
        Podcast39795 list = openList(3);
        episodes = 3;

        shadowOf(list).clickMenuItem(R.id.refresh);
        RecyclerView recycler = list.findViewById(R.id.recycler);
        await(() -> recycler.getAdapter().getItemCount() == 4);

        assertEquals("Friday edition 3", text(row(list, 0), R.id.row_title));
        assertEquals(PlaylistStatus.SAVED, Podcast39795_PlaylistManager.readStatus(list));
    }

    @Test
    public void streamFromARowsContextMenuPlaysItAndTheRowFollows() throws Exception {
        Podcast39795 list = openList(3);

        pick(list, 1, R.string.audio_context_menu_stream);
        await(audioService::isPlaying);

        assertEquals(FEED_EPISODE + "episode1.wav", audioService.getCurrentItem().uri);
        assertEquals(DataSource.toDataSource(FEED_EPISODE + "episode1.wav"), played.get(played.size() - 1));
        await(() -> list.getString(R.string.cache_state_playing).equals(text(row(list, 1), R.id.row_status)));
        assertEquals("", text(row(list, 0), R.id.row_status));
    }

    @Test
    public void pauseRewindAndStopActOnThePlayingRow() throws Exception {
        Podcast39795 list = openList(3);
        pick(list, 2, R.string.audio_context_menu_stream);
        await(audioService::isPlaying);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);

        pick(list, 2, R.string.audio_context_menu_pause);
        await(audioService::isPaused);
        await(() -> list.getString(R.string.cache_state_paused).equals(text(row(list, 2), R.id.row_status)));
        assertTrue(audioService.getPosition() >= 1000);

        pick(list, 2, R.string.audio_context_menu_rewind);
        await(() -> audioService.getPosition() == 0);

        pick(list, 2, R.string.audio_context_menu_stop);
        await(() -> audioService.getPlaybackState() == AudioService.PlaybackState.Stopped);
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
    }

    /** Taps a row and opens the screen that the tap started. */
    private Podcast39795_Episode tap(Podcast39795 list, int position) throws Exception {
        row(list, position).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast39795_Episode.class.getName(), started.getComponent().getClassName());
        Podcast39795_Episode episode = open(Podcast39795_Episode.class, started);
        await(() -> true);
        return episode;
    }

    @Test
    public void aTapOpensTheEpisodeScreenOnThatEpisode() throws Exception {
        Podcast39795 list = openList(3);

        Podcast39795_Episode episode = tap(list, 2);

        assertEquals("Podcast 39795 episode 2", text(episode.getWindow().getDecorView(), R.id.title_text));
        assertEquals("3 of 3", text(episode.getWindow().getDecorView(), R.id.track_text));
        assertEquals("The second episode, a remote file that can be downloaded.",
                text(episode.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void goToCurrentTrackOpensTheEpisodeBeingPlayed() throws Exception {
        Podcast39795 list = openList(3);
        pick(list, 1, R.string.audio_context_menu_stream);
        await(audioService::isPlaying);

        shadowOf(list).clickMenuItem(R.id.goto_current_track);

        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast39795_Episode.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void shareSendsTheEpisodesTitleAndAddress() throws Exception {
        Podcast39795 list = openList(3);

        pick(list, 2, R.string.audio_context_menu_share);

        Intent sent = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Podcast 39795 episode 2 " + REMOTE, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void inTheDownloadModePlayDownloadsTheEpisodeThenPlaysItAndDeleteRemovesIt() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Podcast39795 list = openList(3);
        Podcast39795_Episode episode = tap(list, 2);

        episode.findViewById(R.id.play).performClick();
        await(() -> audioService.isPlaying());

        assertTrue(requested.contains("/files/podcast39795_2.wav"));
        assertTrue(audioService.isPlayingLocal());
        AudioCacheService cache = (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
        File file = new File(cache.getFilePath(REMOTE));
        assertTrue(file.isFile());
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), played.get(played.size() - 1));

        // Back on the list, stopped while the Episode screen showed: it checks its downloads
        // against the disk, and plays the downloaded file again.
        shadowOf(episode).clickMenuItem(R.id.stop);
        await(audioService::isStopped);
        screens.get(0).pause().stop().restart().resume();
        await(() -> true);
        AsyncTask<Void, Void, Void> after = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                return null;
            }
        };
        after.execute().get(10, TimeUnit.SECONDS); // the list's cache check, started before, has run
        await(() -> true);
        pick(list, 2, R.string.audio_context_menu_play);
        await(audioService::isPlaying);
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), played.get(played.size() - 1));

        shadowOf(episode).clickMenuItem(R.id.delete);
        await(() -> !file.exists());
        assertEquals(episode.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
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
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "Second edition");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Friday crew");
        Podcast39795 list = openList(3);

        // Group 6 of the row's context handler, the track-info entry, for the remote file.
        list.onContextItemSelected(new ContextMenuBuilder(list).add(6, 2, 0, "Track info"));
        assertEquals(list.getString(R.string.getting_track_info), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());

        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Second edition", text(info, R.id.title_text));
        assertEquals("The Friday crew", text(info, R.id.artist_text));
    }
}
