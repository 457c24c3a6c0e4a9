package com.valdador.hdvideoplayer.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats dates, durations and byte counts for display.
 */
public class TimeAndDateUtility {

    /**
     * A date in milliseconds as day, month and year, e.g. "14 Jul 2017".
     */
    public static String humanReadableDate(long milliseconds) {
        return new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(new Date(milliseconds));
    }

    /**
     * A duration in milliseconds, given as text as the media store keeps it, as "mm:ss", or
     * "h:mm:ss" from one hour on. A missing duration reads as 0.
     */
    public static String parseTimeFromMilliseconds(String milliseconds) {
        long totalSeconds = milliseconds == null ? 0 : Long.parseLong(milliseconds) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * A byte count with one decimal and its unit: powers of 1000 (kB, MB) when si is true, else
     * powers of 1024 (KiB, MiB). Below one unit the bytes are given as they are, e.g. "512 B".
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }
}
