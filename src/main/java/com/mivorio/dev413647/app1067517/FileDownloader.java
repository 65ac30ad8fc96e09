/*
 * Downloads one URL per request intent to a file on the IntentService worker thread and reports
 * each stage through LocalBroadcastManager. Every broadcast copies the request's extras and then
 * sets the source URI, so receivers can match it to their request. Cancel intents are handled in
 * onStartCommand on the main thread: they set the shared volatile cancelled flag and the current
 * progress listener's own flag, and the listener reports cancellation back through onProgress's
 * return value. fromUri and timestamp record the download in progress so that a cancel can target
 * it.
 */
package com.mivorio.dev413647.app1067517;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An <code>IntentService</code> to download files and report progress. It broadcasts 5 different messages:
 * <ul>
 *      <li><code>DOWNLOADING</code></li>
 *      <li><code>PROGRESS</code> when progress has been made in the download.</li>
 *      <li><code>DOWNLOADED</code></li>
 *      <li><code>CANCELLED</code></li>
 *      <li><code>ERROR</code></li>
 * </ul>
 * The messages are sent through {@link LocalBroadcastManager}.
 */
public class FileDownloader extends IntentService
{
    /**
     * A cancel with no FROM_URI extra hits whatever download is running; one with a URI must match
     * the current download and must not carry an older timestamp.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev413647.app1067517.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev413647.app1067517.FileDownloader.broadcast.DOWNLOADING";
    /**
     * Broadcast extra. The source URI of the download.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev413647.app1067517.extra.FROM_URI";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev413647.app1067517.FileDownloader.broadcast.PROGRESS";
    /**
     * Broadcast extra. The number of bytes so far downloaded.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev413647.app1067517.extra.PROGRESS_BYTES";
    /**
     * Broadcast extra. The total number of bytes to download.
     */
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev413647.app1067517.extra.TOTAL_BYTES";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev413647.app1067517.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev413647.app1067517.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev413647.app1067517.FileDownloader.broadcast.ERROR";
    /**
     * Broadcast extra. The message describing the error.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev413647.app1067517.extra.ERROR_MESSAGE";

    /**
     * Request extras, read in onHandleIntent; the timestamp is also read from cancel intents.
     */
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev413647.app1067517.extra.TIMESTAMP";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev413647.app1067517.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev413647.app1067517.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev413647.app1067517.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev413647.app1067517.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Created in onCreate; every broadcast goes through it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download so the main thread's cancel paths can reach the running transfer.
     */
    DownloadProgressListener progressListener;
    /**
     * Written by the worker for each request and read by onStartCommand on the main thread; it
     * keeps the last value after a download ends.
     */
    private volatile String fromUri;
    /**
     * Written by onStartCommand and onDestroy on the main thread while onHandleIntent, which clears
     * it for each download, reads it on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile long timestamp;
    /**
     * True while onHandleIntent runs a download, which then reports CANCELLED itself.
     */
    private volatile boolean downloading;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Marks any running transfer as cancelled when the service is destroyed.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String _fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long _timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                    // A zero timestamp on either side counts as missing, so the cancel applies.
                    // Example: cancel stamped 100 against a download stamped 150 gives 100 >= 150,
                    // false, and the cancel is ignored.
                    boolean isRecent = true;
                    if (_timestamp != 0 && timestamp != 0) {
                        isRecent = _timestamp >= timestamp;
                    }

                    // A null URI cancels unconditionally; an empty one never matches.
                    if (_fromUri == null || (_fromUri.length() > 0 && _fromUri.equals(fromUri) && isRecent)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // With no download running no worker will report, so the cancel is
                        // answered here with the last fromUri, which is null before any download.
                        if (!downloading) {
                            broadcastCancelled(fromUri, intent);
                        }
                    }
                }
            }
        }
        // Every intent, a cancel included, is passed to the base class, so the downloads queued
        // behind a cancel still run and the service stops once its queue is done.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A cancel has done its work in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Cleared per request so a cancel aimed at an earlier download does not stop this one.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        // overwrite defaults to true; a null MIME type list skips the content-type check.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // While this is true, onStartCommand leaves the CANCELLED broadcast to this thread;
        // cancelled is sampled before the flag drops.
        downloading = true;
        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        boolean wasCancelled = cancelled;
        downloading = false;

        // Cancellation wins over success: a returned file is not reported as DOWNLOADED.
        if (wasCancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null file means downloadFile has already broadcast ERROR.
        if (downloadedFile != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_DOWNLOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra(EXTRA_FROM_URI, fromUri);
            // Reports the resolved file, which differs from the requested path when that path was
            // a directory.
            broadcast.putExtra(FileDownloader.EXTRA_TO_PATH, downloadedFile.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Returns the target file, or null after broadcasting ERROR for an IOException.
     * IllegalArgumentException and other runtime failures propagate to the caller.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent)
    {
        if (fromUri == null || toPath == null) return null;

        File file = new File(toPath);

        if (file.isDirectory()) {
            // A directory target takes its file name from the URL.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }

        // An existing file is returned without a request or DOWNLOADING broadcast, so
        // onHandleIntent reports DOWNLOADED at once.
        if (!overwrite && file.exists()) {
            return file;
        }

        WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // Keeps Wi-Fi fully on during the transfer.
        final WifiManager.WifiLock wifiLock = wifiMan.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it whatever
                // happened.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e) {
                    // If the lock cannot be acquired, the download continues without it.
                    e.printStackTrace();
                }
            }

            // Broadcast a message saying we are downloading the file
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_DOWNLOADING);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra(EXTRA_FROM_URI, fromUri);
            broadcast.putExtra(FileDownloader.EXTRA_TO_PATH, file.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcast);

            // Initialize the progress listener, then request the file
            progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
            DownloadProgressListener listener = progressListener;
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // Rejection throws FileNotFoundException, an IOException, so the catch below
                // reports it as ERROR.
                if (unacceptableMimeTypes != null && HttpHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpHelper.writeToFile(connection, file, listener);
            }
            return file;
        }
        catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
        }
        finally {
            // Runs on every exit, including propagated runtime exceptions.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    /**
     * Request extras are copied first, so FROM_URI is always the URI passed here.
     */
    private void broadcastCancelled(String fromUri, Intent intent)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Request extras are copied first, so FROM_URI and the error message passed here override any
     * same-named extras.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent intent)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Passed to HttpHelper.writeToFile for one download; its own cancelled flag is set from the
     * main thread by onStartCommand and onDestroy.
     */
    final class DownloadProgressListener implements HttpHelper.ProgressListener
    {
        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;
        private Intent originalIntent;

        DownloadProgressListener(String fromUri, Intent originalIntent)
        {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize()
        {
            // Five percent of the total, at least 2 MiB. Example: 100 MiB total gives 5 MiB; 10
            // MiB total gives 512 KiB, so 2 MiB is used. Before setTotalBytes the total is 0,
            // giving 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes)
        {
            // After a cancel no further PROGRESS broadcasts are sent.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(FileDownloader.BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
                intent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);

                broadcastManager.sendBroadcast(intent);
            }
            // True once the download has been cancelled, which is how cancellation reaches the
            // transfer.
            return cancelled;
        }
    }
}
