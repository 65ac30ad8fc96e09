package com.mivorio.dev413647.app1067517;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for playback times and download sizes.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** A position in ms as "m:ss", or "h:mm:ss" from one hour on; negative values give "0:00". */
    public static String formatTime(int millis) {
        return formatDuration(Math.max(millis, 0) / 1000);
    }

    /** A length in seconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatDuration(int seconds) {
        int s = Math.max(seconds, 0);
        if (s >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        }
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /** Bytes as the int units (KB) of a ProgressBar, so that large files fit its range. */
    public static int toProgressUnits(long bytes) {
        return (int) Math.min(bytes / 1024, Integer.MAX_VALUE);
    }

    /** format has one %s, e.g. "Downloading %s", filled with the size, e.g. "1.2 MB". */
    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** format has two %s, e.g. "Downloading %1$s of %2$s", filled with the two sizes. */
    public static String formatProgress(Context context, long bytes, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, total));
    }
}
