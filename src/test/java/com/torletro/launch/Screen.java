package com.torletro.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowLooper;

/** What the user sees of a view, read from the laid-out view tree. */
public final class Screen {
    /**
     * A phone's screen, 1080x1920 at 480 dpi: a test that reads pixels (backdrop, assertReadable)
     * runs on it with NATIVE graphics, Robolectric's real drawing.
     */
    public static final String PHONE = "w360dp-h640dp-xxhdpi";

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

    /** Fails unless the view is seen and its whole text fits inside it: no line cut off or ellipsized. */
    public static void assertTextHasRoom(TextView view) {
        assertSeen(view);
        Layout layout = view.getLayout();
        assertNotNull(view.toString(), layout);
        int width = view.getWidth() - view.getTotalPaddingLeft() - view.getTotalPaddingRight();
        int height = view.getHeight() - view.getTotalPaddingTop() - view.getTotalPaddingBottom();
        String what = "\"" + view.getText() + "\" (" + layout.getLineCount() + " lines, " + layout.getHeight()
                + " px high) in " + width + "x" + height;
        for (int line = 0; line < layout.getLineCount(); line++) {
            assertEquals(what, 0, layout.getEllipsisCount(line));
            assertTrue(what + ": line " + line + " is " + layout.getLineWidth(line) + " px wide",
                    layout.getLineWidth(line) <= width);
        }
        assertTrue(what, layout.getHeight() <= height);
    }

    /**
     * Fails unless the text has room and stands out from what is drawn behind it: a luminance
     * contrast of at least 4.5:1 (the WCAG level for body text) between its colour and the backdrop.
     */
    public static void assertReadable(TextView view) {
        assertTextHasRoom(view);
        int back = backdrop(view);
        int text = over(view.getCurrentTextColor(), back);
        double ratio = contrast(text, back);
        assertTrue(String.format("\"%s\": #%06X on #%06X is %.2f:1", view.getText(),
                text & 0xFFFFFF, back & 0xFFFFFF, ratio), ratio >= 4.5);
    }

    /** The view drawn as the screen shows it (real pixels: the test runs with NATIVE graphics). */
    public static Bitmap shot(View view) {
        assertEquals("pixels are drawn only with NATIVE graphics", GraphicsMode.Mode.NATIVE,
                ConfigurationRegistry.get(GraphicsMode.Mode.class));
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The colour behind the view: its window drawn without it, averaged over the view's place. */
    public static int backdrop(View view) {
        View root = view.getRootView();
        int visibility = view.getVisibility();
        view.setVisibility(View.INVISIBLE);
        Bitmap window = shot(root);
        view.setVisibility(visibility);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long r = 0;
        long g = 0;
        long b = 0;
        int n = 0;
        for (int y = Math.max(0, at[1]); y < Math.min(window.getHeight(), at[1] + view.getHeight()); y++) {
            for (int x = Math.max(0, at[0]); x < Math.min(window.getWidth(), at[0] + view.getWidth()); x++) {
                int pixel = window.getPixel(x, y);
                r += Color.red(pixel);
                g += Color.green(pixel);
                b += Color.blue(pixel);
                n++;
            }
        }
        assertTrue(view + " lies outside its window", n > 0);
        return Color.rgb((int) (r / n), (int) (g / n), (int) (b / n));
    }

    /** The luminance contrast ratio of two opaque colours: 1 (none) to 21 (black on white). */
    public static double contrast(int a, int b) {
        double la = luminance(a);
        double lb = luminance(b);
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    /** A user's tap at the middle of the view, through its window as a finger's would go. */
    public static void tap(View view) {
        assertSeen(view);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            root.dispatchTouchEvent(event);
            event.recycle();
        }
        ShadowLooper.idleMainLooper();
    }

    private static int over(int color, int back) {
        float alpha = Color.alpha(color) / 255f;
        return Color.rgb(Math.round(Color.red(color) * alpha + Color.red(back) * (1 - alpha)),
                Math.round(Color.green(color) * alpha + Color.green(back) * (1 - alpha)),
                Math.round(Color.blue(color) * alpha + Color.blue(back) * (1 - alpha)));
    }

    private static double luminance(int color) {
        return 0.2126 * linear(Color.red(color)) + 0.7152 * linear(Color.green(color))
                + 0.0722 * linear(Color.blue(color));
    }

    private static double linear(int channel) {
        double c = channel / 255.0;
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }
}
