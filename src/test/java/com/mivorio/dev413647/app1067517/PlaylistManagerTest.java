package com.mivorio.dev413647.app1067517;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Podcast39790_PlaylistManager driven by the intents that the list screen sends, with the feeds
 * served by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PM = "com.mivorio.dev413647.app1067517.Podcast39790.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev413647.app1067517.PlaylistManager.extra.";
    private static final String FILE = "Podcast39790_playlist.json";
    private static final String ID = "Podcast39790/podcast_playlist_0";

    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>The feed</title><description>Not an episode</description>"
            + "<item><title>Two</title><description>The second</description>"
            + "<pubDate>Tue, 02 Jan 2024 10:00:00 GMT</pubDate><itunes:duration>1:02:03</itunes:duration>"
            + "<enclosure url=\"http://example.org/two.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>"
            + "<item><title>One</title><description>The first</description>"
            + "<pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate><itunes:duration>307</itunes:duration>"
            + "<enclosure url=\"http://example.org/one.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    /** The podcast's four arrays, by resource id, as the manager reads them. */
    static final Map<Integer, String[]> arrays = new HashMap<>();

    /** The manager, with the four arrays that the EXPAND intent names answered from the test. */
    public static class Manager extends Podcast39790_PlaylistManager {
        @Override
        public Resources getResources() {
            Resources res = super.getResources();
            return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return arrays.get(id);
                }
            };
        }
    }

    private HttpServer server;
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    private final CountDownLatch slowReleased = new CountDownLatch(1);
    private final List<Intent> broadcasts = new ArrayList<>();
    private Manager manager;
    private int startId;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/feed", exchange -> {
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/broken", exchange -> {
            byte[] body = "<rss><channel><item><title>cut".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/slow", exchange -> {
            slowRequested.countDown();
            try {
                slowReleased.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();

        manager = Robolectric.buildIntentService(Manager.class).create().get();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        slowReleased.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The arrays of a podcast with a bundled file, a feed at feedPath and a remote file. */
    private void podcast(String feedPath) {
        arrays.put(1, new String[] {"podcast39790_1.wav", url(feedPath), "http://example.org/r.mp3"});
        arrays.put(2, new String[] {"Bundled", "The feed", "Remote"});
        arrays.put(3, new String[] {"A bundled file", "Episodes", "A remote file"});
        arrays.put(4, new String[] {"asset", "feed", "remote"});
    }

    private void send(Intent intent) {
        manager.onStartCommand(intent, 0, ++startId);
    }

    /** The list screen's expandPlaylist: an empty playlist as the current one, then EXPAND. */
    private void expand() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(manager);
        builder.fileName = ID;
        builder.detailActivityClassName = "com.mivorio.dev413647.app1067517.Podcast39790_Episode";
        Podcast39790_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(PM + "action.EXPAND", null, manager, Podcast39790_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", 1);
        intent.putExtra(EXTRA + "TITLES_RES_ID", 2);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        send(intent);
    }

    /** The list screen's loadPlaylist. */
    private void load(String file, long maxAgeMillis) {
        Intent intent = new Intent(PM + "action.LOAD", null, manager, Podcast39790_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", file);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        send(intent);
    }

    /** Runs the main looper until the manager has sent a broadcast ending in name; returns it. */
    private Intent await(String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(PM + "broadcast." + name)) {
                    broadcasts.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name + " broadcast; got " + broadcasts);
    }

    private static String describe(Playlist playlist) {
        StringBuilder text = new StringBuilder(playlist.id + " in " + playlist.folder + "\n");
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            text.append(item.type).append(' ').append(item.uri).append(" | ").append(item.title).append(" | ")
                    .append(item.description).append(" | ").append(item.date).append(" | ")
                    .append(item.duration).append('\n');
        }
        return text.toString();
    }

    private static final String EXPANDED = ID + " in Podcast39790\n"
            + "ASSET podcast39790_1.wav | Bundled | A bundled file |  | 0\n"
            + "REMOTE http://example.org/two.mp3 | Two | The second | Tue, 02 Jan 2024 10:00:00 GMT | 3723\n"
            + "REMOTE http://example.org/one.mp3 | One | The first | Mon, 01 Jan 2024 10:00:00 GMT | 307\n"
            + "REMOTE http://example.org/r.mp3 | Remote | A remote file |  | 0\n";

    @Test
    public void expandingReplacesTheFeedByItsEpisodesAndSavesThePlaylist() throws Exception {
        podcast("/feed");
        expand();

        assertEquals(ID, await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(FILE, await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(EXPANDED, describe(Podcast39790_PlaylistManager.getCurrentPlaylist()));
        assertEquals(PlaylistStatus.SAVED, Podcast39790_PlaylistManager.getStatus(manager));
    }

    @Test
    public void aSavedPlaylistLoadsBackWhileFreshAndIsStaleOrNotFoundOtherwise() throws Exception {
        podcast("/feed");
        expand();
        await("PLAYLIST_SAVED");
        assertTrue(manager.deleteFile(FILE));

        // SAVE, as the list screen sends it, writes the current (expanded) playlist again.
        send(new Intent(PM + "action.SAVE", null, manager, Podcast39790_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(FILE, await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        Podcast39790_PlaylistManager.setCurrentPlaylist(null);

        load(FILE, 24 * 60 * 60 * 1000L);
        assertEquals(ID, await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(EXPANDED, describe(Podcast39790_PlaylistManager.getCurrentPlaylist()));
        assertEquals(PlaylistStatus.FRESH, Podcast39790_PlaylistManager.getStatus(manager));

        Thread.sleep(20);
        load(FILE, 10);
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        load("Podcast39790_other.json", 0);
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aFeedThatCantBeFetchedOrReadEndsTheExpansionInError() throws Exception {
        for (String path : new String[] {"/missing", "/broken"}) {
            podcast(path);
            expand();
            assertEquals("ERROR_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast39790_PlaylistManager.getStatus(manager));
        }
        assertFalse(new File(manager.getFilesDir(), FILE).exists());
    }

    @Test
    public void cancelDuringAnExpansionEndsItCancelled() throws Exception {
        podcast("/slow");
        expand();
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));

        send(new Intent(PM + "action.CANCEL", null, manager, Podcast39790_PlaylistManager.class));
        slowReleased.countDown();

        assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast39790_PlaylistManager.getStatus(manager));
    }
}
