package com.garriza.jozz;

/**
 * Formats a time in milliseconds as m:ss, for example 65000 as "1:05".
 */
final class TimeFormatter {

    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
