/*
 * Exercises how Home and the video player request native, interstitial and banner ads, and what
 * they show when no ad fills or when an ad is delivered by calling the ad managers' load callbacks
 * directly. The tests read controller fields through reflection and count log lines to see which
 * requests were made. Consent and the ad settings in AppPreferences and the clgdpr shared
 * preferences are written before each screen opens. The video ad trigger count is static state, so
 * each video test restores it in a finally block.
 */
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

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.launch.Screen;
import com.torletro.launch.ScriptWebView;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.util.FacebookNativeAdManager;
import com.torletro.util.GoogleNativeAdManager;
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
        // Consent is set before Home is pushed, so the requests Home makes as it shows run with
        // it.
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
        // The retry timer is cancelled so it cannot fire into later tests.
        retry.cancel();
        assertTrue(ReflectionHelpers.<Boolean>getField(home, "crossPromoteShown"));
        assertEquals(View.VISIBLE, page.activity.findViewById(R.id.layoutNativeAds).getVisibility());
        ViewGroup area = page.activity.findViewById(R.id.buttonNativeAds);
        // Exactly one child: the cross-promotion view, with no ad view beside it.
        assertEquals(1, area.getChildCount());
        Screen.assertSeen(area.findViewById(R.id.TextViewNativeAds));
        area.getChildAt(0).performClick();
        assertTrue(shadowOf(page.activity).getNextStartedActivity().getData().toString().startsWith("market://details?id="));
    }

    private static int logged(String tag, String prefix) {
        // Counts the tag's matching lines over the whole test so far, so a later step compares
        // against a baseline taken earlier.
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(prefix)) n++;
        }
        return n;
    }

    /** Back asks the page to close the player; no ad dialog stands in the way. */
    private static void backCloses(VideoPlayerController activity) {
        // The latest dialog is recorded first, so the identity check below proves that back opened
        // no new dialog.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNotNull(VideoPlayerControllerTest.script(activity, "huf.pal.popHostActivity"));
        assertTrue(ShadowDialog.getLatestDialog() == before);
        // Until the page's reply has run, the activity is not yet finishing.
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
            // The interstitial object exists although it did not fill; the two log counts show it
            // was requested once and failed once.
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
            // The play counter is reset so this video is counted from zero; after it starts the
            // counter reads 1.
            played.setTimesOfPlaying(0);
            activity = VideoPlayerControlsTest.playing("second.wmv", 600000);
            assertEquals(1, played.getTimesOfPlaying());
            // One reload request per network shows that Facebook was asked and then Google.
            assertEquals(1, logged("VideoPlayerController", "onFBNeedReload()"));
            assertEquals(1, logged("VideoPlayerController", "onGoogleNeedReload()"));
            backCloses(activity);

            // Banner variation: a tap while paused shows the bars, which stay, and asks for the
            // banner; it does not fill, so the ad area stays hidden.
            prefs.setAdVariation("Banner");
            activity = VideoPlayerControlsTest.playing("third.wmv", 600000);
            ViewGroup host = activity.findViewById(R.id.adViewHostId);
            // In the banner variation, the ad host's first child is an AdView.
            assertTrue(host.getChildAt(0) instanceof AdView);
            activity.pauseVideo();
            ShadowLooper.idleMainLooper();
            // Baseline of the banner failures logged so far, so only the failure caused by the tap
            // below is counted.
            int failures = logged("b", "onAdFailedToLoad: 3");
            View layer = activity.findViewById(R.id.layerTouch);
            // A down and an up at the same point, both at time 0, make a tap on the touch layer.
            layer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            layer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
            // Idling the looper for five seconds of clock time runs the tap's delayed work,
            // including the banner request, and shows that the bars are still up afterwards.
            ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
            assertTrue(((ControlBar) activity.findViewById(R.id.layerTopUI)).shown);
            assertEquals(failures + 1, logged("b", "onAdFailedToLoad: 3"));
            // The banner failed, so the advertisement layout remains gone.
            assertEquals(View.GONE, activity.findViewById(R.id.layout_advertisement).getVisibility());
            backCloses(activity);
        } finally {
            // the trigger count is kept in a static field
            if (activity != null) VideoPositionPreferences.getInstance(activity).setTriggerAdTimes(3);
        }
    }

    /** A Facebook ad as the network would load it. */
    private static NativeAd facebookAd(android.content.Context context) {
        // An anonymous NativeAd that supplies only a title and a call to action, enough for the ad
        // layouts to fill their text views.
        return new NativeAd(context, "ad") {
            @Override
            public String getAdTitle() {
                return "A game";
            }

            @Override
            public String getAdCallToAction() {
                return "Play now";
            }
        };
    }

    @Test
    public void aLoadedAdShowsOnHomeAndAtAVideosEnd() throws Exception {
        // Home: Facebook loads an ad; the ad area shows it with its AdChoices badge
        Page page = Page.start(null);
        AppPreferences prefs = AppPreferences.getInstance(page.activity);
        prefs.setGDPRAccepted(true);
        LayoutManager layout = page.js("HUFLAYOUTMANAGER");
        layout.pushView("Home");
        ShadowLooper.idleMainLooper();
        HomeController home = (HomeController) layout.getCurrentController();
        // The Facebook manager's callback is invoked directly to deliver a loaded ad, then the
        // looper is idled so Home lays it out.
        FacebookNativeAdManager.getInstance().callback.onAdLoaded(facebookAd(page.activity));
        ShadowLooper.idleMainLooper();
        // The retry timer is cancelled at once, so it does not request ads again during the test.
        ReflectionHelpers.<Timer>getField(home, "adTimer").cancel();
        ViewGroup area = page.activity.findViewById(R.id.buttonNativeAds);
        Screen.assertSeen(area.findViewById(R.id.native_ad_call_to_action));
        // The AdChoices badge is placed as the first child of the AdChoice container.
        assertTrue(((ViewGroup) area.findViewById(R.id.AdChoice)).getChildAt(0) instanceof AdChoicesView);

        // a video's end, its native ad due: Facebook's ad shows in the dialog, with its badge
        RuntimeEnvironment.getApplication().getSharedPreferences("clgdpr", 0).edit()
                .putBoolean("accepted_PowerMediaPlayer Mobile for Android", true).commit();
        // The same variation, end ad type and trigger settings as the no-fill native case are
        // stored before the player starts.
        prefs.setAdVariation("Interstitial");
        prefs.setVideoEndAdType("NativeAD");
        prefs.setAdTriggerRequirement("3", "2");
        VideoPositionPreferences played = VideoPositionPreferences.getInstance(page.activity);
        VideoPlayerController activity = null;
        try {
            // The counter is reset so this video is the first one counted, as in the no-fill test
            // where the native ad was requested.
            played.setTimesOfPlaying(0);
            activity = VideoPlayerControlsTest.playing("first.wmv", 600000);
            // The ad is delivered after the player starts, and the end dialog opened by back shows
            // it.
            FacebookNativeAdManager.getInstance().callback.onAdLoaded(facebookAd(activity));
            activity.onBackPressed();
            ShadowLooper.idleMainLooper();
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(((ViewGroup) dialog.findViewById(R.id.AdChoice)).getChildAt(0) instanceof AdChoicesView);
            Screen.assertSeen(dialog.findViewById(R.id.native_ad_call_to_action));
            dialog.findViewById(R.id.ad_dialog_close).performClick();
            ShadowLooper.idleMainLooper();

            // Google's content ad: the dialog is wide enough for its call to action on one line
            played.setTimesOfPlaying(0);
            // The counter was just reset again, so the second video's end ad is due as well.
            activity = VideoPlayerControlsTest.playing("second.wmv", 600000);
            // A minimal content ad with a headline, a call to action, no images and a no-op
            // destroy, handed to the Google manager's callback.
            GoogleNativeAdManager.getInstance().callback.onContentAdLoaded2(new NativeContentAd() {
                @Override
                public CharSequence getHeadline() {
                    return "A game";
                }

                @Override
                public CharSequence getCallToAction() {
                    return "Play now";
                }

                @Override
                public java.util.List<Image> getImages() {
                    return java.util.Collections.emptyList();
                }

                @Override
                public void destroy() {
                }
            });
            activity.onBackPressed();
            ShadowLooper.idleMainLooper();
            android.widget.TextView action = ShadowDialog.getLatestDialog().findViewById(R.id.native_ad_call_to_action);
            Screen.assertSeen(action);
            // A single line for the call to action and a dialog wider than half the screen show
            // that the dialog does not squeeze the button.
            assertEquals(1, action.getLineCount());
            assertTrue(action.getRootView().getWidth() > page.activity.getResources().getDisplayMetrics().widthPixels / 2);
        } finally {
            // the trigger count is kept in a static field
            if (activity != null) VideoPositionPreferences.getInstance(activity).setTriggerAdTimes(3);
        }
    }
}
