/*
 * Keeps one cached Google native ad for each of four app pages, each either an app install ad or a
 * content ad, and decides on each request whether to fetch a new one. loadAd first hands any
 * cached ad to callback, then, unless a load is already in flight, builds an AdLoader. That
 * loader's listeners store the result for the page named by requestedAdId, record stats and notify
 * callback. Results are routed by requestedAdId when they arrive rather than by the loader's own
 * id. Opening an ad can set a flag that makes the next request reload.
 */
package com.torletro.util;

import android.content.Context;
import android.util.Log;

import com.torletro.huf4android.App;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.wonton.AppPreferences;
import com.torletro.wonton.ProductActivation;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

/**
 * Not a listener itself; each load builds a new AdLoader whose anonymous listeners read and write
 * this instance's fields and the static slots.
 */
public class GoogleNativeAdManager {
    private static final String TAG = "j";
    /**
     * 30 seconds in ms, the floor the constructor applies to refreshPeriod.
     */
    final long minRefreshPeriod = 30 * 1000;
    /**
     * One hour in ms, used for the main page ad when isNewAdRule is on.
     */
    final long newRuleRefreshPeriod = 60 * 60 * 1000;
    private static GoogleNativeAdManager instance;
    /**
     * Static slots shared with the static releaseAds; only successful loads create a holder, so a
     * failure never puts anything here.
     */
    private static GoogleAdHolder mainAd;
    private static GoogleAdHolder videoBrowseAd;
    private static GoogleAdHolder musicBrowseAd;
    private static GoogleAdHolder videoPlaybackAd;
    private String mainAdId;
    private String videoBrowseAdId;
    private String musicBrowseAdId;
    private String videoPlaybackAdId;
    /**
     * Read by the loader listeners when a result arrives, so if another page is requested while a
     * load is in flight, the result is stored under and counted for that later page.
     */
    private String requestedAdId;
    public GoogleAdCallback callback;
    /**
     * Only the latest loader is kept; while it reports isLoading, loadAd starts no new request for
     * any page.
     */
    private com.google.android.gms.ads.AdLoader adLoader;
    private boolean isNewAdRule = false;
    /**
     * When true, opening an ad sets reloadOnNextRequest.
     */
    private boolean isRequestAdAfterPress = false;
    /**
     * Set when an ad is opened, so the next request loads a new ad.
     */
    private boolean reloadOnNextRequest = false;
    // Minimum age of a loaded ad before a new one is requested.
    private long refreshPeriod;

    /**
     * Reads the Google page ids, both rule flags and the period once; they stay fixed for the life
     * of the shared instance.
     */
    public GoogleNativeAdManager() {
        final Context appContext = App.getAppContext();
        AppPreferences appPrefs = AppPreferences.getInstance(appContext);
        
        if (mainAdId == null || mainAdId.isEmpty()) {
            mainAdId = appPrefs.getNativeAdId(
                    AppPreferences.AdNetwork.Google,
                    AppPreferences.AdPage.MainPage);
        }
        if (videoBrowseAdId == null || videoBrowseAdId.isEmpty()) {
            videoBrowseAdId = appPrefs.getNativeAdId(
                    AppPreferences.AdNetwork.Google,
                    AppPreferences.AdPage.VideoBrowsePage);
        }
        if (musicBrowseAdId == null || musicBrowseAdId.isEmpty()) {
            musicBrowseAdId = appPrefs.getNativeAdId(
                    AppPreferences.AdNetwork.Google,
                    AppPreferences.AdPage.MusicBrowsePage);
        }
        if (videoPlaybackAdId == null || videoPlaybackAdId.isEmpty()) {
            videoPlaybackAdId = appPrefs.getNativeAdId(
                    AppPreferences.AdNetwork.Google,
                    AppPreferences.AdPage.VideoPlayback);
        }
        isNewAdRule = appPrefs.getIsNewAdRule();
        Log.d(TAG, "isNewAdRule : " + isNewAdRule);
        isRequestAdAfterPress = appPrefs.getIsRequestAdAfterPress();
        // Seconds to milliseconds with a 30-second floor: 10 becomes 30000 ms and 300 becomes
        // 300000 ms.
        refreshPeriod = appPrefs.getNativeAdPeriod() * 1000;
        if (refreshPeriod < minRefreshPeriod)
            refreshPeriod = minRefreshPeriod;
    }

    /**
     * Synchronized on the class so that only one instance is created.
     */
    public synchronized static GoogleNativeAdManager getInstance() {
        if (instance == null) {
            instance = new GoogleNativeAdManager();
        }
        return instance;
    }

