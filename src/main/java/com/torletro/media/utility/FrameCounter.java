/*
 * Counts frames and, once at least one second has passed since the window began, hands the
 * observer the rate as frames per second times 100. The default observer logs it, and a null
 * observer falls back to it. tick() is called once per frame, and reset() restarts the window.
 */
package com.torletro.media.utility;

import android.util.Log;

/**
 * A helper class to count and to report fps.
 */
public class FrameCounter {
    public interface Observer {
        void onTick(int fps);
    }

    public FrameCounter() {
        this("FrameCounter");
    }

    public FrameCounter(String tag) {
        mTag = tag;
        mDefaultObserver = new LoggingObserver();
        mObserver = mDefaultObserver;
    }

    public void setObserver(Observer observer) {
        mObserver = observer != null? observer : mDefaultObserver;
    }

    public void tick() {
        mFrames += 1;
        long now = System.nanoTime();
        long diff = now - mLast;
        if (diff >= mInterval) {
            // The rate is scaled by 100 to keep two decimals in an int; e.g. 30 frames over 1.5e9
            // ns gives 30*100*1e9/1.5e9 = 2000, i.e. 20 fps.
            mObserver.onTick((int) (mFrames * 100 * NS_PER_SECOND / diff));
            mLast = now;
            mFrames = 0;
        }
    }

    public void reset() {
        mFrames = 0;
        mLast = System.nanoTime();
    }

    class LoggingObserver implements Observer {
        private LoggingObserver() {}

        @Override
        public void onTick(int fps) {
            Log.d(mTag, "fps = " + (fps / 100) + "." + (fps % 100));
        }
    }

    private final String mTag;
    private final Observer mDefaultObserver;
    private Observer mObserver;
    private long mLast = System.nanoTime();
    private int mFrames;
    private long mInterval = NS_PER_SECOND;

    private static final long NS_PER_SECOND = 1000000000L;
}
