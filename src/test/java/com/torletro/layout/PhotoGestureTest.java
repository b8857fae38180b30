/*
 * Feeds synthetic one- and two-finger touch sequences to the photo player's touch layer. It then
 * checks the current image effect's target values and the swipe callbacks sent to the page script.
 * Each gesture first waits in settle for any pending draw to end, since a touch that starts during
 * a draw is dropped. show replays the page's side of stepping to another photo: it releases the
 * previous id, loads the file under the next id and makes it the current effect, so later gestures
 * act on the new effect.
 */
package com.torletro.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.torletro.huf4android.PhotoPlayerBridge;
import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.powerdvd.PMA140804_01.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 26: on the photo canvas a drag swipes to the neighbours, a pinch zooms and pans, a twist rotates. */
@RunWith(AppTestRunner.class)
public class PhotoGestureTest {

    /** Sends a touch with one or two pointers, given as x, y pairs. */
    static void touch(View view, int action, float... xy) {
        // Pointer ids run from 0 to count - 1 in argument order. An odd trailing value is dropped
        // by the integer division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // Down time and event time are equal, precision is 1 on both axes, and meta state,
        // buttons, device, edge flags, source and flags are all 0.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** One finger dragged horizontally in five steps, once the canvas has no draw pending. */
    static void drag(View view, PhotoPlayerController controller, float fromX, float toX, float y) throws Exception {
        PhotoPlayerControllerTest.settle(controller);
        touch(view, MotionEvent.ACTION_DOWN, fromX, y);
        for (int i = 1; i <= 5; i++) {
            // Each step moves an equal fifth of the distance. For example, a drag from 350 to 50
            // passes through 290, 230, 170, 110 and 50 before the UP at 50.
            touch(view, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, y);
        }
        touch(view, MotionEvent.ACTION_UP, toX, y);
    }

    /** Two fingers put down at from (x1, y1, x2, y2), moved to to and lifted, once no draw is pending. */
    static void twoFingers(View view, PhotoPlayerController controller, float[] from, float[] to) throws Exception {
        PhotoPlayerControllerTest.settle(controller);
        // Puts pointer index 1 into the action's index bits, so that POINTER_DOWN and POINTER_UP
        // refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(view, MotionEvent.ACTION_DOWN, from[0], from[1]);
        touch(view, MotionEvent.ACTION_POINTER_DOWN | second, from);
        // A single MOVE carries both pointers' final positions, so the whole pinch or twist
        // happens in one step.
        touch(view, MotionEvent.ACTION_MOVE, to);
        touch(view, MotionEvent.ACTION_POINTER_UP | second, to);
        touch(view, MotionEvent.ACTION_UP, to[0], to[1]);
    }

    /** The page's go(): the shown image is released, the next file loads under the next id and becomes current. */
    static PhotoPlayerController.ImageEffect show(Page page, File file, int id) throws Exception {
        PhotoPlayerBridge photos = page.js("HUFPHOTOPLAYER");
        PhotoPlayerController controller = page.js("HUFPHOTOPLAYERCONTROLLER");
        page.scripts().clear();
        // Ids go up by one for each photo shown, so the image to release is always id - 1.
        photos.releaseImage(String.valueOf(id - 1));
        controller.setCurrentImagePath(file.getPath());
        photos.loadImage(file.getPath(), String.valueOf(id), "0", true);
        // The image becomes the current effect only after the completion callback for this id has
        // arrived. Clearing the scripts before and after keeps later lookups from matching stale
        // calls.
        assertTrue(PhotoPlayerControllerTest.await(page, "huf.pal.PhotoPlayer.onImgLoadComplete").contains("(\"" + id + "\""));
        page.scripts().clear();
        return PhotoPlayerControllerTest.current(page, id);
    }

    @Test
    public void dragSwipesToNeighboursPinchZoomsAndPansTwistRotates() throws Exception {
        File first = PhotoPlayerControllerTest.photo("first.jpg", 400, 300);
        File second = PhotoPlayerControllerTest.photo("second.jpg", 400, 300);
        Page page = PhotoPlayerControllerTest.showPhoto(first);
        PhotoPlayerController controller = page.js("HUFPHOTOPLAYERCONTROLLER");
        controller.updatePhotoCount(2);
        PhotoPlayerControllerTest.current(page, 1);
        View canvas = controller.getRootView().findViewById(R.id.photoPlayerUI);
        float cx = canvas.getWidth() / 2f, cy = canvas.getHeight() / 2f;

        // An unzoomed photo cannot pan: a drag to the left past the threshold asks the page for the
        // next photo, which loads; a drag to the right asks for the previous one.
        drag(canvas, controller, cx + 150, cx - 150, cy);
        // The step goes to the page as a quoted string: "1" for the next photo and "-1" for the
        // previous one.
        assertTrue(page.script("huf.PhotoPlayerController.onScrollToNextPhoto").contains("(\"1\")"));
        show(page, second, 2);
        drag(canvas, controller, cx - 150, cx + 150, cy);
        assertTrue(page.script("huf.PhotoPlayerController.onScrollToNextPhoto").contains("(\"-1\")"));
        // The first file comes back under a new id, 3, after id 2 is released.
        PhotoPlayerController.ImageEffect image = show(page, first, 3);

        // Two fingers spreading to twice their distance zoom to twice the fitted scale.
        float fitted = image.scaleValue.targetValue;
        // The fingers start 100 px apart and end 200 px apart, a ratio of 2, which is why the
        // target scale doubles.
        twoFingers(canvas, controller, new float[] {cx - 50, cy, cx + 50, cy}, new float[] {cx - 100, cy, cx + 100, cy});
        assertEquals(2 * fitted, image.scaleValue.targetValue, 0.001f);

        // Zoomed in, a short drag pans the photo within its bounds instead of swiping.
        drag(canvas, controller, cx - 50, cx + 50, cy);
        assertNull(page.script("huf.PhotoPlayerController.onScrollToNextPhoto"));
        // Dragging from left to right pushes the horizontal offset positive, and the page receives
        // no swipe.
        assertTrue(image.moveX.targetValue > 0);

        // Two fingers turning by 45 degrees clockwise rotate the photo a quarter turn.
        twoFingers(canvas, controller, new float[] {cx - 50, cy, cx + 50, cy}, new float[] {cx - 50, cy, cx + 20.7f, cy + 70.7f});
        // The first finger stays at cx - 50, and the second ends 70.7 px right and 70.7 px down
        // from it, which is 45 degrees clockwise. The result is expected to be 0.5 half turns.
        // Taking the value modulo 2 ignores whole turns.
        assertEquals(0.5f, image.angle.targetValue % 2f, 0f);
    }
}
