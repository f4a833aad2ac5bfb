/*
 * Pure formatting, with no state. Locale.US keeps ASCII digits whatever the device language is.
 */
package com.mivorio.dev712412.app984435;

import java.util.Locale;

/**
 * Formats playback positions and durations for the player's time views.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as m:ss, or h:mm:ss from one hour on; negative values show as 0:00. */
    public static String format(int millis) {
        // Truncates toward whole seconds. For example, 3723000 ms gives 3723 s, which is hours 1,
        // minutes 62 % 60 = 2 and seconds 3, so "1:02:03". 65999 ms gives "1:05".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
