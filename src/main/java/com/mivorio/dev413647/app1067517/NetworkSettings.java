package com.mivorio.dev413647.app1067517;

import android.os.Environment;

/**
 * The download settings. They ship with the app as the defaults below; the app has no screen that
 * changes them.
 */
public final class NetworkSettings {
    /** Episodes may be downloaded to, and deleted from, the cache. */
    static final boolean DOWNLOADS_ALLOWED = true;
    /** Downloaded files are kept and used; the app downloads over Wi-Fi (FileDownloader holds a Wi-Fi lock). */
    static final boolean WIFI_ONLY = true;
    /** Downloads left QUEUED are started again when a list is opened. */
    static final boolean RESUME_DOWNLOADS = true;

    private NetworkSettings() {
    }

    public static boolean isDownloadAllowed() {
        return DOWNLOADS_ALLOWED;
    }

    public static boolean isWifiOnly() {
        return WIFI_ONLY;
    }

    public static boolean shouldResumeDownloads() {
        return RESUME_DOWNLOADS;
    }

    /** True when the shared storage that holds the downloads is mounted for writing. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
