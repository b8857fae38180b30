package com.torletro.layout;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.launch.Screen;
import com.torletro.powerdvd.PMA140804_01.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Job 13 as drawn: Home, About, the video and background settings read on the pages' dark backgrounds. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Screen.PHONE)
public class AboutScreenTest {

    /** The text view under the view that shows the given text. */
    private static TextView text(View view, String text) {
        TextView found = find(view, text);
        assertNotNull(text, found);
        return found;
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The page the user's tap on the view opened. */
    private static View open(Page page, LayoutManager layout, int id) {
        page.activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        return layout.getCurrentController().getRootView();
    }

    @Test
    public void titlesLabelsAndSettingsOptionsReadOnThePages() throws Exception {
        Page page = Page.start(null);
        LayoutManager layout = page.js("HUFLAYOUTMANAGER");
        layout.pushView("Home");
        ShadowLooper.idleMainLooper();
        Screen.assertReadable(text(layout.getCurrentController().getRootView(), "Home"));

        View about = open(page, layout, R.id.imageButtonAbout);
        Screen.assertReadable(text(about, "About"));
        Screen.assertReadable((TextView) about.findViewById(R.id.AboutPagePDVDVersion));
        Screen.assertReadable((TextView) about.findViewById(R.id.AboutPageVersionNum));
        Screen.assertReadable(text(about, "Background"));
        Screen.assertReadable(text(about, "Notices"));

        View settings = open(page, layout, R.id.AboutPageVideoButton);
        Screen.assertReadable(text(settings, "Resume playback"));
        for (int id : new int[] {R.id.OptionNoSaveResume, R.id.OptionOver5Minutes,
                R.id.OptionOver15Minutes, R.id.OptionOver30Minutes}) {
            Screen.assertReadable((RadioButton) settings.findViewById(id));
        }

        layout.popView("");
        ShadowLooper.idleMainLooper();
        View background = open(page, layout, R.id.AboutPageBackgroundSettingButton);
        Screen.assertReadable((RadioButton) background.findViewById(R.id.OptionWood));
    }
}
