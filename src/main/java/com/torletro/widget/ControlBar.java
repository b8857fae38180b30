/*
 * Fades a control layer in and out and keeps the shown flag in step with it. setBarVisible and
 * hide cancel the pending auto-hide and call fade. fade starts an alpha animation, sets visibility
 * at once, and tells the listener when the animation ends if the bar is still headed the same way.
 * reset drops straight to hidden with no animation or callback.
 */
package com.torletro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

/**
 * A player's top or bottom control layer. It fades in and out, remembers whether it is shown and
 * tells a listener when a fade has ended.
 */
public class ControlBar extends RelativeLayout {
    public interface BarAnimationListener {
        void onBarShown();
        void onBarHidden();
    }

    private static final long FADE_DURATION = 200;
    private static final long AUTO_HIDE_DELAY = 3000;

    /** Whether the bar is shown, or is being faded in. */
    public boolean shown = false;
    private BarAnimationListener barAnimationListener = null;

    /**
     * Posted on the view's own queue by setBarVisible(false) and removed by every show, hide and
     * reset, so only the latest timer can hide the bar.
     */
    private final Runnable autoHide = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public ControlBar(Context context) {
        super(context);
    }

    public ControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ControlBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Starting the flag from the inflated visibility keeps the first show from fading in a bar
        // that is already visible.
        shown = getVisibility() == View.VISIBLE;
    }

    public void setBarAnimationListener(BarAnimationListener listener) {
        barAnimationListener = listener;
    }

    /**
     * Shows the bar. With stay it stays shown until hidden; without, it fades out again after a
     * few seconds (the callers' "shown, then hidden again on their own").
     */
    public void setBarVisible(boolean stay) {
        removeCallbacks(autoHide);
        fade(true);
        if (!stay) {
            // Fires after 3000 ms unless another show, hide or reset removes it first.
            postDelayed(autoHide, AUTO_HIDE_DELAY);
        }
    }

    public void show(boolean stay) {
        setBarVisible(stay);
    }

    public void hide() {
        removeCallbacks(autoHide);
        fade(false);
    }

    /** Fades the bar in or out; nothing happens when it is already in that state. */
    private void fade(final boolean visible) {
        // Both the flag and the real visibility must already match. If visibility was changed
        // directly, the fade still runs to bring them back in line.
        if (visible == shown && (getVisibility() == View.VISIBLE) == visible) {
            return;
        }
        // The flag changes before clearAnimation, so an end handler of the cancelled fade, if it
        // runs, finds the direction changed and stays quiet.
        shown = visible;
        clearAnimation();
        Animation fade = visible ? new AlphaAnimation(0.0f, 1.0f) : new AlphaAnimation(1.0f, 0.0f);
        fade.setDuration(FADE_DURATION);
        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // a later call may have turned the bar the other way meanwhile
                if (shown != visible || barAnimationListener == null) {
                    return;
                }
                if (visible) {
                    barAnimationListener.onBarShown();
                } else {
                    barAnimationListener.onBarHidden();
                }
            }
        });
        // the fading-out bar is still drawn while its animation runs
        startAnimation(fade);
        // INVISIBLE rather than GONE keeps the bar's space in the layout.
        setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /** Back to hidden at once, without fading or telling the listener. */
    public void reset() {
        removeCallbacks(autoHide);
        clearAnimation();
        shown = false;
        setVisibility(View.INVISIBLE);
    }
}