    /**
     * Each constructor sets one of the two ad fields and leaves the other null; the listener
     * stamps loadTime right after construction.
     */
    final class GoogleAdHolder {
        public NativeContentAd contentAd;
        public NativeAppInstallAd appInstallAd;
        /**
         * Milliseconds when the ad arrived; loadAd compares its age with refreshPeriod or with the
         * one-hour rule.
         */
        public long loadTime;

        public GoogleAdHolder(NativeContentAd content) {
            contentAd = content;
        }

        public GoogleAdHolder(NativeAppInstallAd appInstall) {
            appInstallAd = appInstall;
        }
    }

    /**
     Each google ad has 2 types, NativeAppInstallAd, and NativeContentAd.
     */

    public final synchronized void loadAd(Context context, String adId) {
        loadAd(context, adId, false);
    }

    /**
     * Runs under the instance lock. Any cached ad is handed to callback first, even a stale one;
     * if a reload is then started, its result arrives later as a second notification.
     */
    public final synchronized void loadAd(Context context, String adId, boolean reloadRule) {
        final AppPreferences prefsManager = AppPreferences.getInstance(App.getAppContext());
        // Ads load only when the config flag and the shown preference are on and the product is
        // not an activated one.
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

        // Set before the in-flight check, so a request made during a load redirects that load's
        // result to this page.
        requestedAdId = adId;
        GoogleAdHolder ad = null;
        if (adId.contentEquals(mainAdId)) {
            ad = mainAd;
        } else if (adId.contentEquals(videoBrowseAdId)) {
            ad = videoBrowseAd;
        } else if (adId.contentEquals(musicBrowseAdId)) {
            ad = musicBrowseAd;
        } else if (adId.contentEquals(videoPlaybackAdId)) {
            ad = videoPlaybackAd;
        }
        // call view callback
        if (ad != null) {
            // Cached ads are delivered before any age check, so the page has something to show
            // while a replacement loads.
            if (ad.appInstallAd != null) {
                notifyAppInstallAdLoaded(ad.appInstallAd);
            } else if (ad.contentAd != null) {
                notifyContentAdLoaded(ad.contentAd);
            }
        }

        /////////////////////////////////////////////////////////////////////////
        // start ad logic
        /////////////////////////////////////////////////////////////////////////
        if (adLoader != null && adLoader.isLoading()) {
            // A load in flight for any page blocks every new request, including reloadRule and
            // reloadOnNextRequest; the flag stays set for a later call.
            return;
        }

        boolean needLoadNewAd = false;
        // No cached ad means this page has never loaded successfully since start or release.
        if (ad == null) {
            needLoadNewAd = true;
        } else if (reloadRule == true) {
            //reloadRule is true => load ads each time.
            needLoadNewAd = true;
        } else {
            // The main page under the new rule waits an hour from loadTime; all other cases wait
            // refreshPeriod, so with 60 s an ad loaded 90 s ago is replaced and one loaded 30 s
            // ago is kept.
            if (isNewAdRule && requestedAdId.equals(mainAdId) ) {
                //check if isNewAdRule is true, and this ad id is main ad id
                if (System.currentTimeMillis() - ad.loadTime > newRuleRefreshPeriod)
                    needLoadNewAd = true;
            } else {
                if (System.currentTimeMillis() - ad.loadTime > refreshPeriod)
                    needLoadNewAd = true;
            }
        }

        // reloadOnNextRequest forces a load even for a fresh ad and is cleared as soon as it is
        // used.
        if (needLoadNewAd || reloadOnNextRequest) {
            reloadOnNextRequest = false;
            // Registers listeners for both native formats, so either kind may come back, and each
            // result replaces the holder of the page named by requestedAdId.
            adLoader = new AdLoader.Builder(context, adId)
                    .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                        @Override
                        public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                            Log.d(TAG, "get Google NativeAppInstallAd success");
                            // The previous ad is destroyed only when it is also an app install ad;
                            // the page then gets a new holder stamped with the current time.
                            if (requestedAdId.contentEquals(mainAdId)) {
                                if (mainAd != null && mainAd.appInstallAd != null) {
                                    mainAd.appInstallAd.destroy();
                                    mainAd = null;
                                }
                                mainAd = new GoogleAdHolder(appInstallAd);
                                mainAd.loadTime = System.currentTimeMillis();

                                AdStatsManager.getInstance().recordEvent(AdStatsManager.Category.MAIN
                                        , AdStatsManager.EventType.ADMOB_SUCCESS);
                            } else if (requestedAdId.contentEquals(videoBrowseAdId)) {
                                if (videoBrowseAd != null && videoBrowseAd.appInstallAd != null) {
                                    videoBrowseAd.appInstallAd.destroy();
                                    videoBrowseAd = null;
                                }
                                videoBrowseAd = new GoogleAdHolder(appInstallAd);
                                videoBrowseAd.loadTime = System.currentTimeMillis();

                                AdStatsManager.getInstance().recordEvent(AdStatsManager.Category.VIDEO
                                        , AdStatsManager.EventType.ADMOB_SUCCESS);
                            } else if (requestedAdId.contentEquals(musicBrowseAdId)) {
                                if (musicBrowseAd != null && musicBrowseAd.appInstallAd != null) {
                                    musicBrowseAd.appInstallAd.destroy();
                                    musicBrowseAd = null;
                                }
                                musicBrowseAd = new GoogleAdHolder(appInstallAd);
                                musicBrowseAd.loadTime = System.currentTimeMillis();

                                AdStatsManager.getInstance().recordEvent(AdStatsManager.Category.MUSIC
                                        , AdStatsManager.EventType.ADMOB_SUCCESS);
                            } else if (requestedAdId.contentEquals(videoPlaybackAdId)) {
                                if (videoPlaybackAd != null && videoPlaybackAd.appInstallAd != null) {
                                    videoPlaybackAd.appInstallAd.destroy();
                                    videoPlaybackAd = null;
                                }
                                videoPlaybackAd = new GoogleAdHolder(appInstallAd);
                                videoPlaybackAd.loadTime = System.currentTimeMillis();

                                AdStatsManager.getInstance().recordEvent(AdStatsManager.Category.MUSIC
                                        , AdStatsManager.EventType.ADMOB_SUCCESS);
                            }
                            // The callback is told of every result, whichever page it was stored
                            // under.
                            notifyAppInstallAdLoaded(appInstallAd);
                        }
                    })
                    .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                        @Override
                        public void onContentAdLoaded(NativeContentAd contentAd) {
                            Log.d(TAG, "get Google NativeContentAd success");
                            // Same handling as the app install branch, applied to content ads.
                            if (requestedAdId.contentEquals(mainAdId)) {
                                if (mainAd != null && mainAd.contentAd != null) {
                                    mainAd.contentAd.destroy();
                                    mainAd = null;
                                }
                                mainAd = new GoogleAdHolder(contentAd);
                                mainAd.loadTime = System.currentTimeMillis();
                                AdStatsManager.getInstance().recordEvent(AdStatsManager.Category.MAIN
                                        , AdStatsManager.EventType.ADMOB_SUCCESS);
                            } else if (requestedAdId.contentEquals(videoBrowseAdId)) {
                                if (videoBrowseAd != null && videoBrowseAd.contentAd != null) {
                                    videoBrowseAd.contentAd.destroy();
                                    videoBrowseAd = null;
                                }
                                videoBrowseAd = new GoogleAdHolder(contentAd);
                                videoBrowseAd.loadTime = System.currentTimeMillis();
                                AdStatsManager.getInstance().recordEvent(AdStatsManager.Category.VIDEO
                                        , AdStatsManager.EventType.ADMOB_SUCCESS);
                            } else if (requestedAdId.contentEquals(musicBrowseAdId)) {
                                if (musicBrowseAd != null && musicBrowseAd.contentAd != null) {
                                    musicBrowseAd.contentAd.destroy();
                                    musicBrowseAd = null;
                                }
                                musicBrowseAd = new GoogleAdHolder(contentAd);
                                musicBrowseAd.loadTime = System.currentTimeMillis();
                                AdStatsManager.getInstance().recordEvent(AdStatsManager.Category.MUSIC
                                        , AdStatsManager.EventType.ADMOB_SUCCESS);
                            } else if (requestedAdId.contentEquals(videoPlaybackAdId)) {
                                if (videoPlaybackAd != null && videoPlaybackAd.contentAd != null) {
                                    videoPlaybackAd.contentAd.destroy();
                                    videoPlaybackAd = null;
                                }
                                videoPlaybackAd = new GoogleAdHolder(contentAd);
                                videoPlaybackAd.loadTime = System.currentTimeMillis();
                                AdStatsManager.getInstance().recordEvent(AdStatsManager.Category.MUSIC
                                        , AdStatsManager.EventType.ADMOB_SUCCESS);
                            }
                            notifyContentAdLoaded(contentAd);
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            Log.d(TAG, "get Google native ad fail : " + String.valueOf(errorCode));
                            if (requestedAdId.contentEquals(mainAdId)) {
                                AdStatsManager.getInstance().recordEvent(AdStatsManager.Category.MAIN
                                        , AdStatsManager.EventType.ADMOB_FAIL);
                            } else if (requestedAdId.contentEquals(videoBrowseAdId)) {
                                AdStatsManager.getInstance().recordEvent(AdStatsManager.Category.VIDEO
                                        , AdStatsManager.EventType.ADMOB_FAIL);
                            } else if (requestedAdId.contentEquals(musicBrowseAdId)) {
                                AdStatsManager.getInstance().recordEvent(AdStatsManager.Category.MUSIC
                                        , AdStatsManager.EventType.ADMOB_FAIL);
                            } else if (requestedAdId.contentEquals(videoPlaybackAdId)) {
                                AdStatsManager.getInstance().recordEvent(AdStatsManager.Category.MUSIC
                                        , AdStatsManager.EventType.ADMOB_FAIL);
                            }
                            // Failures reach the callback directly, with the same null check the
                            // notify helpers use.
                            if (callback != null)
                                callback.onAdFailed();
                        }

                        @Override
                        public void onAdOpened() {
                            Log.d(TAG, "onAdOpened");
                            if (isRequestAdAfterPress)
                                reloadOnNextRequest = true;
                        }
                    })
                    .build();
            // The request is counted under the page now being requested, before it is sent.
            if (requestedAdId.contentEquals(mainAdId)) {
                AdStatsManager.getInstance().recordEvent(AdStatsManager.Category.MAIN
                        , AdStatsManager.EventType.REQUEST);
            } else if (requestedAdId.contentEquals(videoBrowseAdId)) {
                AdStatsManager.getInstance().recordEvent(AdStatsManager.Category.VIDEO
                        , AdStatsManager.EventType.REQUEST);
            } else if (requestedAdId.contentEquals(musicBrowseAdId)) {
                AdStatsManager.getInstance().recordEvent(AdStatsManager.Category.MUSIC
                        , AdStatsManager.EventType.REQUEST);
            } else if (requestedAdId.contentEquals(videoPlaybackAdId)) {
                AdStatsManager.getInstance().recordEvent(AdStatsManager.Category.MUSIC
                        , AdStatsManager.EventType.REQUEST);
            }
            // Sent last, after adLoader has been assigned, so a loadAd call made meanwhile sees
            // isLoading and returns.
            adLoader.loadAd(new PublisherAdRequest.Builder().build());
        }
        /////////////////////////////////////////////////////////////////////////

    }

    /**
     * Receives both formats from cached handouts and from fresh loads alike; onAdFailed comes only
     * from a failed load.
     */
    public interface GoogleAdCallback {
        void onContentAdLoaded2(NativeContentAd ad);
        void onAppInstallAdLoaded2(NativeAppInstallAd ad);
        void onAdFailed();
    }

    /**
     * Both notify helpers do nothing while callback is null.
     */
    private void notifyContentAdLoaded(NativeContentAd ad) {
        if (callback != null)
            callback.onContentAdLoaded2(ad);
    }

    private void notifyAppInstallAdLoaded(NativeAppInstallAd ad) {
        if (callback != null)
            callback.onAppInstallAdLoaded2(ad);
    }

    /**
     * Destroys either ad held by each page and clears all four pages; adLoader and
     * reloadOnNextRequest are left alone, so a load in flight can still fill a page after this
     * returns.
     */
    public static void releaseAds() {
        if (mainAd != null) {
            if (mainAd.contentAd != null) {
                mainAd.contentAd.destroy();
            }
            if (mainAd.appInstallAd != null) {
                mainAd.appInstallAd.destroy();
            }
            mainAd = null;
        }
        if (videoBrowseAd != null) {
            if (videoBrowseAd.contentAd != null) {
                videoBrowseAd.contentAd.destroy();
            }
            if (videoBrowseAd.appInstallAd != null) {
                videoBrowseAd.appInstallAd.destroy();
            }
            videoBrowseAd = null;
        }
        if (musicBrowseAd != null) {
            if (musicBrowseAd.contentAd != null) {
                musicBrowseAd.contentAd.destroy();
            }
            if (musicBrowseAd.appInstallAd != null) {
                musicBrowseAd.appInstallAd.destroy();
            }
            musicBrowseAd = null;
        }
        if (videoPlaybackAd != null) {
            if (videoPlaybackAd.contentAd != null) {
                videoPlaybackAd.contentAd.destroy();
            }
            if (videoPlaybackAd.appInstallAd != null) {
                videoPlaybackAd.appInstallAd.destroy();
            }
            videoPlaybackAd = null;
        }
    }
}
