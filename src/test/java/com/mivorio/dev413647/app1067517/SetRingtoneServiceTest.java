/*
 * Robolectric tests that start SetRingtoneService with the extras a list screen sends and check
 * which broadcast it answers with: RINGTONE_SET or ERROR. They also check what it leaves in
 * RingtoneManager's defaults and in MediaStore. setUp starts a loopback HTTP server that answers
 * every path with the AUDIO bytes, marks external storage as mounted, and registers a local
 * receiver that records each action in outcomes. setRingtone clears outcomes, starts the service
 * and pumps the main looper until a broadcast arrives, then requires exactly one.
 */
package com.mivorio.dev413647.app1067517;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The body served for every request; the ringtone test compares the copied file with it byte
     * for byte.
     */
    private static final byte[] AUDIO = "RIFF....WAVEfmt episode audio".getBytes();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Only written by the receiver, which runs on the main looper, so entries appear only while
     * setRingtone idles that looper.
     */
    private final List<String> outcomes = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and uri() reads the real one back; backlog 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A fixed length and status 200 for any path, so every URI built by uri() returns the
            // same audio, whatever its name.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.start();
        // Each test starts with storage mounted; the refusal test unmounts it partway through.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The screens listen as the list screen's SetRingtoneReceiver does.
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // An intent's categories must all appear in the filter, so this lets broadcasts that carry
        // the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                outcomes.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Delay 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** Starts the service with the extras a list screen's setRingtone puts, and waits for its outcome. */
    private String setRingtone(AudioItem item, int type) throws Exception {
        Intent intent = new Intent(context, SetRingtoneService.class);
        // The extra keys are written out as literals here and not taken from constants of the
        // service.
        intent.putExtra("com.mivorio.dev413647.app1067517.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev413647.app1067517.SetRingtoneService.AUDIO_FOLDER", "Podcast39790");
        intent.putExtra("com.mivorio.dev413647.app1067517.SetRingtoneService.RINGTONE_TYPE", type);
        // Cleared for each call, so a test that calls twice sees only the outcome of its second
        // request.
        outcomes.clear();
        // Flags 0 and start id 1, as for a first start of the service.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Up to 500 rounds of 20 ms, about 10 s in all. The sleep lets work on other threads go
        // on, and idle() delivers any broadcast posted to the main looper.
        for (int i = 0; i < 500 && outcomes.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // No broadcast at all, or more than one, fails here.
        assertEquals(1, outcomes.size());
        return outcomes.get(0);
    }

    /**
     * Only the last path segment varies; the server ignores the path, so it serves only as the
     * file name.
     */
    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/" + name;
    }

    @Test
    public void ringtoneRequestMakesTheCopiedEpisodeTheDefaultRingtone() throws Exception {
        AudioItem item = new AudioItem(uri("episode1.wav"), "Episode one", "", AudioItem.TrackType.REMOTE);

        assertEquals(SetRingtoneService.RINGTONE_SET, setRingtone(item, RingtoneManager.TYPE_RINGTONE));

        // The default ringtone is now the MediaStore entry of the copy in the shared Ringtones folder.
        ContentResolver resolver = context.getContentResolver();
        // Reads the system setting for the default ringtone, which the service must have pointed
        // at its MediaStore row.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        try (Cursor row = resolver.query(ringtone, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("episode1.wav", string(row, MediaStore.MediaColumns.DISPLAY_NAME));
            // The regex accepts the folder with or without a trailing slash, so either "Ringtones"
            // or "Ringtones/" passes.
            assertTrue(string(row, MediaStore.MediaColumns.RELATIVE_PATH).matches("Ringtones/?"));
            assertEquals("Episode one", string(row, MediaStore.MediaColumns.TITLE));
            // The flags are read as strings: "1" for the requested ringtone type and "0" for
            // alarm, which was not requested.
            assertEquals("1", string(row, MediaStore.Audio.AudioColumns.IS_RINGTONE));
            assertEquals("0", string(row, MediaStore.Audio.AudioColumns.IS_ALARM));
        }
        try (InputStream in = resolver.openInputStream(ringtone)) {
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            // Reads in 256-byte chunks until read returns -1, so the whole copy is compared and
            // not just its first chunk.
            for (int n; (n = in.read(buffer)) != -1; ) {
                copy.write(buffer, 0, n);
            }
            assertArrayEquals(AUDIO, copy.toByteArray());
        }
    }

    private static String string(Cursor row, String column) {
        // getColumnIndexOrThrow makes a missing column fail the test with an exception instead of
        // reading index -1.
        return row.getString(row.getColumnIndexOrThrow(column));
    }

    @Test
    public void liveStreamOrMissingStorageIsRefused() throws Exception {
        // A STREAM item is refused, even though the server would answer its URI.
        AudioItem stream = new AudioItem(uri("live"), "Live", "", AudioItem.TrackType.STREAM);
        assertEquals(SetRingtoneService.ERROR, setRingtone(stream, RingtoneManager.TYPE_NOTIFICATION));

        // The second refusal comes from storage: the item is an ordinary REMOTE episode, but
        // storage is now unmounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        AudioItem episode = new AudioItem(uri("episode2.wav"), "Episode two", "", AudioItem.TrackType.REMOTE);
        assertEquals(SetRingtoneService.ERROR, setRingtone(episode, RingtoneManager.TYPE_ALARM));

        // Neither refused request may change a default, so both types still have none.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void failedCopyLeavesNoMediaStoreEntry() throws Exception {
        // A bare path with no host, so the copy cannot be fetched from the server.
        AudioItem missing = new AudioItem("/missing/episode.wav", "Missing", "", AudioItem.TrackType.REMOTE);
        assertEquals(SetRingtoneService.ERROR, setRingtone(missing, RingtoneManager.TYPE_RINGTONE));

        try (Cursor rows = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // Zero rows means the failed copy left no entry in the external audio table.
            assertEquals(0, rows.getCount());
        }
    }
}
