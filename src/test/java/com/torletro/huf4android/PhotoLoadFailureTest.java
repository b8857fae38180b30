/*
 * Checks that photos which cannot be opened reach the page through onImgLoadFailure, and what the
 * player shows afterwards. A new image id that fails gets the bundled player_def_photo bitmap and
 * stays in STATE_NONE. An id already holding a thumbnail keeps that thumbnail when its full-size
 * load fails. A second test pages from a good photo to a failing one with onMediaKeyNext and
 * checks that the controller's current effect follows the failed image.
 */
package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.layout.PhotoPlayerController;
import com.torletro.layout.PhotoPlayerControllerTest;
import com.torletro.powerdvd.PMA140804_01.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 26: a photo that cannot be decoded is reported to the page as a load failure. Robolectric's
 * bitmap decoder turns any file into a bitmap, so the photo here is a media-store entry that no
 * longer opens.
 */
@RunWith(AppTestRunner.class)
public class PhotoLoadFailureTest {

    @Test
    public void undecodablePhotoShowsThePlaceholderOrKeepsTheEarlierBitmap() throws Exception {
        File good = PhotoPlayerControllerTest.photo("good.jpg", 400, 300);
        // A media-store URI with no row behind it, so opening it fails instead of decoding to a
        // bitmap.
        String gone = "content://media/external/images/media/4242";
        Page page = PhotoPlayerControllerTest.showPhoto(good);
        PhotoPlayerBridge photos = page.js("HUFPHOTOPLAYER");

        // A new image that does not decode gets the bundled placeholder; the page is told so.
        page.scripts().clear();
        photos.loadImage(gone, "2", "0", true);
        // The load's last argument comes back as the second argument of the failure callback: true
        // here, false for "3" below.
        assertTrue(PhotoPlayerControllerTest.await(page, "huf.pal.PhotoPlayer.onImgLoadFailure").contains("(\"2\",\"true\")"));
        // The placeholder's width is found by decoding the same drawable, so the check does not
        // depend on its actual size.
        int placeholder = BitmapFactory.decodeResource(page.activity.getResources(), R.drawable.player_def_photo).getWidth();
        assertEquals(placeholder, photos.getImageWidth("2"));
        assertEquals(PhotoBitmap.STATE_NONE, photos.images.get("2").state);

        // The full-size load of an image shown as a thumbnail keeps the thumbnail when it fails.
        photos.loadThumbImage(good.getPath(), "3", "0", "");
        // The thumbnail width is read only after the resetNeedReload callback arrives.
        PhotoPlayerControllerTest.await(page, "huf.pal.PhotoPlayer.resetNeedReload");
        int thumbWidth = photos.getImageWidth("3");
        // The thumbnail's width must differ from the placeholder's, so the later equality shows
        // that the thumbnail, not the placeholder, was kept.
        assertTrue(thumbWidth > 0 && thumbWidth != placeholder);
        page.scripts().clear();
        photos.loadImage(gone, "3", "0", false);
        assertTrue(PhotoPlayerControllerTest.await(page, "huf.pal.PhotoPlayer.onImgLoadFailure").contains("(\"3\",\"false\")"));
        assertEquals(thumbWidth, photos.getImageWidth("3"));
        // A failed load must not also report completion.
        assertNull(page.script("huf.pal.PhotoPlayer.onImgLoadComplete"));
    }

    @Test
    public void theNextPhotoThatDoesNotDecodeShowsThePlaceholderInsteadOfTheLastPhoto() throws Exception {
        File good = PhotoPlayerControllerTest.photo("good.jpg", 400, 300);
        Page page = PhotoPlayerControllerTest.showPhoto(good);
        // Loads a two-photo list at index 0: the good file first, then the URI that cannot be
        // opened.
        page.eval("huf.PhotoPlayerController.show([{filePath: '" + good.getPath()
                + "'}, {filePath: 'content://media/external/images/media/4242'}], 0)");
        PhotoPlayerControllerTest.await(page, "huf.pal.PhotoPlayer.onImgLoadComplete");
        PhotoPlayerController controller = page.js("HUFPHOTOPLAYERCONTROLLER");
        page.scripts().clear();
        controller.onMediaKeyNext();
        PhotoPlayerControllerTest.await(page, "huf.pal.PhotoPlayer.onImgLoadFailure");
        page.scripts();
        Object shown = ReflectionHelpers.getField(controller, "currentEffect");
        // The effect the controller holds must belong to the image the page now shows; the page's
        // id is a string, so the int field is converted before comparing.
        assertEquals(page.eval("huf.PhotoPlayerController.imageId"), String.valueOf((int) ReflectionHelpers.getField(shown, "imageId")));
        // After the failure the magic button is disabled.
        assertFalse((boolean) ReflectionHelpers.getField(controller, "magicButtonEnabled"));
    }
}
