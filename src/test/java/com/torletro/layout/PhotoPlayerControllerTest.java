/*
 * Drives the photo player end to end under Robolectric. photo writes a flat-colour JPEG. showPhoto
 * opens the player page, raises its surface callbacks and loads the file as image 1. current
 * replays what the page script does after a load completes. The app's load work comes back from
 * other threads, so await and settle poll with short sleeps rather than idling the looper once.
 * The tests cover the load callbacks, the fitted draw on a recording canvas, taps, buttons and
 * media keys that call the page script, the delete popup, sharing and the slideshow button state.
 */
package com.torletro.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.torletro.huf4android.PhotoPlayerBridge;
import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.spark.browse2.MediaBrowser;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** Job 26: the photo viewer loads a photo, zooms, rotates, steps, runs a slideshow, deletes and shares. */
@RunWith(AppTestRunner.class)
public class PhotoPlayerControllerTest {

    public static File photo(String name, int width, int height) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "photos");
        dir.mkdirs();
        // A file with the same name is overwritten, since FileOutputStream truncates it.
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(90, 120, 150));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG quality 90 keeps the pixel size, so for example 400x300 keeps its 4:3 shape for
            // the ratio check in the test below.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** MainPage on the photo player page, its surface ready, the photo loaded as image 1. */
    public static Page showPhoto(File file) throws Exception {
        // The permission is granted before the page starts, so startup already sees it as held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Page page = Page.start(null);
        LayoutManager layout = page.js("HUFLAYOUTMANAGER");
        layout.pushView("PhotoPlayer");
        ShadowLooper.idleMainLooper();

        // The host's part: the shared photo surface comes up.
        PhotoPlayerBridge photos = page.js("HUFPHOTOPLAYER");
        SurfaceView surface = ReflectionHelpers.getField(photos, "m_surface");
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Every registered callback gets surfaceCreated and then surfaceChanged with format 0 and
        // 1080x1920, as the host would report. A test below relies on the page having received
        // onSurfaceChanged afterwards.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 1080, 1920);
        }

        // The pool must be set up before the load: aLoadBeforeThePoolIsSetUpIsAskedAgain shows
        // that a load without it is refused.
        photos.setupThreadPool();
        PhotoPlayerController controller = page.js("HUFPHOTOPLAYERCONTROLLER");
        controller.setCurrentImagePath(file.getPath());
        // The id goes over as a string. Later calls, such as current(page, 1) and
        // getImageWidth("1"), refer to this image by that id.
        photos.loadImage(file.getPath(), "1", "0", true);
        await(page, "huf.pal.PhotoPlayer.onImgLoadComplete");
        return page;
    }

    /** Waits for a script the app's worker threads ask the main thread to run. */
    public static String await(Page page, String function) throws InterruptedException {
        // Polls up to 500 times every 10 ms, about five seconds. It returns whatever page.script
        // gives on the final read, which is null if the script never arrived.
        for (int i = 0; i < 500 && page.script(function) == null; i++) {
            Thread.sleep(10);
        }
        return page.script(function);
    }

    /** The page's onImgLoadComplete: the image becomes the current effect, fitted, shown and drawn. */
    static PhotoPlayerController.ImageEffect current(Page page, int id) throws InterruptedException {
        PhotoPlayerController controller = page.js("HUFPHOTOPLAYERCONTROLLER");
        // Replays the page's order of calls. First an effect is created for the id and made
        // current with -1 in the other three slots. It is then fitted by updateBasicScale, its
        // alpha is set to 1, and the draw timer starts. settle waits for the last frame, so the
        // returned effect is ready for gestures.
        int effect = controller.createImageEffect(id);
        controller.setCurrImageEffect(effect, -1, -1, -1);
        controller.procImageEffectCommand(effect, "updateBasicScale", "true", 0, "0");
        controller.procImageEffectCommand(effect, "alpha", "Assign", 0, "1");
        controller.startDrawPhotoCanvas(true);
        settle(controller);
        return controller.imageEffects.get(effect);
    }

    /** Waits for the draw timer's last frame: a touch that starts while a draw is pending is ignored. */
    static void settle(PhotoPlayerController controller) throws InterruptedException {
        // drawRequested is read by reflection. The wait gives up silently after about five
        // seconds.
        for (int i = 0; i < 500 && (Boolean) ReflectionHelpers.getField(controller, "drawRequested"); i++) {
            Thread.sleep(10);
        }
    }

    static void tap(View view, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point, 50 ms apart, make one tap; two calls in a row make a
        // double tap.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void aLoadBeforeThePoolIsSetUpIsAskedAgain() throws Exception {
        File file = photo("early.jpg", 40, 30);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Page page = Page.start(null);
        PhotoPlayerBridge photos = page.js("HUFPHOTOPLAYER");
        // The page's setup set the pool up; once released, loads are refused until it is set up again.
        photos.releaseAllImage();

        // The pool was released, so the answer for id 7 is resetNeedReload instead of a
        // completion, telling the page to ask again.
        photos.loadImage(file.getPath(), "7", "0", true);
        assertTrue(await(page, "huf.pal.PhotoPlayer.resetNeedReload").contains("(\"7\")"));
        assertEquals(null, page.script("huf.pal.PhotoPlayer.onImgLoadComplete"));

        photos.setupThreadPool();
        // The same id is reused, and it completes now that the pool is set up again.
        photos.loadImage(file.getPath(), "7", "0", true);
        assertNotNull(await(page, "huf.pal.PhotoPlayer.onImgLoadComplete"));
    }

    @Test
    public void photoLoadsStepsSlidesDeletesAndShares() throws Exception {
        File file = photo("beach.jpg", 400, 300);
        Page page = showPhoto(file);
        PhotoPlayerBridge photos = page.js("HUFPHOTOPLAYER");
        PhotoPlayerController controller = page.js("HUFPHOTOPLAYERCONTROLLER");

        assertNotNull(page.script("huf.pal.PhotoPlayer.onSurfaceChanged"));
        assertTrue(page.script("huf.pal.PhotoPlayer.onImgLoadComplete").contains("\"1\""));
        // Decoded for the display, keeping the photo's shape.
        assertTrue(photos.getImageWidth("1") > 0);
        // A 400x300 photo gives 4/3, about 1.333. The 0.02 tolerance allows for rounding in the
        // decoded size.
        assertEquals(4f / 3f, photos.getImageWidth("1") / (float) photos.getImageHeight("1"), 0.02f);

        // The page's onImgLoadComplete: an effect for the image, fitted to the screen.
        // Robolectric's surface gives no canvas: the host's canvas here records what is drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        // A dynamic proxy returns the recording canvas from lockCanvas and null from every other
        // SurfaceHolder method. It is installed before the draw timer starts, so that the timer's
        // frames land on this canvas.
        ReflectionHelpers.setField(photos, "m_holder", Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> method.getName().equals("lockCanvas") ? canvas : null));
        int effect = controller.createImageEffect(1);
        controller.setCurrImageEffect(effect, -1, -1, -1);
        controller.procImageEffectCommand(effect, "updateBasicScale", "true", 0, "0");
        controller.startDrawPhotoCanvas(true);
        ShadowLooper.idleMainLooper();

        // The draw timer draws the photo fitted to the display, centred.
        PhotoPlayerController.ImageEffect image = controller.imageEffects.get(effect);
        float fitted = image.scaleValue.targetValue;
        // The drawn size is the decoded size times the fitted scale, truncated to int, and the
        // photo is centred on the origin. For example, a 400x300 decode on a display 1080 wide
        // fits at 2.7, giving w = 1080 and h = 810. The canvas log must then contain at
        // (-540.0,-405.0) with height=810.0 and width=1080.0.
        int w = (int) (photos.getImageWidth("1") * fitted), h = (int) (photos.getImageHeight("1") * fitted);
        String drawn = " at (" + (float) (-w / 2) + "," + (float) (-h / 2) + ") with height=" + (float) h + " and width=" + (float) w;
        // The shadow canvas keeps a text log of its draw calls, which is polled here for up to
        // about five seconds.
        for (int i = 0; i < 500 && !shadowOf(canvas).getDescription().contains(drawn); i++) {
            Thread.sleep(10);
        }
        assertTrue(shadowOf(canvas).getDescription(), shadowOf(canvas).getDescription().contains(drawn));
        View root = controller.getRootView();
        // The fitted width equals the display view's width, so this landscape photo is fitted by
        // its width.
        assertEquals(root.findViewById(R.id.photoDisplay).getWidth(), w);

        // Double tap zooms in; the page's rotate turns a quarter (angles are in half turns).
        View touch = root.findViewById(R.id.photoPlayerUI);
        settle(controller);
        tap(touch, 500, 500);
        tap(touch, 500, 500);
        assertTrue(image.scaleValue.targetValue > fitted);
        // A value of 0.5 half turns is a quarter turn, 90 degrees, and Assign sets the target
        // directly.
        controller.procImageEffectCommand(effect, "angle", "Assign", 0, "0.5");
        assertEquals(0.5f, image.angle.targetValue, 0f);

        // The count is set before the clicks, so the player has more than one photo to step
        // between.
        controller.updatePhotoCount(3);
        root.findViewById(R.id.btnNext).performClick();
        assertNotNull(page.script("huf.PhotoPlayerController.onNextButtonClick"));
        root.findViewById(R.id.btnPlayPause).performClick();
        assertNotNull(page.script("huf.PhotoPlayerController.onPlayPauseButtonClick"));

        root.findViewById(R.id.btnDelete).performClick();
        assertNotNull(page.script("huf.PhotoPlayerController.onDeleteButtonClick"));
        // The page opens the popup in response to onDeleteButtonClick; that step is replayed here,
        // and the popup's confirm button then reports back to the page.
        controller.showHideDeletePopup(true);
        ShadowLooper.idleMainLooper();
        assertTrue(controller.isDeletePopupShowing());
        PopupWindow popup = ReflectionHelpers.getField(controller, "deletePopup");
        popup.getContentView().findViewById(R.id.btn_delete_item).performClick();
        assertNotNull(page.script("huf.PhotoPlayerController.onDeleteConfirmClick"));
        controller.showHideDeletePopup(false);
        ShadowLooper.idleMainLooper();
        assertFalse(controller.isDeletePopupShowing());

        root.findViewById(R.id.btnShare).performClick();
        assertNotNull(page.script("huf.PhotoPlayerController.onShareButtonClick"));
        MediaBrowser browser = page.js("HUFPALLOCALDEVICEBROWSE");
        browser.getShareSysChooser("image/*", "file://" + file.getPath());
        // The started activity is the chooser. The ACTION_SEND it wraps in EXTRA_INTENT carries
        // the file URI as its stream.
        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("file://" + file.getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void slideshowShowsItsStateAndATouchOrTheMediaKeyStopsIt() throws Exception {
        Page page = showPhoto(photo("slides.jpg", 400, 300));
        PhotoPlayerController controller = page.js("HUFPHOTOPLAYERCONTROLLER");
        current(page, 1);
        View root = controller.getRootView();
        ImageButton playPause = root.findViewById(R.id.btnPlayPause);

        // The page's slideshow start: the button turns to pause.
        controller.updatePlayState("Play");
        // The page sends both calls with the same state name, and the icon is checked only after
        // the looper has run.
        controller.setPlayPauseButton("Play");
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.state_controller_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());

        // While it plays, the play/pause key and a touch on the photo ask the page to stop it.
        page.scripts().clear();
        // Only the key's ACTION_UP is sent. While the slideshow plays, it produces onStop and not
        // onPlayPauseButtonClick.
        page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertNotNull(page.script("huf.PhotoPlayerController.onStop"));
        assertNull(page.script("huf.PhotoPlayerController.onPlayPauseButtonClick"));
        // Clearing the scripts here means the next onStop can only come from the tap.
        page.scripts().clear();
        tap(root.findViewById(R.id.photoPlayerUI), 100, 100);
        assertNotNull(page.script("huf.PhotoPlayerController.onStop"));

        // The page's onStop: the button shows play, and the key starts the slideshow again.
        controller.updatePlayState("Stop");
        controller.setPlayPauseButton("Stop");
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.state_controller_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertNotNull(page.script("huf.PhotoPlayerController.onPlayPauseButtonClick"));
    }
}
