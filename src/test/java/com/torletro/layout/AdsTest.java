package com.torletro.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Timer;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.launch.Screen;
import com.torletro.launch.ScriptWebView;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.widget.ControlBar;
import com.torletro.wonton.AppPreferences;
import com.torletro.wonton.VideoPositionPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 44: Home and the video player ask the ad networks for their ads; the stand-ins fill none, so
 * Home shows its cross promotion and the player goes on without ads.
 */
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
        Screen.assertSeen(area.findViewById(R.id.TextViewNativeAds));
        area.getChildAt(0).performClick();
        assertTrue(shadowOf(page.activity).getNextStartedActivity().getData().toString().startsWith("market://details?id="));
    }

    private static int logged(String tag, String prefix) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(prefix)) n++;
        }
        return n;
    }

    /** Back asks the page to close the player; no ad dialog stands in the way. */
    private static void backCloses(VideoPlayerController activity) {
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNotNull(VideoPlayerControllerTest.script(activity, "huf.pal.popHostActivity"));
        assertTrue(ShadowDialog.getLatestDialog() == before);
        ScriptWebView.settle(); // the page's answer: HUFPALCORE.popHostActivity
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theVideoPlayerAsksForItsAdsAndGoesOnWhenNoneFills() throws Exception {
        // the consent a previous run recorded (as in OpenFileTest)
        RuntimeEnvironment.getApplication().getSharedPreferences("clgdpr", 0).edit()
                .putBoolean("accepted_PowerMediaPlayer Mobile for Android", true).commit();
        AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        VideoPlayerController activity = null;
        try {
            // Interstitial variation, interstitial at the end, due after 0 minutes: the page's
            // first time tick (once the player is prepared) asks for the interstitial, which
            // fails with no fill.
            prefs.setVideoEndAdType("Interstitial");
            prefs.setAdTriggerRequirement("0", "5");
            activity = VideoPlayerControlsTest.playing("first.wmv", 600000);
            InterstitialAd interstitial = ReflectionHelpers.getField(activity, "interstitialAd");
            assertNotNull(interstitial);
            assertEquals(1, logged("VideoPlayerController", "near the point of trigger interstitial ad"));
            assertEquals(1, logged("LoggingAdListener", "onAdFailedToLoad: 3"));
            backCloses(activity);

            // Native ad at the end, due on every 2nd video: the player asks Facebook, then Google;
            // neither fills, so back closes the player without an ad.
            prefs.setVideoEndAdType("NativeAD");
            prefs.setAdTriggerRequirement("3", "2");
            VideoPositionPreferences played = VideoPositionPreferences.getInstance(activity);
            played.setTimesOfPlaying(0);
            activity = VideoPlayerControlsTest.playing("second.wmv", 600000);
            assertEquals(1, played.getTimesOfPlaying());
            assertEquals(1, logged("VideoPlayerController", "onFBNeedReload()"));
            assertEquals(1, logged("VideoPlayerController", "onGoogleNeedReload()"));
            backCloses(activity);

            // Banner variation: a tap while paused shows the bars, which stay, and asks for the
            // banner; it does not fill, so the ad area stays hidden.
            prefs.setAdVariation("Banner");
            activity = VideoPlayerControlsTest.playing("third.wmv", 600000);
            ViewGroup host = activity.findViewById(R.id.adViewHostId);
            assertTrue(host.getChildAt(0) instanceof AdView);
            activity.pauseVideo();
            ShadowLooper.idleMainLooper();
            int failures = logged("b", "onAdFailedToLoad: 3");
            View layer = activity.findViewById(R.id.layerTouch);
            layer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            layer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
            ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
            assertTrue(((ControlBar) activity.findViewById(R.id.layerTopUI)).shown);
            assertEquals(failures + 1, logged("b", "onAdFailedToLoad: 3"));
            assertEquals(View.GONE, activity.findViewById(R.id.layout_advertisement).getVisibility());
            backCloses(activity);
        } finally {
            // the trigger count is kept in a static field
            if (activity != null) VideoPositionPreferences.getInstance(activity).setTriggerAdTimes(3);
        }
    }
}
