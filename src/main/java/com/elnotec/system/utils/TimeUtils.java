package com.elnotec.system.utils;

public final class TimeUtils {

    /**
     * Seconds since the epoch, with milliseconds as the fraction.
     */
    public static double currentTime() {
        return System.currentTimeMillis() / 1000.0;
    }

    /**
     * Whole seconds since the epoch.
     */
    public static long currentTimestamp() {
        return System.currentTimeMillis() / 1000;
    }
}
