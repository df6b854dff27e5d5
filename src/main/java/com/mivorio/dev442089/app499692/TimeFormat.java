package com.mivorio.dev442089.app499692;

import java.util.Locale;

/** Formats play times. */
final class TimeFormat {
    private TimeFormat() {
    }

    /** "m:ss", or "h:mm:ss" from one hour on; a negative time is "0:00". */
    static String format(int millis) {
        // Integer division drops the remainder. For example, 1999 ms shows as "0:01", and 3 723
        // 000 ms shows as "1:02:03".
        final int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
