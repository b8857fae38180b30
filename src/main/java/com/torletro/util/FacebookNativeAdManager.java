/*
 * Keeps one cached Facebook native ad for each of four app pages (main, video browse, music
 * browse, video playback) and decides on each request whether to reuse it or load a new one. A
 * caller takes the shared instance, sets callback, and calls loadAd with a placement id. loadAd
 * finds the cached ad by comparing that id with the four ids read from preferences, reports the
 * cached state to callback, and may replace the ad with a new request. The SDK then calls the
 * AdListener methods here, which match the placement id the same way, stamp the time and state,
 * record stats and notify callback. markAdExpired and releaseAds change the cached ads between
 * requests.
 */
package com.torletro.util;

import android.content.Context;
import android.util.Log;

import com.torletro.huf4android.App;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.wonton.AppPreferences;
import com.torletro.wonton.ProductActivation;

/**
 * Set as the AdListener of every AdBannerView it creates, so all four pages share one set of
 * callbacks and are told apart only by placement id.
 */
public class FacebookNativeAdManager implements com.facebook.ads.AdListener {
    private static final String TAG = "h";
    /**
     * 30 * 1000 ms = 30 seconds, the floor the constructor applies to refreshPeriod.
     */
    final long minRefreshPeriod = 30 * 1000;
    /**
     * 60 * 60 * 1000 ms = one hour, used instead of refreshPeriod for the main page ad when
     * isNewAdRule is on.
     */
    final long newRuleRefreshPeriod = 60 * 60 * 1000;
    private static FacebookNativeAdManager instance;
    /**
     * The cached ads are static while their ids are instance fields, so the static releaseAds can
     * clear them; each stays null until its page first loads and again after a release.
     */
    private static AdBannerView mainAd;
    private static AdBannerView videoBrowseAd;
    private static AdBannerView musicBrowseAd;
    private static AdBannerView videoPlaybackAd;
    private String mainAdId;
    private String videoBrowseAdId;
    private String musicBrowseAdId;
    private String videoPlaybackAdId;
    /**
     * Placement id of the latest loadAd call that passed its checks; the listeners notify callback
     * only for this id, so a load that finishes for another page updates that page's cache without
     * telling anyone.
     */
    private String requestedAdId;
    /**
     * One receiver for all pages, so only the page set last hears results; null is allowed and
     * turns every notification into a no-op.
     */
    public FacebookAdCallback callback;
    /**
     * Read once at construction; when true the main page ad follows the one-hour rule instead of
     * the failed or expired check.
     */
    private boolean isNewAdRule = false;
    // Ads will be reloaded when they are expired.
    private long refreshPeriod;

    /**
     * All settings are read from preferences once; getInstance keeps this instance, so later
     * preference changes do not reach it.
     */
    public FacebookNativeAdManager() {
        final Context appContext = App.getAppContext();
        AppPreferences appPrefs = AppPreferences.getInstance(appContext);

        if (mainAdId == null || mainAdId.isEmpty()) {
            mainAdId = appPrefs.getNativeAdId(
                    AppPreferences.AdNetwork.Facebook,
                    AppPreferences.AdPage.MainPage);
        }
        if (videoBrowseAdId == null || videoBrowseAdId.isEmpty()) {
            videoBrowseAdId = appPrefs.getNativeAdId(
                    AppPreferences.AdNetwork.Facebook,
                    AppPreferences.AdPage.VideoBrowsePage);
        }
        if (musicBrowseAdId == null || musicBrowseAdId.isEmpty()) {
            musicBrowseAdId = appPrefs.getNativeAdId(
                    AppPreferences.AdNetwork.Facebook,
                    AppPreferences.AdPage.MusicBrowsePage);
        }
        if (videoPlaybackAdId == null || videoPlaybackAdId.isEmpty()) {
            videoPlaybackAdId = appPrefs.getNativeAdId(
                    AppPreferences.AdNetwork.Facebook,
                    AppPreferences.AdPage.VideoPlayback);
        }
        isNewAdRule = appPrefs.getIsNewAdRule();
        Log.d(TAG, "isNewAdRule : " + isNewAdRule);
        // The preference is in seconds: 20 gives 20000 ms, which is raised to 30000, while 120
        // gives 120000 ms and is kept.
        refreshPeriod = appPrefs.getNativeAdPeriod() * 1000;
        if (refreshPeriod < minRefreshPeriod)
            refreshPeriod = minRefreshPeriod;
    }

