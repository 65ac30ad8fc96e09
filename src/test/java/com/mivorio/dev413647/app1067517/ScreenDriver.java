package com.mivorio.dev413647.app1067517;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Drives the podcast screens as a user does (rows, their context menus, the options menu, buttons), for
 * every screen test. The services that the screens bind and start are run as the system would run them
 * (AudioCacheServiceTest runs its service so too); the device's part, decoding media, is
 * ShadowMediaPlayer's media info (3 s each); the podcast's server (http://localhost:8470 in its arrays)
 * is served in-process on port 0 and reached through a proxy.
 */
class ScreenDriver {
    static final String P = "com.mivorio.dev413647.app1067517.";

    final Application app = RuntimeEnvironment.getApplication();
    final List<DataSource> played = new ArrayList<>();
    final HttpServer server;
    final List<String> requested = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> pages = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    /** Paths whose body is sent half at first and the rest only once release is counted down. */
    final Set<String> held = ConcurrentHashMap.newKeySet();
    final CountDownLatch release = new CountDownLatch(1);
    private final ProxySelector proxySelector = ProxySelector.getDefault();
    final AudioService audio;
    final AudioCacheService cache;
    /** One instance of each service, as the system keeps, and how many intents each was given. */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    final Map<String, Integer> starts = new HashMap<>();
    /** The back stack: the screen on top is resumed, the others stopped. */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /** The threads that ran before this test. */
    private final Set<Thread> threads = Thread.getAllStackTraces().keySet();

    ScreenDriver() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requested.add(path);
            byte[] body = pages.get(path);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", types.get(path));
                exchange.sendResponseHeaders(200, body.length);
                int half = held.contains(path) ? body.length / 2 : body.length;
                exchange.getResponseBody().write(body, 0, half);
                if (half < body.length) {
                    exchange.getResponseBody().flush();
                    try {
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                    exchange.getResponseBody().write(body, half, body.length - half);
                }
            }
            exchange.close();
        });
        server.start();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, server.getAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        audio = (AudioService) bindable(AudioService.class, P + "audio.action.START");
        cache = (AudioCacheService) bindable(AudioCacheService.class, P + "AudioCache.action.START");
    }

    void close() throws Exception {
        try {
            while (!screens.isEmpty())
                back();
            idle();
            for (ServiceController<? extends Service> service : services.values())
                service.destroy();
            // The services' worker threads finish their intent (10 s at most), so that none of their
            // broadcasts reaches the next test.
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (thread.getName().startsWith("IntentService[") && !threads.contains(thread))
                    thread.join(10_000);
        } finally {
            // Even after a failure, the tests that follow reach the network without this proxy.
            AudioCacheService.putCacheMap("audio_cache.dat", null);
            ProxySelector.setDefault(proxySelector);
            release.countDown();
            server.stop(0);
        }
    }

    /** Serves body under path, with the given content type; other paths are not found. */
    void serve(String path, String type, byte[] body) {
        types.put(path, type);
        pages.put(path, body);
    }

    /** The address of path on the in-process server itself. */
    String url(String path) {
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

    /**
     * Hands each intent that was started to its service, creating the service the first time. A service
     * that stops itself (stopSelf() with no start id, as a playlist manager's cancel does) is destroyed,
     * and the next start creates a new one.
     */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            int start = starts.merge(name, 1, Integer::sum);
            ServiceController<? extends Service> service = services.get(name);
            if (service == null)
                services.put(name, service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent)
                        .create().startCommand(0, start));
            else
                service.withIntent(intent).startCommand(0, start);
            if (shadowOf(service.get()).isStoppedBySelf() && shadowOf(service.get()).getStopSelfId() == 0)
                services.remove(name).destroy();
        }
    }

    /**
     * What a user's short pause gives: the started services are handed their intents, the background tasks
     * started so far (AsyncTasks run one after another, 10 s at most) have run, and so has the main thread.
     */
    void idle() throws Exception {
        for (int i = 0; i < 3; i++) {
            runStartedServices();
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... nothing) {
                    return null;
                }
            }.execute().get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void await(Callable<Boolean> condition) throws Exception {
        await(true, condition);
    }

    /**
     * Waits, 10 s at most, until actual gives what the user is to see (a toast, a row's status, ...), as
     * work on other threads (downloads, the services' workers, broadcasts) comes to the screen only later.
     */
    <T> void await(T expected, Callable<T> actual) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        idle();
        while (!expected.equals(actual.call()) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("timed out", expected, actual.call());
    }

    /** Starts the screen as the launcher or the screen below it does; the screen below stops. */
    <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
        if (!screens.isEmpty())
            screens.get(screens.size() - 1).pause().stop();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        idle();
        return controller.get();
    }

    /**
     * Taps the Episode screen's Play, in the download play mode, with the file at path held half-sent (until
     * release is counted down): while it arrives, the screen's menu offers Cancel download and no Delete.
     */
    void playHeldDownload(Activity episode, String path, String uri) throws Exception {
        held.add(path);
        View play = episode.findViewById(R.id.play);
        play.performClick();
        await(CacheItem.CacheState.DOWNLOADING, () -> cache.getCacheState(uri));
        assertNotNull(contextMenuEntry(episode, play, 13));
        assertNull(contextMenuEntry(episode, play, 19));
    }

    /** The Back key: the screen on top closes and the one below comes back. */
    void back() throws Exception {
        screens.remove(screens.size() - 1).pause().stop().destroy();
        if (!screens.isEmpty())
            screens.get(screens.size() - 1).restart().start().resume();
        idle();
    }

    <T extends Activity> T launch(Class<T> type) throws Exception {
        return open(type, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, type.getName()));
    }

    /** The activity that the screen started last, which the test then opens. */
    static Intent started(Activity screen) {
        return shadowOf(screen).getNextStartedActivity();
    }

    static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The row, once the screen is laid out as a phone's 480 x 800 window lays it out. */
    static View row(Activity screen, int position) {
        View window = screen.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        return list(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The episode that the row shows. */
    static AudioItem episode(Activity screen, int position) {
        return (AudioItem) ((EpisodeAdapter) list(screen).getAdapter()).getItem(position);
    }

    /**
     * Long-presses the view and picks the context menu's entry for action, as the user does: the list
     * screens put the action in the entry's group, the Episode screens (entries of no group) in its id.
     */
    static void contextMenu(Activity screen, View view, int action) {
        MenuItem item = contextMenuEntry(screen, view, action);
        if (item == null)
            throw new AssertionError("no context menu entry for " + action);
        screen.onContextItemSelected(item);
    }

    /** The context menu's entry for action, null when the menu does not offer it. */
    static MenuItem contextMenuEntry(Activity screen, View view, int action) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == action || item.getGroupId() == Menu.NONE && item.getItemId() == action)
                return item;
        }
        return null;
    }

    /** Opens the toolbar's options menu and picks a visible entry. */
    static void option(Activity screen, int id) {
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        screen.onPrepareOptionsMenu(toolbar.getMenu());
        MenuItem item = toolbar.getMenu().findItem(id);
        if (item == null || !item.isVisible())
            throw new AssertionError("no options menu entry " + screen.getResources().getResourceEntryName(id));
        screen.onOptionsItemSelected(item);
    }
}
