/*
 * Clicks the home layout's tile, takes the intent the click records and builds the activity from
 * it under Robolectric. It then checks that the activity has no action bar, which URL its web view
 * loads, how its web view client routes a store link and a plain link, and how its chrome client's
 * pop-up windows interact with the back key. The steps share one activity instance and must run in
 * this order, because each back press is checked against the pop-up count the step before left.
 */
package com.torletro.moovielive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.layout.LayoutManager;
import com.torletro.powerdvd.PMA140804_01.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Job 45: Home's MoovieLive tile opens the MoovieLive page: its site (free build), store links, pop-ups, back. */
@RunWith(AppTestRunner.class)
public class MoovieliveTest {

    @Test
    public void tileOpensTheSiteStoreLinksLeaveAndBackClosesPopupThenPage() throws Exception {
        // Pushing Home and idling the main looper lets the layout build its views, so the tile can
        // then be found by id.
        Page page = Page.start(null);
        LayoutManager layout = page.js("HUFLAYOUTMANAGER");
        layout.pushView("Home");
        ShadowLooper.idleMainLooper();
        page.activity.findViewById(R.id.layoutMoovieLive).performClick();
        // Under Robolectric the click starts nothing; the shadow records the intent, and passing
        // it to buildActivity gives the activity the same extras the tile set.
        Intent started = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(MoovieliveActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<MoovieliveActivity> controller = Robolectric.buildActivity(MoovieliveActivity.class, started).setup();
        MoovieliveActivity live = controller.get();
        assertNull(live.getActionBar()); // it draws its own top bar
        WebView site = live.findViewById(R.id.moovielive);
        // not purchased: the free page, never the premium one
        assertEquals("https://www.moovielive.com/?utm_source=pmp", shadowOf(site).getLastLoadedUrl());

        // a store link leaves for the store app; other links stay in the page
        assertTrue(shadowOf(site).getWebViewClient().shouldOverrideUrlLoading(site, "market://details?id=x"));
        // A true return means the web view did not load the link itself; the store intent is read
        // from the starts recorded on the activity.
        Intent store = shadowOf(live).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=x"), store.getData());
        // The return value goes unchecked here; what counts is that the web view's last loaded URL
        // becomes the link.
        shadowOf(site).getWebViewClient().shouldOverrideUrlLoading(site, "https://www.moovielive.com/a");
        assertEquals("https://www.moovielive.com/a", shadowOf(site).getLastLoadedUrl());

        // the page opens a pop-up window; back closes it, then back leaves the page
        ViewGroup popups = live.findViewById(R.id.PopUpWindow);
        // onCreateWindow reads a WebViewTransport from the message's obj; the handler only gives
        // Message.obtain a target.
        Message message = Message.obtain(new android.os.Handler(), 0);
        message.obj = site.new WebViewTransport();
        assertTrue(shadowOf(site).getWebChromeClient().onCreateWindow(site, false, true, message));
        assertEquals(1, popups.getChildCount());
        // The first press must only empty the pop-up container, so the activity is still not
        // finishing before the second press.
        live.onBackPressed();
        assertEquals(0, popups.getChildCount());
        assertFalse(live.isFinishing());
        live.onBackPressed();
        assertTrue(live.isFinishing());
    }
}
