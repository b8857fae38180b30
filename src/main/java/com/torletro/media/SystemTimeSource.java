/*
 * The position is the last seekTo time plus the monotonic time elapsed since then, starting at 0
 * on construction, so the clock keeps running and never pauses. For example, 200 ms after
 * seekTo(5000000) it reads 5200000.
 */
package com.torletro.media;

import com.torletro.media.utility.CLUtility;

/**
 * A media clock that runs on the monotonic system time from the last seekTo, used when no audio
 * renderer drives the clock.
 */
class SystemTimeSource implements TimeSource {
    private long mBaseMediaUs;
    private long mBaseRealUs = CLUtility.monotonicTimeUS();

    @Override
    public synchronized long getCurrentPosition() {
        return mBaseMediaUs + (CLUtility.monotonicTimeUS() - mBaseRealUs);
    }

    @Override
    public synchronized void seekTo(long timeUs) {
        mBaseMediaUs = timeUs;
        mBaseRealUs = CLUtility.monotonicTimeUS();
    }
}
