package com.torletro.util.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.layout.LayoutManager;
import com.torletro.powerdvd.PMA140804_01.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Job 46: the music player page looks for cast devices; the media router stand-in finds none, so no cast icon. */
@RunWith(AppTestRunner.class)
public class CastTest {

    @Test
    public void musicPlayerSearchesForCastDevicesAndHidesTheIconWhenNoneIsFound() throws Exception {
        Page page = Page.start(null);
        LayoutManager layout = page.js("HUFLAYOUTMANAGER");
        layout.pushView("Home");
        layout.pushView("MusicPlayer");
        ShadowLooper.idleMainLooper();

        CastHelper cast = ReflectionHelpers.getField(layout.getCurrentController(), "castHelper");
        assertTrue(ReflectionHelpers.<Boolean>getField(cast, "mIsMediaRouterCallbackRegisted"));
        View icon = page.activity.findViewById(R.id.imgCast);
        assertEquals(View.GONE, icon.getVisibility());
        // activating again keeps it hidden
        cast.activate();
        assertEquals(View.GONE, icon.getVisibility());
    }
}
