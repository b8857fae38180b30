/*
 * A SeekBar that adds the custom drawable state state_enlarged once a finger has been down for 200
 * ms, and removes it on release or cancel, so a state-list drawable can show a larger thumb or
 * track during a long press.
 */
package com.torletro.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.torletro.powerdvd.PMA140804_01.R;

public class CustomSeekBar extends SeekBar {
    private static final int[] ENLARGED_STATE_SET = { R.attr.state_enlarged };

    public CustomSeekBar(Context context) {
        super(context);
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private boolean mEnlarged = false;
    public void setStateEnlarged(boolean enlarged) {
        // The drawable state is rebuilt only when the flag actually changes.
        boolean refresh = mEnlarged != enlarged;
        mEnlarged = enlarged;
        if (refresh) {
            refreshDrawableState();
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot for the merged enlarged state.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mEnlarged) {
            mergeDrawableStates(drawableState, ENLARGED_STATE_SET);
        }

        return drawableState;
    }

    private Handler mHandler = new Handler();
    private Runnable mEnlargeRunnable = new Runnable() {
        @Override
        public final void run() {
            setStateEnlarged(true);
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Delayed so that quick taps never enlarge the bar. Up or cancel within 200 ms
                // removes the pending runnable.
                mHandler.postDelayed(mEnlargeRunnable, 200);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mHandler.removeCallbacks(mEnlargeRunnable);
                setStateEnlarged(false);
                break;
        }

        return super.onTouchEvent(e);
    }
}
