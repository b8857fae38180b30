package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.layout.LayoutManager;
import com.torletro.powerdvd.PMA140804_01.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

/** Job 1: the app starts, the page is loaded and set up, its setup shows Home. */
@RunWith(AppTestRunner.class)
public class StartTest {

    @Test
    public void mainPageLoadsThePageRegistersItsInterfacesAndShowsHome() throws Exception {
        Page page = Page.start(null);

        assertNotNull(page.scripts().toString(), page.script("huf.setupPage"));
        for (String name : new String[] {"HUFPALCORE", "HUFPALWIDGET", "HUFPALAUDIOPLAYER",
                "HUFPALLOCALDEVICEBROWSE", "HUFPALSYSUTIL", "HufUPnPDMCPlugin", "HufUPnPDMRPlugin",
                "HufUPnPDMSPlugin", "HufUPnPNetworkPlugin", "HUFPIPEMANAGER", "HUFBROADCASTMONITOR",
                "HUFPALDMRCONTROLLER", "HUFPIPECONTROLLER", "HUFANDROIDPROFILE", "HUFPREFERENCESVIDEO",
                "HUFPREFERENCESUPNP", "HUFPALCLOUDDEVICEBROWSE", "HUFPALPRECACHEMANAGER", "HUFPHOTOPLAYER",
                "HUFLAYOUTMANAGER"}) {
            assertNotNull(name, page.js(name));
        }

        LayoutManager layout = page.js("HUFLAYOUTMANAGER");
        layout.pushView("Home");
        ShadowLooper.idleMainLooper();

        View pages = page.activity.findViewById(R.id.pagesLayer);
        assertEquals(View.VISIBLE, pages.getVisibility());
        assertTrue(page.activity.findViewById(R.id.imageButtonAbout).isShown());
        assertNotNull(page.script("huf.LayoutManager.onNavigateCallback"));

        // The app closes (no media store here, so the library browser's start failed): its
        // interfaces are released.
        page.controller.pause().stop().destroy();
        assertTrue(page.activity.isDestroyed());
    }
}
