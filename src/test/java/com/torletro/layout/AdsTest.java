package com.torletro.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import java.util.Timer;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.wonton.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Job 44: Home asks the ad networks for a native ad; the stand-ins fill none, so Home shows its cross promotion. */
@RunWith(AppTestRunner.class)
public class AdsTest {

    @Test
    public void homeAsksFacebookThenGoogleAndFallsBackWhenNoAdFills() throws Exception {
        Page page = Page.start(null);
        AppPreferences.getInstance(page.activity).setGDPRAccepted(true);
        LayoutManager layout = page.js("HUFLAYOUTMANAGER");
        layout.pushView("Home");
        ShadowLooper.idleMainLooper();

        HomeController home = (HomeController) layout.getCurrentController();
        // both networks answered "no fill": no ad kept, a retry timer set; the ad area shows the
        // cross promotion instead
        assertNull(ReflectionHelpers.getField(home, "fbNativeAd"));
        assertNull(ReflectionHelpers.getField(home, "googleContentAd"));
        Timer retry = ReflectionHelpers.getField(home, "adTimer");
        assertNotNull(retry);
        retry.cancel();
        assertTrue(ReflectionHelpers.<Boolean>getField(home, "crossPromoteShown"));
        assertEquals(View.VISIBLE, page.activity.findViewById(R.id.layoutNativeAds).getVisibility());
        ViewGroup area = page.activity.findViewById(R.id.buttonNativeAds);
        assertEquals(1, area.getChildCount());
        area.getChildAt(0).performClick();
        assertTrue(shadowOf(page.activity).getNextStartedActivity().getData().toString().startsWith("market://details?id="));
    }
}
