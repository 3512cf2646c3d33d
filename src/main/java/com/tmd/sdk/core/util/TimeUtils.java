package com.tmd.sdk.core.util;

import java.util.Locale;

public final class TimeUtils {

    private TimeUtils() { }

    /**
     * @return the wall-clock time in epoch milliseconds
     */
    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Formats a duration for display, e.g. "45s", "3m 20s" or "1h 05m".
     *
     * @param seconds duration in seconds
     * @return formatted duration
     */
    public static String formatDuration(double seconds) {
        long total = Math.round(seconds);
        if (total < 60) {
            return String.format(Locale.ENGLISH, "%ds", total);
        } else if (total < 3600) {
            return String.format(Locale.ENGLISH, "%dm %02ds", total / 60, total % 60);
        } else {
            return String.format(Locale.ENGLISH, "%dh %02dm", total / 3600, (total % 3600) / 60);
        }
    }
}
