package com.torletro.launch;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

/** What the user sees of a view, read from the laid-out view tree. */
public final class Screen {
    private Screen() {
    }

    /** Fails unless the view is shown, has a size and lies inside the screen once the pages have slid in. */
    public static void assertSeen(View view) {
        // The host's part: a second passes and its frames end the running scrolls.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            ((View) parent).computeScroll();
            ((View) parent).computeScroll();
        }
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        DisplayMetrics screen = view.getResources().getDisplayMetrics();
        assertTrue(view + " at " + at[0] + "," + at[1], view.isShown() && view.getWidth() > 0
                && view.getHeight() > 0 && at[0] >= 0 && at[1] >= 0
                && at[0] + view.getWidth() <= screen.widthPixels && at[1] + view.getHeight() <= screen.heightPixels);
    }

    /**
     * Taps the middle of a seen view through its window, as a finger does: whichever view lies
     * under that point takes the touch.
     */
    public static void tap(View view) {
        assertSeen(view);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View window = view.getRootView();
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            window.dispatchTouchEvent(event);
            event.recycle();
        }
        ShadowLooper.idleMainLooper();
    }
}
