/*
 * Measures the elapsed times of repeated operations and keeps their count, total, min and max.
 * startTracing() returns a tracer whose stopTracing() or close() adds one sample to the counter
 * and logs running stats at verbose level. createIf returns NOP_COUNTER when disabled; its tracer
 * records nothing and returns 0, so callers can use try-with-resources without branching.
 */
package com.torletro.media.utility;

import android.annotation.TargetApi;
import android.util.Log;

import java.util.concurrent.TimeUnit;

public class PerformanceCounter {
    // Common counter which like void implementation.
    // This can reduce unless if/else expressions.
    public static final PerformanceCounter NOP_COUNTER = new PerformanceCounter(null, null) {
        @Override
        public final Tracer startTracing() {
            return NOP_TRACER;
        }
    };

    private static final Tracer NOP_TRACER = new Tracer() {
        @Override
        public final long stopTracing() {
            return 0;
        }

        @Override
        public final void close() {
        }
    };

    public static PerformanceCounter create(String tag) {
        return create(tag, TimeUnit.MILLISECONDS);
    }

    public static PerformanceCounter create(String tag, TimeUnit timeUnit) {
        return new PerformanceCounter(tag, timeUnit);
    }

    public static PerformanceCounter createIf(boolean enabled, String tag) {
        return createIf(enabled, tag, TimeUnit.MILLISECONDS);
    }

    public static PerformanceCounter createIf(boolean enabled, String tag, TimeUnit timeUnit) {
        return (enabled) ? create(tag, timeUnit) : NOP_COUNTER;
    }

    /**
     * Start a timer to measure. The counter or nested object is not
     * thread-safe, so don't start another measurement in same counter
     * before the current ended.
     */
    public Tracer startTracing() {
        // Each call returns a new tracer timed from this moment.
        return new TracerImpl();
    }

    public long getMin() {
        return mMin;
    }

    public long getMax() {
        return mMax;
    }

    public long getTotalElapsed() {
        return scaleTimeUnit(mTotalElapsed);
    }

    public long getTimes() {
        return mTimes;
    }

    public long getAverage() {
        // Raw nanoseconds are averaged and then converted; e.g. two 1.4e6 ns samples give
        // round(2.8e6/2) = 1400000 ns, which MILLISECONDS.convert truncates to 1.
        return (mTimes > 0) ? scaleTimeUnit(Math.round(((double) mTotalElapsed) / mTimes)) : 0;
    }

    @TargetApi(19)
    public interface Tracer extends AutoCloseable {
        long stopTracing();

        // This method doesn't throw.
        @Override
        void close();
    }

    private long scaleTimeUnit(long nsTime) {
        // A null unit, as in NOP_COUNTER, makes every scaled value 0.
        return (mTimeUnit == null) ? 0 : mTimeUnit.convert(nsTime, TimeUnit.NANOSECONDS);
    }

    private PerformanceCounter(String tag, TimeUnit unit) {
        mTag = tag;
        mTimeUnit = unit;
    }

    /**
     * Helper class that measures elapsed time and records it into the enclosing counter.
     */
    class TracerImpl implements Tracer {
        private TracerImpl() {
            mStart = System.nanoTime();
        }

        @Override
        public long stopTracing() {
            long nanos = System.nanoTime() - mStart;
            // Marks this tracer as stopped, so a later close() does not record the same sample
            // again.
            mStart = -1;
            mTotalElapsed += nanos;
            long elapsed = scaleTimeUnit(nanos);
            // Min and max hold values already scaled to the counter's unit, so the comparison
            // happens after truncation.
            if (mMin > elapsed) {
                mMin = elapsed;
            }
            if (mMax < elapsed) {
                mMax = elapsed;
            }
            mTimes += 1;
            Log.v(mTag, "#" + getTimes() +
                    " elapsed:" + elapsed +
                    " total:" + getTotalElapsed() +
                    " avg/min/max:" + getAverage() + "/" + getMin() + "/" + getMax());
            return elapsed;
        }

        @Override
        public void close() {
            if (mStart >= 0) {
                stopTracing();
            }
        }

        private long mStart;
    }

    private final String mTag;
    private final TimeUnit mTimeUnit;
    /**
     * Until the first sample, getMin and getMax return these extremes rather than 0; the first
     * sample replaces both.
     */
    private long mMin = Long.MAX_VALUE;
    private long mMax = Long.MIN_VALUE;
    /**
     * Kept in nanoseconds so that conversion truncates once on read, not once per sample.
     */
    private long mTotalElapsed;
    private long mTimes;
}
