/*
 * Timing helper where begin() pushes a start time onto a stack and end() pops the newest, so laps
 * nest like brackets and the inner end() closes the inner begin(). All stack access is
 * synchronized.
 */
package com.torletro.face.stats;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Locale;

/**
 * Nested stopwatch: begin() starts a lap, end() closes the latest one, prints the message with its
 * time and returns the time in ms.
 */
public class LogSink {
    private static final String TAG = "LogSink";

    /**
     * Gates only print(); end() still measures and returns the time when this is false.
     */
    public boolean verbose = true;
    private final ArrayDeque<Long> starts = new ArrayDeque<>();

    public synchronized void begin() {
        starts.push(SystemClock.elapsedRealtime());
    }

    public synchronized long end(String format, Object... args) {
        Long start = starts.poll();
        // An end() with no matching begin() reports 0 ms instead of failing.
        long elapsed = start == null ? 0 : SystemClock.elapsedRealtime() - start;
        print(String.format(Locale.US, format, args) + " (" + elapsed + " ms)");
        return elapsed;
    }

    public synchronized void reset() {
        starts.clear();
    }

    public void print(String msg) {
        if (verbose) {
            Log.i(TAG, msg);
        }
    }
}
