package com.mivorio.dev413647.app1067517;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * Podcast39793's screens (a live stream, a remote file and a bundled file) as a user drives them. The
 * services that the screens start and bind are run here as the system would run them; the device's part,
 * decoding the media, is ShadowMediaPlayer's media info. The remote episode and the live stream's status
 * page are served by the test, and the two items are pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast39793Test {
    private static final String P = "com.mivorio.dev413647.app1067517.";

    private final Application app = RuntimeEnvironment.getApplication();
    /** One instance of each service, as the system keeps, and how many intents each was given. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Integer> starts = new HashMap<>();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private AudioService audio;
    private AudioCacheService cache;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        audio = (AudioService) bindable(AudioService.class, P + "audio.action.START");
        cache = (AudioCacheService) bindable(AudioCacheService.class, P + "AudioCache.action.START");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        serve("/files/podcast39793_2.wav", "audio/x-wav", new byte[8192]);
        serve("/7.html", "text/html", "<html><body>3,1,9,100,7,128,Test Song</body></html>".getBytes(StandardCharsets.UTF_8));
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<? extends Activity> screen : screens)
            screen.pause().stop().destroy();
        idle();
        for (ServiceController<? extends Service> service : services.values())
            service.destroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        server.stop(0);
    }

    private void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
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

    private Podcast39793 openList() throws Exception {
        return open(Podcast39793.class, new Intent(Intent.ACTION_MAIN).setClassName(app, Podcast39793.class.getName()));
    }

    private static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static AudioItem item(Activity screen, int position) {
        return (AudioItem) ((EpisodeAdapter) list(screen).getAdapter()).getItem(position);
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

    /** Long-presses the view and picks the context menu's entry of group, as the user does. */
    private static void contextMenu(Activity screen, View view, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no context menu entry of group " + group);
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

        contextMenu(screen, row(screen, 2), 15); // Play
        await(() -> audio.isPlaying());
        assertEquals("podcast39793_3.wav", audio.getCurrentItem().uri);
        assertEquals(2, audio.currentTrackIndex);
        assertEquals("Playing", text(row(screen, 2), R.id.row_status));
        assertEquals("", text(row(screen, 1), R.id.row_status));
    }

    @Test
    public void rowMenuPausesRewindsAndStops() throws Exception {
        Podcast39793 screen = openList();
        contextMenu(screen, row(screen, 2), 15); // Play
        await(() -> audio.isPlaying());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        contextMenu(screen, row(screen, 2), 16); // Pause
        await(() -> audio.isPaused());
        assertEquals("Paused", text(row(screen, 2), R.id.row_status));
        assertTrue(audio.getPosition() >= 1000);

        contextMenu(screen, row(screen, 2), 18); // Rewind
        idle();
        assertEquals(0, audio.getPosition());

        contextMenu(screen, row(screen, 2), 17); // Stop
        await(() -> audio.isStopped());
        assertEquals("", text(row(screen, 2), R.id.row_status));
    }

    @Test
    public void repeatMenuSetsTheServicesMode() throws Exception {
        Podcast39793 screen = openList();
        contextMenu(screen, row(screen, 2), 15); // Play, so the service holds this playlist
        await(() -> audio.isPlaying());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
    }

    @Test
    public void tapOpensTheEpisodeScreenOnThatEpisode() throws Exception {
        Podcast39793 screen = openList();

        row(screen, 1).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast39793_Episode.class.getName(), started.getComponent().getClassName());
        Podcast39793_Episode episode = open(Podcast39793_Episode.class, started);

        assertEquals("Podcast 39793 episode 2", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("The second episode, a remote file that can be downloaded.", text(episode, R.id.description_text));
    }

    @Test
    public void goToCurrentTrackShowsThePlayingEpisode() throws Exception {
        Podcast39793 screen = openList();
        contextMenu(screen, row(screen, 2), 15); // Play
        await(() -> audio.isPlaying());

        // From the list: the Episode screen on the playing episode.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(2, started.getIntExtra("TRACK_INDEX", -1));

        // From the Episode screen showing another episode.
        Podcast39793_Episode episode = open(Podcast39793_Episode.class,
                new Intent(app, Podcast39793_Episode.class).putExtra("TRACK_INDEX", 0));
        assertEquals("Podcast 39793 live", text(episode, R.id.title_text));
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("Podcast 39793 episode 3", text(episode, R.id.title_text));
        assertEquals("3 of 3", text(episode, R.id.track_text));
    }

    @Test
    public void shareSendsTheEpisodesText() throws Exception {
        Podcast39793 screen = openList();

        contextMenu(screen, row(screen, 1), 4); // Share
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Podcast 39793 episode 2 http://localhost:8470/files/podcast39793_2.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void inDownloadModePlayDownloadsTheRemoteEpisodeThenPlaysItAndDeleteRemovesIt() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("DEFAULT_PLAY_MODE", PlaybackMode.DOWNLOAD.name()).commit();
        Podcast39793 screen = openList();
        AudioItem remote = item(screen, 1);
        remote.uri = url("/files/podcast39793_2.wav");

        row(screen, 1).performClick();
        Podcast39793_Episode episode = open(Podcast39793_Episode.class, shadowOf(screen).getNextStartedActivity());
        episode.findViewById(R.id.play).performClick();
        await(() -> audio.isPlaying());
        assertEquals(remote.uri, audio.getCurrentItem().uri);
        assertTrue(audio.isPlayingLocal());
        File file = new File(cache.getFilePath(remote.uri));
        assertTrue(file.isFile());
        assertEquals(8192, file.length());

        contextMenu(screen, row(screen, 1), 17); // Stop
        await(() -> audio.isStopped());
        contextMenu(screen, row(screen, 1), 19); // Delete
        await(() -> !file.exists());
        assertEquals("Downloaded file deleted", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals("Ready", text(row(screen, 1), R.id.row_status));
    }

    @Test
    public void preferencesOpensTheSettingsScreen() throws Exception {
        Podcast39793 screen = openList();

        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trackInfoOnTheLiveStreamShowsTheServersStatusLine() throws Exception {
        Podcast39793 screen = openList();
        AudioItem live = item(screen, 0);
        live.uri = url("/live");

        // The handler's group 6 (track info) for the first row; the menu itself never offers it.
        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(6, 0, 0, "Track info"));
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Podcast 39793 live\n\nTest Song", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Stream is on air\nListeners: 3 (7 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
                text(info.getWindow().getDecorView(), R.id.shoutcast_text));
    }
}
