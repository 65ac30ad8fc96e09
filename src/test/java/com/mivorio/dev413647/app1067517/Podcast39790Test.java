package com.mivorio.dev413647.app1067517;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The first podcast's screens as a user drives them: the list, its row context menus and options menu, and
 * the Episode screen. The services the screens start and bind are run here as the system would run them;
 * the device's part, decoding the media, is ShadowMediaPlayer's media info.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast39790Test {
    private static final String P = "com.mivorio.dev413647.app1067517.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<DataSource> played = new ArrayList<>();
    /** One instance of each service, as the system keeps, and how many intents each was given. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Integer> starts = new HashMap<>();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(600_000, 0);
        });
        audio = (AudioService) bindable(AudioService.class, P + "audio.action.START");
        cache = (AudioCacheService) bindable(AudioCacheService.class, P + "AudioCache.action.START");
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<? extends Activity> screen : screens)
            screen.pause().stop().destroy();
        idle();
        for (ServiceController<? extends Service> service : services.values())
            service.destroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        DataSource.reset();
    }

    /** Creates the service and hands its binder to the screens that bind it with action. */
    @SuppressWarnings("unchecked")
    private Service bindable(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
        services.put(type.getName(), controller);
        IBinder binder = controller.get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
        return ((ServiceBinder<Service>) binder).serviceReference.get();
    }

    /** Hands each intent that was started to its service, creating the service the first time. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            int start = starts.merge(name, 1, Integer::sum);
            ServiceController<? extends Service> service = services.get(name);
            if (service == null)
                services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent)
                        .create().startCommand(0, start));
            else
                service.withIntent(intent).startCommand(0, start);
        }
    }

    /** Runs what the services were given and what the main thread has to do, frames included. */
    private void idle() throws Exception {
        for (int i = 0; i < 3; i++) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.call())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        idle();
        return controller.get();
    }

    private Podcast39790 openList() throws Exception {
        return open(Podcast39790.class, new Intent(Intent.ACTION_MAIN).setClassName(app, Podcast39790.class.getName()));
    }

    private static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static View row(Activity screen, int position) {
        return list(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Long-presses the view and picks the context menu's entry for action, as the user does: the list
     * screen puts the action in the entry's group, the Episode screen in its id.
     */
    private static void contextMenu(Activity screen, View view, int action) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (screen instanceof Podcast39790 ? item.getGroupId() == action : item.getItemId() == action) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no context menu entry for " + action);
    }

    @Test
    public void listShowsTheThreeEpisodes() throws Exception {
        Podcast39790 screen = openList();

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
        await(() -> audio.isPlaying());
        assertEquals("podcast39790_1.wav", audio.getCurrentItem().uri);
        assertEquals("Playing", text(row(screen, 0), R.id.row_status));
        assertEquals("", text(row(screen, 1), R.id.row_status));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        contextMenu(screen, row(screen, 0), 16); // Pause
        await(() -> audio.isPaused());
        assertEquals("Paused", text(row(screen, 0), R.id.row_status));
        assertTrue(audio.getPosition() >= 1000);

        contextMenu(screen, row(screen, 0), 18); // Rewind
        await(() -> audio.getPosition() == 0);

        shadowOf(screen).clickMenuItem(R.id.stop);
        await(() -> audio.isStopped());
    }

    @Test
    public void repeatMenuSetsTheServicesMode() throws Exception {
        Podcast39790 screen = openList();

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
    }

    @Test
    public void tapOpensTheEpisodeScreenOnThatEpisode() throws Exception {
        Podcast39790 screen = openList();

        row(screen, 1).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast39790_Episode.class.getName(), started.getComponent().getClassName());
        Podcast39790_Episode episode = open(Podcast39790_Episode.class, started);

        assertEquals("Episode 2: Noon", text(episode, R.id.title_text));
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
        contextMenu(screen, row(screen, 1), 15); // Play
        await(() -> audio.isPlaying());

        // From the list: the Episode screen on the playing episode.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));

        // From the Episode screen showing another episode.
        Podcast39790_Episode episode = open(Podcast39790_Episode.class,
                new Intent(app, Podcast39790_Episode.class).putExtra("TRACK_INDEX", 2));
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
        assertEquals("Listening to Episode 3: Evening http://localhost:8470/files/podcast39790_3.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void preferencesOpensTheSettingsScreen() throws Exception {
        Podcast39790 screen = openList();

        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inDownloadModePlayDownloadsTheEpisodeAndThenPlaysItAndDeleteRemovesIt() throws Exception {
        byte[] episodeBytes = new byte[20_000];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/episode3.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, episodeBytes.length);
            exchange.getResponseBody().write(episodeBytes);
            exchange.close();
        });
        server.start();
        try {
            // The device's part: its shared storage is mounted.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
            // The playlist the list screen hands to the Episode screen, its remote episode served here.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
            builder.fileName = "Podcast39790/podcast_playlist_0";
            builder = builder.addTracks(app, R.array.Podcast39790_track_files, R.array.Podcast39790_track_titles,
                    R.array.Podcast39790_track_descriptions, R.array.Podcast39790_track_types);
            builder.detailActivityClassName = Podcast39790_Episode.class.getName();
            Playlist playlist = builder.build();
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/episode3.wav";
            playlist.getItem(2).uri = uri;
            Podcast39790_PlaylistManager.setCurrentPlaylist(playlist);
            Podcast39790_Episode episode = open(Podcast39790_Episode.class,
                    new Intent(app, Podcast39790_Episode.class).putExtra("TRACK_INDEX", 2));

            episode.findViewById(R.id.play).performClick();
            await(() -> audio.isPlaying());
            File file = new File(cache.getFilePath(uri));
            assertEquals(episodeBytes.length, file.length());
            assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheState(uri));
            assertEquals(DataSource.toDataSource(file.getPath()), played.get(played.size() - 1));
            // The list screens find the file again by its cache entry's name, as their cache refresh does.
            assertEquals(file.getPath(), cache.getFilePath(cache.getCacheItem(uri).fileName));

            shadowOf(episode).clickMenuItem(R.id.stop);
            await(() -> audio.isStopped());
            contextMenu(episode, episode.findViewById(R.id.play), 19); // Delete
            await(() -> !file.exists());
        } finally {
            server.stop(0);
        }
    }

    private long startOffset(String asset) throws Exception {
        try (android.content.res.AssetFileDescriptor fd = app.getAssets().openFd(asset)) {
            return fd.getStartOffset();
        }
    }

    @Test
    public void trackInfoOfABundledEpisodeShowsDialogTwo() throws Exception {
        // The device's part: the tags that the retriever decodes from the first bundled file; the
        // second one cannot be read.
        long first = startOffset("Podcast39790/podcast39790_1.wav");
        long second = startOffset("Podcast39790/podcast39790_2.wav");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + first),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset@" + second),
                new IllegalArgumentException("unreadable"));
        Podcast39790 screen = openList();

        screen.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(0) {
            @Override
            public int getGroupId() {
                return 6; // Track info
            }
        });
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Episode 1: Morning", text(info, R.id.title_text));
        assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A short silent episode that ships with the app.", text(info, R.id.description_text));

        // A file whose tags cannot be read: the dialog shows the episode without the tag block. (A new
        // screen, since Robolectric prepares a managed dialog only when it creates it.)
        screen = openList();
        screen.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(1) {
            @Override
            public int getGroupId() {
                return 6;
            }
        });
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Episode 2: Noon", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
