package com.cyrilia.microaggr.model;

/**
 * Conversions of the model times, which are seconds (from midnight of the first day).
 */
public class TimeConversion {

    private TimeConversion() {
    }

    /**
     * Seconds to "HH:MM:SS"; hours go past 23 for later days (90000 gives "25:00:00") and
     * negative times get a leading '-'.
     */
    public static String secToHHMMSS(int sec) {
        String sign = sec < 0 ? "-" : "";
        // The sign is written once, in front of the absolute value, so -90 gives "-00:01:30".
        int abs = Math.abs(sec);
        return String.format("%s%02d:%02d:%02d", sign, abs / 3600, (abs % 3600) / 60, abs % 60);
    }
}
