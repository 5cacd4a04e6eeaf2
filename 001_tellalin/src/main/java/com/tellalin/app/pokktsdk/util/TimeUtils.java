/*
 * Parses colon-separated durations into whole seconds.
 */
package com.tellalin.app.pokktsdk.util;

public final class TimeUtils {

    /**
     * Seconds of "HH:MM:SS", "MM:SS" or a plain number; 0 for anything else.
     */
    public static int parseDuration(String duration) {
        int seconds = 0;
        try {
            // 1:02:03 gives (1×60+2)×60+3 = 3723; an empty part or a fraction such as 5.5 gives 0.
            for (String part : duration.trim().split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
            return seconds;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
