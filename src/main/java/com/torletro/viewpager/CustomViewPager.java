/*
 * A ViewPager whose page-change animations use fixed durations, and which can block touch paging
 * either by caller choice or for 800 ms after a programmatic page change. The constructor uses
 * reflection to swap the pager's internal scroller for a FixedSpeedScroller. setCurrentItem then
 * picks a ScrollSpeed before delegating, and the scroller applies that speed to every scroll
 * whatever duration the pager requests. If reflection fails, mScroller stays null and stock pager
 * timing is used.
 */
package com.torletro.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class CustomViewPager extends ViewPager {
    private boolean mPagingEnabled = true;
    /**
     * True while a programmatic page change is settling; both touch methods ignore input during
     * this time.
     */
    private boolean mIsFixedScrolling = false;
    private FixedSpeedScroller mScroller = null;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPagingEnabled = true;
        try {
            // Replaces the private scroller field, using the pager's own static interpolator so
            // that only the timing differs.
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);
            mScroller = new FixedSpeedScroller(getContext(), (Interpolator) interpolatorField.get(null));
            scrollerField.set(this, mScroller);
        } catch (Exception e) {
            mScroller = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.mPagingEnabled && !mIsFixedScrolling) {
            try {
                // Exceptions thrown by the pager's touch handling are swallowed and reported as
                // unhandled.
                return super.onTouchEvent(event);
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.mPagingEnabled && !mIsFixedScrolling) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    /**
     * Calls super directly, so this path animates in the 10 ms SHORT duration and does not start
     * the 800 ms touch lock.
     */
    @Override
    public void setCurrentItem(int item) {
        if (mScroller != null) {
            mScroller.setDuration(ScrollSpeed.SHORT);
            super.setCurrentItem(item, true);
        } else {
            super.setCurrentItem(item);
        }
    }

    /**
     * Blocks touch for 800 ms, with the reset running on a background thread. A smooth request
     * takes 600 ms; a non-smooth one is still animated, but in 10 ms.
     */
    @Override
    public final void setCurrentItem(int item, boolean smoothScroll) {
        mIsFixedScrolling = true;
        if (mScroller != null) {
            mScroller.setDuration(smoothScroll ? ScrollSpeed.NORMAL : ScrollSpeed.SHORT);
            super.setCurrentItem(item, true);
        } else {
            super.setCurrentItem(item, smoothScroll);
        }
        new Thread(new Runnable() {
            public final void run() {
                try {
                    Thread.sleep(800);
                } catch (InterruptedException e) {
                } finally {
                    mIsFixedScrolling = false;
                }
            }
        }).start();
    }

    public void setPagingEnabled(boolean enabled) {
        this.mPagingEnabled = enabled;
    }

    enum ScrollSpeed {
        SHORT(10),
        NORMAL(600),
        LONG(1000);

        int duration;

        ScrollSpeed(int duration) {
            this.duration = duration;
        }
    }

    /**
     * Both forms of startScroll replace the requested duration with mDuration.
     */
    final static class FixedSpeedScroller extends Scroller {
        private int mDuration = ScrollSpeed.SHORT.duration;

        public FixedSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        /**
         * A null speed keeps the previous duration.
         */
        public final void setDuration(ScrollSpeed speed) {
            if (speed != null) {
                mDuration = speed.duration;
            }
        }

        @Override
        public final void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public final void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }
    }
}
