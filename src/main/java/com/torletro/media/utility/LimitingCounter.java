/*
 * Keeps a limit fixed at construction and a count that clear() sets back to zero.
 */
package com.torletro.media.utility;

/**
 * Counts events up to a limit; reports when the limit has been reached.
 */
public class LimitingCounter {
    private final int mLimit;
    private int mCount;

    public LimitingCounter(int limit) {
        mLimit = limit;
    }

    public void clear() {
        mCount = 0;
    }
}
