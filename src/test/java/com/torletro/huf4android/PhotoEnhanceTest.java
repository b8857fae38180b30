/*
 * Checks photo enhancement and saving through the HUFPHOTOPLAYER bridge on a 400 by 300 JPEG.
 * Enhancing "1" must create a secondary bitmap and a nonzero effects handle, and the enhance popup
 * must show its labels on an opaque background of a different colour. A NEW_JPEG save must write
 * "garden(1).jpg" beside the photo and leave the photo's bytes unchanged. A REPLACE save must
 * rewrite the photo in place without leaving a ".tmp" file. Each save is confirmed by waiting for
 * the onImgSaveComplete script.
 */
package com.torletro.huf4android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.launch.Screen;
import com.torletro.layout.PhotoPlayerController;
import com.torletro.layout.PhotoPlayerControllerTest;
import com.torletro.powerdvd.PMA140804_01.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Job 27: enhance a photo through the native photo-effects stand-in, then save as and save. */
@RunWith(AppTestRunner.class)
public class PhotoEnhanceTest {

    @Test
    public void enhancedPhotoSavesAsANewJpegAndSavesInPlaceAsACopy() throws Exception {
        File file = PhotoPlayerControllerTest.photo("garden.jpg", 400, 300);
        byte[] original = Files.readAllBytes(file.toPath());
        Page page = PhotoPlayerControllerTest.showPhoto(file);
        PhotoPlayerBridge photos = page.js("HUFPHOTOPLAYER");

        photos.enhanceImage("1", "FixAll");
        PhotoBitmap image = photos.images.get("1");
        assertNotNull(image.secondaryBitmap);
        // A zero handle would mean no effects session was opened for this image.
        assertTrue(image.fxHandle != 0);

        // The popup's black labels stand on its own plain background, not on the photo.
        PhotoPlayerController controller = page.js("HUFPHOTOPLAYERCONTROLLER");
        controller.showHidePhotoEnhancePopup(true);
        ShadowLooper.idleMainLooper();
        // The popup is a private field of the controller, so it is read through reflection.
        View popup = ReflectionHelpers.<PopupWindow>getField(controller, "photoEnhancePopup").getContentView();
        TextView reset = popup.findViewById(R.id.btnResetText);
        Screen.assertSeen(reset);
        int background = ((ColorDrawable) popup.getBackground()).getColor();
        // Alpha 0xFF means fully opaque, so the photo cannot show through behind the labels.
        assertEquals(0xFF, Color.alpha(background));
        assertTrue(background != reset.getCurrentTextColor());
        controller.showHidePhotoEnhancePopup(false);
        ShadowLooper.idleMainLooper();

        // Save as: a new JPEG beside the photo, the photo itself untouched.
        photos.saveImage("1", "NEW_JPEG");
        String saved = PhotoPlayerControllerTest.await(page, "huf.pal.PhotoPlayer.onImgSaveComplete");
        File copy = new File(file.getParent(), "garden(1).jpg");
        // The callback script doubles as the failure message, so a wrong path is shown in full.
        assertTrue(saved, saved.contains(copy.getPath()));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(copy.getPath(), bounds);
        assertTrue(bounds.outWidth > 0);
        // Save-as must not touch the source file, byte for byte.
        assertArrayEquals(original, Files.readAllBytes(file.toPath()));
        assertFalse(new File(file.getPath() + ".tmp").exists());

        // Save: the stand-in's "adjusted" JPEG is the photo copied unchanged, put in its place;
        // only the orientation is written (normal, as the photo is not rotated).
        photos.enhanceImage("1", "Lighting");
        // Clearing the scripts makes the wait below find this save's callback, not the one from
        // the save-as.
        page.scripts().clear();
        photos.saveImage("1", "REPLACE");
        saved = PhotoPlayerControllerTest.await(page, "huf.pal.PhotoPlayer.onImgSaveComplete");
        assertTrue(saved, saved.contains("\"" + file.getPath() + "\""));
        // Drops the two-byte JPEG start-of-image marker; ISO-8859-1 maps each byte to one char, so
        // comparing strings compares bytes.
        String before = new String(original, 2, original.length - 2, "ISO-8859-1");
        // The new file must end with the whole old body, so only bytes after the start marker were
        // inserted, such as the EXIF block.
        assertTrue(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").endsWith(before));
        assertEquals(ExifInterface.ORIENTATION_NORMAL, new ExifInterface(file.getPath())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertFalse(new File(file.getPath() + ".tmp").exists());
        // Only the photo and its "garden(1).jpg" copy remain; any temporary or extra file would
        // raise the count.
        assertEquals(2, file.getParentFile().list().length);
    }
}
