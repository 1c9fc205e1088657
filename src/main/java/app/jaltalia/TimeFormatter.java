/*
 * Splits a millisecond count into hours, minutes and seconds, truncating each step, e.g. 65999
 * becomes 65 s and then "1:05"; negative input is clamped to "0:00".
 */
package app.jaltalia;

/** Formats a playback time for the player's time labels, e.g. "3:07" or "1:02:09". */
final class TimeFormatter {
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds)
                : String.format("%d:%02d", minutes, seconds);
    }
}
