/*
 * Sets up the renderer page through the calls the page script would make, then checks the titles,
 * picture, time, buttons, arrow and repeat state it shows. It then clicks and drags the controls
 * and checks the scripts they send back, all recorded in page.scripts(). The module and the
 * playlist size are set before the page is pushed. The picture is a small PNG in the cache dir, so
 * refreshUI has a real file to load into the picture view.
 */
package com.torletro.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.launch.Screen;
import com.torletro.powerdvd.PMA140804_01.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Job 30: the renderer page (HUFVIDEOPLAYERDMRCONTROLLER) shows what the page sets; its controls call the page. */
@RunWith(AppTestRunner.class)
public class RendererPageTest {

    @Test
    public void pageSetsTitlesPictureTimeAndStateAndControlsCallThePage() throws Exception {
        Page page = Page.start(null);
        VideoPlayerPage dmr = page.js("HUFVIDEOPLAYERDMRCONTROLLER");
        LayoutManager layout = page.js("HUFLAYOUTMANAGER");
        dmr.setCurrentModule("video");
        // Set before the push, as the page does.
        dmr.setPlayList(3);
        layout.pushView("Home");
        layout.pushView("VideoPlayerDMR");
        ShadowLooper.idleMainLooper();
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 64x48 bitmap encoded as PNG at quality 100 is just a small real image; its size is
            // never checked.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        dmr.setPlayToTitle("Kitchen TV");
        dmr.refreshUI(picture.getPath());
        // With false, the pause button is the one shown, as checked below.
        dmr.togglePlayPause(false);
        dmr.setCurrent("00:37");
        // A position of 0.37 becomes seek progress 37, which implies a 0 to 100 scale; that is
        // checked further down.
        dmr.setPosition(0.37f);
        dmr.showArrowAnimation();
        dmr.drawArrow();
        dmr.setIsRepeatPressed(true);
        ShadowLooper.idleMainLooper();
        View root = page.activity.getWindow().getDecorView();
        ArrayList<View> label = new ArrayList<>();
        root.findViewsWithText(label, "Play to", View.FIND_VIEWS_WITH_TEXT);
        Screen.assertSeen(label.get(0)); // the top bar
        assertEquals("Kitchen TV", ((TextView) root.findViewById(R.id.textViewPlayToDevice)).getText().toString());
        assertTrue(((ImageView) root.findViewById(R.id.playToImageView)).getDrawable() instanceof BitmapDrawable);
        assertEquals("00:37", ((TextView) root.findViewById(R.id.textViewCurrent)).getText().toString());
        assertTrue(root.findViewById(R.id.ImageButtonPause).isShown());
        assertTrue(root.findViewById(R.id.ImageButtonNext).isEnabled());
        // After showArrowAnimation and drawArrow, the arrow drawable's level is expected to be
        // 2000.
        assertEquals(2000, ((ImageView) root.findViewById(R.id.ArrowVImageView)).getDrawable().getLevel());
        assertTrue(root.findViewById(R.id.ImageButtonRepeat).isSelected());

        // The user's taps and drags go to the page's script.
        root.findViewById(R.id.ImageButtonRepeat).performClick();
        root.findViewById(R.id.ImageButtonPause).performClick();
        SeekBar seek = root.findViewById(R.id.seekBarTime);
        assertEquals(37, seek.getProgress());
        // Calls the listener directly with fromUser true, as a drag would. Progress 50 reaches the
        // page as updateSeek("0.5"), that is, progress / 100.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 50, true);
        // Clicking repeat also clears its selected state on the view, not only in the call to the
        // page.
        assertFalse(root.findViewById(R.id.ImageButtonRepeat).isSelected());
        // The list's toString joins every recorded call, so each contains check looks at all of
        // them. The same string is the failure message.
        String calls = page.scripts().toString();
        assertTrue(calls, calls.contains("huf.VideoPlayerDMRController.repeatPressed()")
                && calls.contains("huf.VideoPlayerDMRController.pauseClicked()")
                && calls.contains("huf.VideoPlayerDMRController.updateSeek(\"0.5\")"));
    }
}
