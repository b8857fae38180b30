/*
 * Assertions about what a user sees and can do on a laid-out view tree. assertSeen runs the main
 * looper for a second and applies pending scrolls, then checks that the view lies wholly on
 * screen; assertSeenApart, assertReadable and tap all build on it. The readability check reduces
 * every drawable under the text's middle to one ARGB colour, composites them bottom to top, draws
 * the text colour over the result and compares relative luminances. No method keeps state between
 * calls.
 */
package com.torletro.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

/** What the user sees of a view, read from the laid-out view tree. */
public final class Screen {
    /** A phone's screen, 1080x1920 at 480 dpi: a whole settings page shows on it. */
    public static final String PHONE = "w360dp-h640dp-xxhdpi";

    private Screen() {
    }

    /** Fails unless the view is shown, has a size and lies inside the screen once the pages have slid in. */
    public static void assertSeen(View view) {
        // The host's part: a second passes and its frames end the running scrolls.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // computeScroll is called on every ancestor up to the root, so scroll positions are
        // applied before the location is read.
        for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            ((View) parent).computeScroll();
            ((View) parent).computeScroll();
        }
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        DisplayMetrics screen = view.getResources().getDisplayMetrics();
        // The whole view must fit the display; for example, a 200 px wide view at x = 900 ends at
        // 1100, past the phone's 1080 px, and fails.
        assertTrue(view + " at " + at[0] + "," + at[1], view.isShown() && view.getWidth() > 0
                && view.getHeight() > 0 && at[0] >= 0 && at[1] >= 0
                && at[0] + view.getWidth() <= screen.widthPixels && at[1] + view.getHeight() <= screen.heightPixels);
    }

    /** Each view is seen whole, and none lies over another. */
    public static void assertSeenApart(View... views) {
        // Each view is checked against every earlier one, so n views make n(n-1)/2 comparisons.
        Rect[] rects = new Rect[views.length];
        for (int i = 0; i < views.length; i++) {
            assertSeen(views[i]);
            int[] at = new int[2];
            views[i].getLocationOnScreen(at);
            rects[i] = new Rect(at[0], at[1], at[0] + views[i].getWidth(), at[1] + views[i].getHeight());
            for (int j = 0; j < i; j++) {
                // Rect.intersects needs a real overlap, so two views that only touch edge to edge
                // pass.
                assertFalse(views[i] + " " + rects[i] + " over " + views[j] + " " + rects[j], Rect.intersects(rects[i], rects[j]));
            }
        }
    }

    /**
     * Fails unless the text view is seen and its text colour stands out from the colour behind it:
     * a luminance contrast of at least 4.5:1 (the WCAG level for body text). Whether the text fits
     * is not checked: Robolectric's default (LEGACY) graphics measure a character as one pixel.
     */
    public static void assertReadable(TextView view) {
        assertSeen(view);
        int back = backdrop(view);
        // The text colour is composited first, so translucent text is judged as drawn: black at
        // alpha 128 over white becomes #7F7F7F, about 4.0:1, and fails.
        int text = over(view.getCurrentTextColor(), back);
        double ratio = contrast(text, back);
        // Masking with 0xFFFFFF leaves the alpha out of the message.
        assertTrue(String.format("\"%s\": #%06X on #%06X is %.2f:1", view.getText(),
                text & 0xFFFFFF, back & 0xFFFFFF, ratio), ratio >= 4.5);
    }

    /**
     * The colour behind the view's middle, from the view tree: its own background over, level by
     * level up to the window, the shown siblings drawn before its branch that cover that point
     * (their background, an ImageView's image on it) and the parent's background; the decor view's
     * background is the window's.
     */
    private static int backdrop(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // The sample point is the view's middle in screen pixels, with integer division.
        int x = at[0] + view.getWidth() / 2;
        int y = at[1] + view.getHeight() / 2;
        // Order matters, because source-over is not commutative.
        List<Integer> layers = new ArrayList<>(); // the topmost first
        layers.add(colour(view.getBackground()));
        // The walk stops at the topmost view, whose parent is not a ViewGroup.
        for (View branch = view; branch.getParent() instanceof ViewGroup; branch = (View) branch.getParent()) {
            ViewGroup parent = (ViewGroup) branch.getParent();
            // A sibling with a lower index is drawn earlier, so it lies beneath the branch; going
            // down from the nearest index keeps the list topmost first.
            for (int i = parent.indexOfChild(branch) - 1; i >= 0; i--) {
                View sibling = parent.getChildAt(i);
                // Reusing the array is harmless, as x and y were already taken from it.
                sibling.getLocationOnScreen(at);
                if (sibling.isShown() && x >= at[0] && x < at[0] + sibling.getWidth()
                        && y >= at[1] && y < at[1] + sibling.getHeight()) {
                    if (sibling instanceof ImageView) {
                        // The image is drawn above the sibling's own background, so it is listed
                        // first.
                        layers.add(colour(((ImageView) sibling).getDrawable()));
                    }
                    layers.add(colour(sibling.getBackground()));
                }
            }
            layers.add(colour(parent.getBackground()));
        }
        int back = 0;
        // Compositing starts from transparent at the bottom; for example, layers [#80000000,
        // #FFFFFFFF] give white first, then #FF7F7F7F.
        for (int i = layers.size() - 1; i >= 0; i--) {
            back = over(layers.get(i), back);
        }
        // The contrast formula needs an opaque backdrop, so a stack with nothing opaque in it
        // fails here.
        assertEquals(view + ": its window's background is opaque", 255, Color.alpha(back));
        return back;
    }

    /** The luminance contrast ratio of two opaque colours: 1 (none) to 21 (black on white). */
    private static double contrast(int a, int b) {
        double la = luminance(a);
        double lb = luminance(b);
        // For example, black on white gives (1 + 0.05) / (0 + 0.05) = 21.
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    /** A user's tap at the middle of the view, through its window as a finger's would go. */
    public static void tap(View view) {
        assertSeen(view);
        int[] at = new int[2];
        // Window coordinates, because the root view dispatches touches in its window's frame.
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long now = SystemClock.uptimeMillis();
        // Down and up at the same instant and point, with no move, make a click and not a long
        // press or a drag.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            root.dispatchTouchEvent(event);
            // Events come from a pool, and recycle returns each one to it.
            event.recycle();
        }
        // A view posts its click handling on release, so the looper must idle before the tap takes
        // effect.
        ShadowLooper.idleMainLooper();
    }

    /** The colour a drawable paints (a picture's average), 0 for none. */
    private static int colour(Drawable drawable) {
        if (drawable == null) {
            return 0;
        }
        if (drawable instanceof ColorDrawable) {
            return ((ColorDrawable) drawable).getColor();
        }
        // Any other layer is painted over what lies below it; the mask layer is skipped because it
        // is never drawn.
        if (drawable instanceof LayerDrawable) { // a ripple too: its mask is not drawn
            LayerDrawable layers = (LayerDrawable) drawable;
            int colour = 0;
            // Layer 0 is drawn first, so each later layer goes over the result so far.
            for (int i = 0; i < layers.getNumberOfLayers(); i++) {
                if (layers.getId(i) != android.R.id.mask) {
                    colour = over(colour(layers.getDrawable(i)), colour);
                }
            }
            return colour;
        }
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            long a = 0;
            long r = 0;
            long g = 0;
            long b = 0;
            // Colours are weighted by alpha, so transparent pixels do not darken the average.
            for (int pixel : pixels) {
                a += Color.alpha(pixel);
                r += Color.red(pixel) * Color.alpha(pixel);
                g += Color.green(pixel) * Color.alpha(pixel);
                b += Color.blue(pixel) * Color.alpha(pixel);
            }
            // The alpha is the mean over all pixels; for example, half opaque red and half
            // transparent pixels give alpha 127 and pure red.
            return a == 0 ? 0 : Color.argb((int) (a / pixels.length), (int) (r / a), (int) (g / a), (int) (b / a));
        }
        // Any other drawable type fails the test instead of being guessed at.
        throw new AssertionError("the colour " + drawable + " paints is not known here");
    }

    /** A colour drawn over another (Porter-Duff source-over). */
    private static int over(int color, int back) {
        float a = Color.alpha(color) / 255f;
        // b is the part of the back colour that shows through the top colour's coverage.
        float b = Color.alpha(back) / 255f * (1 - a);
        if (a + b == 0) {
            // Both colours are fully transparent, and returning here avoids dividing by zero.
            return 0;
        }
        // For example, red at alpha 128 over opaque blue gives alpha 255, red 128 and blue 127.
        return Color.argb(Math.round((a + b) * 255),
                Math.round((Color.red(color) * a + Color.red(back) * b) / (a + b)),
                Math.round((Color.green(color) * a + Color.green(back) * b) / (a + b)),
                Math.round((Color.blue(color) * a + Color.blue(back) * b) / (a + b)));
    }

    /**
     * Relative luminance from 0 (black) to 1 (white), weighting green most, as the eye does.
     */
    private static double luminance(int color) {
        return 0.2126 * linear(Color.red(color)) + 0.7152 * linear(Color.green(color))
                + 0.0722 * linear(Color.blue(color));
    }

    private static double linear(int channel) {
        double c = channel / 255.0;
        // Converts an sRGB channel to linear light; 0 maps to 0 and 255 maps to 1.
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }
}
