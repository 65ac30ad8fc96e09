/*
 * Robolectric tests for FetchTrackInfoTask and AssetInfoTask, whose results reach
 * TrackInfoTask.Listener, which stores them in loaded. run() executes a task, blocks until its
 * background work ends, then idles the main looper so the result is delivered before it returns
 * loaded. A loopback HTTP server records the requested path and answers with whatever page and
 * pageStatus the test set. The tests cover a parsed status line, other HTML with its error codes,
 * an unreachable server, and tags read from a file descriptor.
 */
package com.mivorio.dev413647.app1067517;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;
    /**
     * Volatile because the test thread sets these and the server's handler thread reads them.
     */
    private volatile int pageStatus = 200;
    private volatile String page;
    private volatile String requested;
    /**
     * Reset to null at the start of each run, so a task that never calls the listener yields null.
     */
    private StreamInfo loaded;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested = exchange.getRequestURI().getPath();
            // page must be set before a task runs; every test sets it first.
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(pageStatus, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String streamUri() {
        // The task is given this stream address, but as the first test asserts, it requests
        // /7.html on the same host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live/stream.mp3";
    }

    private final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
        @Override
        public void onStreamInfoLoaded(StreamInfo streamInfo) {
            loaded = streamInfo;
        }
    };

    @SafeVarargs
    private final <P> StreamInfo run(TrackInfoTask<P> task, P... source) throws Exception {
        loaded = null;
        // get() only waits for the background work; the listener is called from a message posted
        // to the main looper, so the idle below is required.
        task.execute(source);
        ((AsyncTask<?, ?, ?>) task).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return loaded;
    }

    @Test
    public void statusLineOfTheStreamServerIsParsedIntoItsFields() throws Exception {
        // Seven comma-separated fields. The song title keeps its own comma, so everything after
        // the sixth comma becomes the title.
        page = "<html><body>12,1,30,100,9,128,Band - Song, live</body></html>";

        StreamInfo info = run(new FetchTrackInfoTask(listener), streamUri());

        assertEquals("/7.html", requested);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(30, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band - Song, live", info.getSongTitle());
        // On success the error code is 0 and no HTML is kept.
        assertEquals(0, info.error);
        assertNull(info.html);
    }

    @Test
    public void otherHtmlInsteadOfTheStatusLineIsReportedWithItsCode() throws Exception {
        page = "<html><head><title>Radio One</title></head><body><img src=\"/logo.png\">"
                + "Listen here</body></html>";
        StreamInfo info = run(new FetchTrackInfoTask(listener), streamUri());
        // A page that is not a status line yields a filled-in StreamInfo, not the empty one. It
        // has error -1, the whole page, its title and the first img source, and an empty song
        // title.
        assertNotSame(StreamInfo.empty(), info);
        assertEquals(-1, info.error);
        assertEquals(page, info.html);
        assertEquals("Radio One", info.title);
        assertEquals("/logo.png", info.logo);
        assertEquals("", info.getSongTitle());

        // With status 404 the same kind of page gives error -3 instead of -1.
        pageStatus = 404;
        page = "<html><head><title>Not Found</title></head><body>No such page</body></html>";
        info = run(new FetchTrackInfoTask(listener), streamUri());
        assertEquals(-3, info.error);
        assertEquals(page, info.html);
        assertEquals("Not Found", info.title);

        // With the server stopped the connection fails, and the result equals StreamInfo.empty().
        server.stop(0);
        assertEquals(StreamInfo.empty(), run(new FetchTrackInfoTask(listener), streamUri()));
    }

    @Test
    public void tagsOfABundledFileReachTheListener() throws Exception {
        // 64 zero bytes: the content is never decoded, because the tags are registered with the
        // shadow retriever.
        File file = File.createTempFile("episode", ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        // The descriptor covers the whole file, from offset 0 to its length.
        AssetFileDescriptor fd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The device decodes the tags; here the retriever is given them.
        DataSource source = DataSource.toDataSource(
                fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        // Tags are keyed by a DataSource built from this descriptor, offset and length, which is
        // what the retriever matches when the task reads fd.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "First Light");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Morning");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        StreamInfo info = run(new AssetInfoTask(listener), fd);

        assertEquals("First Light", info.title);
        assertEquals("The Band", info.band);
        assertEquals("Morning", info.album);
        assertEquals("2019", info.year);
        // Only reached when every assertion passed.
        file.delete();
    }
}
