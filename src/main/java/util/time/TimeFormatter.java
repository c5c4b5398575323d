package util.time;

import java.util.Locale;

public class TimeFormatter {
    /**
     * Formats a duration in milliseconds as minutes and seconds, m:ss.
     */
    public static String formatTime(long millis) {
        long totalSeconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