    /**
     * Synchronized on the class so that two threads cannot each construct an instance.
     */
    public synchronized static FacebookNativeAdManager getInstance() {
        if (instance == null) {
            instance = new FacebookNativeAdManager();
        }
        return instance;
    }

    @Override
    public final void onLoggingImpression(com.facebook.ads.Ad ad) {
        // Pages are tried in a fixed order, and a page whose cached ad is null is skipped, so an
        // impression arriving after releaseAds is not counted.
        String adId = ad.getPlacementId();
        if (mainAd != null && adId.contentEquals(mainAdId)) {
            Log.d(TAG, "FB AD onLoggingImpression:Main");
            AdStatsManager.getInstance().recordEvent(AdStatsManager.Category.MAIN
                    , AdStatsManager.EventType.FB_IMPRESSION);
        } else if (videoBrowseAd != null && adId.contentEquals(videoBrowseAdId)) {
            Log.d(TAG, "FB AD onLoggingImpression:Video");
            AdStatsManager.getInstance().recordEvent(AdStatsManager.Category.VIDEO
                    , AdStatsManager.EventType.FB_IMPRESSION);
        } else if (musicBrowseAd != null && adId.contentEquals(musicBrowseAdId)) {
            Log.d(TAG, "FB AD onLoggingImpression:Music");
            AdStatsManager.getInstance().recordEvent(AdStatsManager.Category.MUSIC
                    , AdStatsManager.EventType.FB_IMPRESSION);
        } else if (videoPlaybackAd != null && adId.contentEquals(videoPlaybackAdId)) {
            Log.d(TAG, "FB AD onLoggingImpression:VideoPlayback");
            AdStatsManager.getInstance().recordEvent(AdStatsManager.Category.MUSIC
                    , AdStatsManager.EventType.FB_IMPRESSION);
        }
    }

