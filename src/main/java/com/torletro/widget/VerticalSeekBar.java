/*
 * A SeekBar drawn and operated vertically, with the minimum at the bottom. Width and height are
 * swapped in the measure and size callbacks and the canvas is rotated, so the superclass still
 * lays out a horizontal bar. Touch handling maps the Y coordinate to progress itself and reports
 * to the listener this class keeps, because the superclass is never given that listener.
 */
package com.torletro.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {

    /**
     * Holds the last value reported by setProgressAndThumb and is used to suppress repeat
     * notifications.
     */
    private int mProgress = 0;

    public VerticalSeekBar(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Swapped so that the superclass sizes its track along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating by -90° turns the horizontal drawing upward, and translating by -height shifts
        // it back into view, so progress grows from bottom to top.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    private OnSeekBarChangeListener mListener;

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        mListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int progressFromY = getProgressFromY(event.getY());
                setProgress(progressFromY);

                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                    mListener.onProgressChanged(this, progressFromY, true);
                }

                setPressed(true);
                setSelected(true);
                break;

            case MotionEvent.ACTION_MOVE:
                // The superclass receives move and cancel events but not down or up, and has no
                // listener of its own to call.
                super.onTouchEvent(event);

                int progress = getProgressFromY(event.getY());
                setProgress(progress);

                if (mListener != null) {
                    mListener.onProgressChanged(this, progress, true);
                }

                onSizeChanged(getWidth(), getHeight(), 0, 0);
                setPressed(true);
                setSelected(true);
                break;

            case MotionEvent.ACTION_UP:
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }

                setPressed(false);
                setSelected(false);
                break;

            case MotionEvent.ACTION_CANCEL:
                super.onTouchEvent(event);

                setPressed(false);
                setSelected(false);
                break;
        }

        // Every event is consumed while the bar is enabled.
        return true;
    }

    @Override
    public void setProgress(int progress) {
        super.setProgress(progress);

        // hack to update the thumb position
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    public synchronized void setProgressAndThumb(int progress) {
        setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        // Notifies only when the value differs from the last one passed here, so calling with 40
        // twice reports once, flagged as coming from the user.
        if (progress != mProgress) {
            mProgress = progress;
            if (mListener != null)
                mListener.onProgressChanged(this, progress, true);
        }
    }

    public synchronized void setMaximum(int max) {
        setMax(max);
    }

    public synchronized int getMaximum() {
        return getMax();
    }

    /**
     * Single place to get progress based on Y coordinate
     */
    private int getProgressFromY(float y) {
        // Inverts Y: with max 100, height 400 and y 100, progress is 100 - 25 = 75. The result is
        // then clamped to 0..100 whatever the max is.
        int progress = getMax() - (int) (getMax() * y / getHeight());

        if (progress < 0)
            progress = 0;
        if (progress > 100)
            progress = 100;
        // Return the progress
        return progress;
    }
}
