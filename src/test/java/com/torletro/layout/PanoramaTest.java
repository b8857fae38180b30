/*
 * Builds a JPEG that declares an equirectangular projection in its XMP metadata, opens it in the
 * photo player, and checks that the panorama widget shows it while the shared photo surface is
 * hidden. addXmp rewrites the file in place before the player ever reads it. The test then polls,
 * because the panorama reaches the widget only after background work and posted main-thread work
 * have both run.
 */
package com.torletro.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.widget.CLVrPanoramaView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Job 28: a photo whose XMP names an equirectangular projection opens in the panorama widget. */
@RunWith(AppTestRunner.class)
public class PanoramaTest {

    /** Adds an XMP packet (APP1) right after the JPEG's start marker. */
    static void addXmp(File jpeg, String xmp) throws Exception {
        byte[] image = Files.readAllBytes(jpeg.toPath());
        // The APP1 payload is the XMP namespace identifier, a NUL terminator and then the packet,
        // all encoded as UTF-8.
        byte[] payload = ("http://ns.adobe.com/xap/1.0/\0" + xmp).getBytes("UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies only the two-byte start-of-image marker first, so the new segment sits directly
        // after it and the rest of the image follows unchanged.
        out.write(image, 0, 2);
        out.write(0xFF);
        out.write(0xE1);
        // The big-endian length counts its own two bytes but not the FF E1 marker. For example, a
        // 300-byte payload is written as 0x01, 0x2E, which is 302. The field can hold at most
        // 65535.
        out.write((payload.length + 2) >> 8);
        out.write((payload.length + 2) & 0xFF);
        out.write(payload);
        out.write(image, 2, image.length - 2);
        Files.write(jpeg.toPath(), out.toByteArray());
    }

    @Test
    public void equirectangularPhotoShowsInThePanoramaWidget() throws Exception {
        File pano = PhotoPlayerControllerTest.photo("pano.jpg", 800, 400);
        addXmp(pano, "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                + "<rdf:Description xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\">"
                + "<GPano:ProjectionType>equirectangular</GPano:ProjectionType>"
                + "</rdf:Description></rdf:RDF></x:xmpmeta>");
        Page page = PhotoPlayerControllerTest.showPhoto(pano);
        PhotoPlayerController controller = page.js("HUFPHOTOPLAYERCONTROLLER");
        CLVrPanoramaView panoView = controller.getPanoView();

        // The panorama is decoded in the background and handed to the widget.
        for (int i = 0; i < 500 && (panoView.getVisibility() != View.VISIBLE || image(panoView) == null); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.VISIBLE, panoView.getVisibility());
        assertNotNull(image(panoView));
        // The widget's tag carries the path of the file it shows.
        assertEquals(pano.getPath(), String.valueOf(panoView.getTag()));
        View surface = ReflectionHelpers.getField(page.js("HUFPHOTOPLAYER"), "m_surface");
        assertEquals(View.INVISIBLE, surface.getVisibility());
    }

    static Object image(CLVrPanoramaView view) {
        // Takes the widget's first child as its ImageView. A bitmap is returned only when a
        // BitmapDrawable is set, so a missing or different drawable counts as not loaded yet.
        ImageView image = (ImageView) ((android.view.ViewGroup) view).getChildAt(0);
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }
}