    @Override
    public final void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError error) {
        Log.d(TAG, "gavin get FB native ad error code : " + error.getErrorCode() + " error message : " + error.getErrorMessage());
        // The matching page is marked FAILED with the failure time, so loadAd keeps reporting the
        // failure and retries only once refreshPeriod has passed since this moment.
        String adId = ad.getPlacementId();
        if (mainAd != null && adId.contentEquals(mainAdId)) {
            mainAd.lastLoadTime = System.currentTimeMillis();
            mainAd.adStyle = FacebookAdState.FAILED;
            AdStatsManager.getInstance().recordEvent(AdStatsManager.Category.MAIN
                    , AdStatsManager.EventType.FB_FAIL);
        } else if (videoBrowseAd != null && adId.contentEquals(videoBrowseAdId)) {
            videoBrowseAd.lastLoadTime = System.currentTimeMillis();
            videoBrowseAd.adStyle = FacebookAdState.FAILED;
            AdStatsManager.getInstance().recordEvent(AdStatsManager.Category.VIDEO
                    , AdStatsManager.EventType.FB_FAIL);
        } else if (musicBrowseAd != null && adId.contentEquals(musicBrowseAdId)) {
            musicBrowseAd.lastLoadTime = System.currentTimeMillis();
            musicBrowseAd.adStyle = FacebookAdState.FAILED;
            AdStatsManager.getInstance().recordEvent(AdStatsManager.Category.MUSIC
                    , AdStatsManager.EventType.FB_FAIL);
        } else if (videoPlaybackAd != null && adId.contentEquals(videoPlaybackAdId)) {
            videoPlaybackAd.lastLoadTime = System.currentTimeMillis();
            videoPlaybackAd.adStyle = FacebookAdState.FAILED;
            AdStatsManager.getInstance().recordEvent(AdStatsManager.Category.MUSIC
                    , AdStatsManager.EventType.FB_FAIL);
        }
        // Keyed on the requested id alone, so the callback hears of the failure for the page it
        // last asked for even if that page's cached ad has been released.
        if (ad.getPlacementId().contentEquals(requestedAdId)) {
            notifyAdFailed();
        }
    }

    @Override
    public final void onAdLoaded(com.facebook.ads.Ad ad) {
        Log.d(TAG, "get FB native ad success");
        // LOADED with a time stamp lets loadAd reuse this ad until markAdExpired, the hour rule or
        // reloadRule replaces it.
        String adId = ad.getPlacementId();
        if (mainAd != null && adId.contentEquals(mainAdId)) {
            mainAd.lastLoadTime = System.currentTimeMillis();
            mainAd.adStyle = FacebookAdState.LOADED;

            // A load that completes after the user has moved to another page stays cached and is
            // handed over on that page's next loadAd call.
            if (adId.contentEquals(requestedAdId)) {
                notifyAdLoaded(mainAd);
            }
            AdStatsManager.getInstance().recordEvent(AdStatsManager.Category.MAIN
                    , AdStatsManager.EventType.FB_SUCCESS);
        } else if (videoBrowseAd != null && adId.contentEquals(videoBrowseAdId)) {
            videoBrowseAd.lastLoadTime = System.currentTimeMillis();
            videoBrowseAd.adStyle = FacebookAdState.LOADED;

            if (adId.contentEquals(requestedAdId)) {
                notifyAdLoaded(videoBrowseAd);
            }
            AdStatsManager.getInstance().recordEvent(AdStatsManager.Category.VIDEO
                    , AdStatsManager.EventType.FB_SUCCESS);
        } else if (musicBrowseAd != null && adId.contentEquals(musicBrowseAdId)) {
            musicBrowseAd.lastLoadTime = System.currentTimeMillis();
            musicBrowseAd.adStyle = FacebookAdState.LOADED;

            if (adId.contentEquals(requestedAdId)) {
                notifyAdLoaded(musicBrowseAd);
            }
            AdStatsManager.getInstance().recordEvent(AdStatsManager.Category.MUSIC
                    , AdStatsManager.EventType.FB_SUCCESS);
        } else if (videoPlaybackAd != null && adId.contentEquals(videoPlaybackAdId)) {
            videoPlaybackAd.lastLoadTime = System.currentTimeMillis();
            videoPlaybackAd.adStyle = FacebookAdState.LOADED;

            if (adId.contentEquals(requestedAdId)) {
                notifyAdLoaded(videoPlaybackAd);
            }
            AdStatsManager.getInstance().recordEvent(AdStatsManager.Category.MUSIC
                    , AdStatsManager.EventType.FB_SUCCESS);
        }
    }

    public final synchronized void loadAd(Context context, String adId) {
        loadAd(context, adId, false);
    }

    /**
     * Runs under the instance lock; with reloadRule true every call starts a new load unless one
     * is already LOADING, and with it false the cached ad is reused or reported whenever possible.
     */
    public final synchronized void loadAd(Context context, String adId, boolean reloadRule) {
        final AppPreferences prefsManager = AppPreferences.getInstance(App.getAppContext());
        // Ads load only when the config flag and the shown preference are both on and the product
        // is not an activated one; activation counts only when activation is enabled.
        boolean needLoadAd = App.getBoolean(R.bool.CONFIG_ENABLE_ADMOB)
                && prefsManager.isAdMobIsShown()
                && !(ProductActivation.isActivationEnabled()
                        && ProductActivation.isProductActivated());
        if (!needLoadAd) {
            return;
        }
        if (context == null)
            return;
        if (adId == null)
            return;

        // Set before the LOADING check can return, so the result of a load already in flight is
        // delivered to this page.
        requestedAdId = adId;
        AdBannerView ad = null;
        // An id that matches none of the four pages leaves ad null, and the load step below
        // matches none either, so such a call starts nothing.
        if (adId.contentEquals(mainAdId)) {
            ad = mainAd;
        } else if (adId.contentEquals(videoBrowseAdId)) {
            ad = videoBrowseAd;
        } else if (adId.contentEquals(musicBrowseAdId)) {
            ad = musicBrowseAd;
        } else if (adId.contentEquals(videoPlaybackAdId)) {
            ad = videoPlaybackAd;
        }

        /////////////////////////////////////////////////////////////////////////
        // start ad logic
        /////////////////////////////////////////////////////////////////////////
        boolean needLoadNewAd = false;
        if (ad == null) {
            needLoadNewAd = true;
        } else if (reloadRule == true) {
            //reloadRule is true => load ads each time.
            needLoadNewAd = true;
        } else {

            // Under the new rule the main page ad is replaced only when over an hour old, whatever
            // its state: loaded 61 minutes ago it reloads, 59 minutes ago it is reused.
            if (isNewAdRule && requestedAdId.equals(mainAdId) ) {
              //check if isNewAdRule is true, and this ad id is main ad id
                if (System.currentTimeMillis() - ad.lastLoadTime > newRuleRefreshPeriod)
                    needLoadNewAd = true;
            } else {
                // Otherwise only a FAILED or EXPIRED ad older than refreshPeriod is reloaded; a
                // LOADED ad is kept. With 30 s, a failure 10 s old is reported to the callback
                // again without a retry, while one 40 s old is reported and also retried.
                if (ad.adStyle == FacebookAdState.FAILED || ad.adStyle == FacebookAdState.EXPIRED) {
                    if (System.currentTimeMillis() - ad.lastLoadTime > refreshPeriod)
                        needLoadNewAd = true;
                }
            }
        }

        // call view callback
        if (ad != null) {
            // A load in flight ends the call; its result reaches the callback through the
            // listeners because requestedAdId now names this page.
            if (ad.adStyle == FacebookAdState.LOADING) {
                return;
            } else if (ad.adStyle == FacebookAdState.FAILED && reloadRule == false) {
                notifyAdFailed();
            } else if ((ad.adStyle == FacebookAdState.LOADED || ad.adStyle == FacebookAdState.EXPIRED) && reloadRule == false && !needLoadNewAd) {
                notifyAdLoaded(ad);
            }
        }

        if (needLoadNewAd) {
            // The old ad is unregistered and destroyed before being replaced, and LOADING is set
            // so that another request during this load returns at the LOADING check.
            if (adId.contentEquals(mainAdId)) {
                if (mainAd != null) {
                    mainAd.unregisterView();
                    mainAd.destroy();
                    mainAd = null;
                }
                mainAd = new AdBannerView(context, adId);
                mainAd.setAdListener(this);
                mainAd.loadAd();
                mainAd.adStyle = FacebookAdState.LOADING;
                AdStatsManager.getInstance().recordEvent(AdStatsManager.Category.MAIN
                        , AdStatsManager.EventType.REQUEST);
            } else if (adId.contentEquals(videoBrowseAdId)) {
                if (videoBrowseAd != null) {
                    videoBrowseAd.unregisterView();
                    videoBrowseAd.destroy();
                    videoBrowseAd = null;
                }
                videoBrowseAd = new AdBannerView(context, adId);
                videoBrowseAd.setAdListener(this);
                videoBrowseAd.loadAd();
                videoBrowseAd.adStyle = FacebookAdState.LOADING;
                AdStatsManager.getInstance().recordEvent(AdStatsManager.Category.VIDEO
                        , AdStatsManager.EventType.REQUEST);
            } else if (adId.contentEquals(musicBrowseAdId)) {
                if (musicBrowseAd != null) {
                    musicBrowseAd.unregisterView();
                    musicBrowseAd.destroy();
                    musicBrowseAd = null;
                }
                musicBrowseAd = new AdBannerView(context, adId);
                musicBrowseAd.setAdListener(this);
                musicBrowseAd.loadAd();
                musicBrowseAd.adStyle = FacebookAdState.LOADING;
                AdStatsManager.getInstance().recordEvent(AdStatsManager.Category.MUSIC
                        , AdStatsManager.EventType.REQUEST);
            } else if (adId.contentEquals(videoPlaybackAdId)) {
                if (videoPlaybackAd != null) {
                    videoPlaybackAd.unregisterView();
                    videoPlaybackAd.destroy();
                    videoPlaybackAd = null;
                }
                videoPlaybackAd = new AdBannerView(context, adId);
                videoPlaybackAd.setAdListener(this);
                videoPlaybackAd.loadAd();
                videoPlaybackAd.adStyle = FacebookAdState.LOADING;
                AdStatsManager.getInstance().recordEvent(AdStatsManager.Category.MUSIC
                        , AdStatsManager.EventType.REQUEST);
            }
        }
        /////////////////////////////////////////////////////////////////////////

    }

    /**
     * Int values for the adStyle field of a cached ad: loadAd sets LOADING, the listeners set
     * LOADED or FAILED, and markAdExpired sets EXPIRED.
     */
    public static final class FacebookAdState  {
        public static final int IDLE = 1;
        public static final int LOADING = 2;
        public static final int LOADED = 3;
        public static final int FAILED = 4;
        public static final int EXPIRED = 5;
        private static final /* synthetic */ int[] VALUES = {IDLE, LOADING, LOADED, FAILED, EXPIRED};
    }

    /**
     * Implemented by the page that shows the ad; onAdLoaded receives the cached AdBannerView
     * itself and onAdReady is called when an ad is clicked.
     */
    public interface FacebookAdCallback {
        void onAdReady();
        void onAdLoaded(com.facebook.ads.NativeAd ad);
        void onAdFailed();
    }

    private void notifyAdFailed() {
        if (callback != null)
            callback.onAdFailed();
    }

    private void notifyAdLoaded(com.facebook.ads.NativeAd ad) {
        if (callback != null)
            callback.onAdLoaded(ad);
    }

    /**
     * Destroys all four cached ads so the next loadAd for any page starts a new load;
     * requestedAdId and callback are left as they are.
     */
    public static void releaseAds() {
        if (mainAd != null) {
            mainAd.unregisterView();
            mainAd.destroy();
            mainAd = null;
        }
        if (videoBrowseAd != null) {
            videoBrowseAd.unregisterView();
            videoBrowseAd.destroy();
            videoBrowseAd = null;
        }
        if (musicBrowseAd != null) {
            musicBrowseAd.unregisterView();
            musicBrowseAd.destroy();
            musicBrowseAd = null;
        }
        if (videoPlaybackAd != null) {
            videoPlaybackAd.unregisterView();
            videoPlaybackAd.destroy();
            videoPlaybackAd = null;
        }
    }

    /**
     * Only flags the ad; a reload waits for the next loadAd to find it older than refreshPeriod,
     * or past the hour rule on the main page. An unknown id or an empty page is ignored.
     */
    public final void markAdExpired(String adId) {
        if (adId.contentEquals(mainAdId) && mainAd != null) {
            mainAd.adStyle = FacebookAdState.EXPIRED;
        } else if (adId.contentEquals(videoBrowseAdId) && videoBrowseAd != null) {
            videoBrowseAd.adStyle = FacebookAdState.EXPIRED;
        } else if (adId.contentEquals(musicBrowseAdId) && musicBrowseAd != null) {
            musicBrowseAd.adStyle = FacebookAdState.EXPIRED;
        } else if (adId.contentEquals(videoPlaybackAdId) && videoPlaybackAd != null) {
            videoPlaybackAd.adStyle = FacebookAdState.EXPIRED;
        }
    }

    @Override
    public final void onAdClicked(com.facebook.ads.Ad ad) {
        if (callback != null)
            callback.onAdReady();
    }
}
