/*
 * Converts between seconds and GENA TIMEOUT header text, with 0 standing for infinite in both
 * directions.
 */
package com.torletro.dms.spark.upnp.event;

/**
 * GENA TIMEOUT header values.
 */
public final class Subscription {

    /** 1800 gives "Second-1800"; 0 or less gives "Second-infinite". */
    public static String toTimeoutHeaderValue(long seconds) {
        return seconds > 0 ? "Second-" + seconds : "Second-infinite";
    }

    /** "Second-1800" gives 1800, "Second-infinite" gives 0, a missing or bad value gives -1. */
    static long parseTimeoutHeaderValue(String value) {
        if (value == null) {
            return -1;
        }
        String v = value.trim();
        // The prefix match ignores case, so "second-60" also gives 60.
        if (!v.regionMatches(true, 0, "Second-", 0, 7)) {
            return -1;
        }
        v = v.substring(7);
        if (v.equalsIgnoreCase("infinite")) {
            return 0;
        }
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            // e.g. "Second-abc" fails to parse and gives -1.
            return -1;
        }
    }
}
