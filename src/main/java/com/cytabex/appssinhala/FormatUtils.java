package com.cytabex.appssinhala;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Time and byte-count texts for the screens.
 */
public final class FormatUtils {

    private FormatUtils() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
    public static String formatMillis(int millis) {
        return formatSeconds(Math.max(millis, 0) / 1000);
    }

    /** Seconds as "m:ss", or "h:mm:ss" from an hour on. */
    public static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /** Bytes in the units of a progress bar (kilobytes), so large files fit an int. */
    public static int toProgressUnits(long bytes) {
        return (int) (bytes / 1024);
    }

    /** The format with the two sizes filled in, as in "Downloading 1.2 MB of 3.4 MB". */
    public static String formatByteProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /** The format with the size filled in, as in "Downloading 1.2 MB". */
    public static String formatByteCount(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }
}
