/*
 * Persists app-wide settings, mostly advertising and cross-promotion parameters, in a named
 * preference store inherited from PrefsStore. One lazily built instance is shared through
 * getInstance. Each setter writes one key, and its getter reads it back, usually with a fixed
 * fallback when the key is absent. Setters fed from text configuration ignore null and, in most
 * cases, empty input; the numeric ones parse the text to an int before storing. The constructor
 * seeds two keys from app resources, and the default background ID is kept only in a static field.
 */
package com.torletro.wonton;

import android.content.Context;
import android.util.Log;

import com.torletro.huf4android.App;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.util.FileNames;

import java.util.Calendar;
import java.util.HashMap;

public class AppPreferences extends PrefsStore {
    private static final String TAG = "b";
    public static final String KEY_CL_DB_MIN_VERSION = "CL_DB_MIN_VER";
    /**
     * Maps a view name to the store key recording whether its tutorial was shown; the static block
     * fills it, and only the two names put there resolve to a key.
     */
    private static HashMap<String, String> tutorialKeys = new HashMap<>();
    /**
     * Built on the first getInstance call; the Context given then is the one passed to PrefsStore,
     * and contexts passed on later calls are ignored.
     */
    private static AppPreferences instance = null;
    public static final String KEY_BACKGROUND_ID = "BACKGROUND_ID";
    public static final String KEY_DEFAULT_BG_ID = "DEFAULT_BACKGROUND_ID";
    /**
     * In-memory fallback for getBackgroundID that is never written to the store, so it returns to
     * -1 in each new process until setDefaultBackgroundID runs again.
     */
    private static int defaultBackgroundId = -1;
    public static final String KEY_BACKGROUND_VERSION = "BACKGROUND_VERSION";
    public static final String KEY_VIDEO_PLAYBACK_INTERSTITIAL_AD_ID = "VIDEO_PLAYBACK_INTERSTITIAL_AD_ID";
    public static final String KEY_REMINDER_VERSION_CODE = "REMINDER_VERSION_CODE";
    public static final String KEY_APP_LAST_BROWSE_DATE = "APP_LAST_BROWSE_DATE";
    public static final String KEY_IS_AD_IMAGE_FULL = "IS_AD_IMAGE_FULL";
    public static final String KEY_IS_SHOW_NEW_TAG = "IS_SHOW_NEW_TAG";
    public static final String KEY_IS_NEW_AD_RULE = "IS_NEW_AD_RULE";
    public static final String KEY_IS_REQUEST_AD_AFTER_PRESS = "IS_REQUEST_AD_AFTER_PRESS";
    public static final String KEY_IS_SKIP_FB_AD = "IS_SKIP_FB_AD";

    private AppPreferences(Context context) {
        super(context, "APPLICATION_PREFERENCE");
        // Runs every time the singleton is created, so these two keys are overwritten from the
        // build's resource configuration at each process start; anything stored under them earlier
        // does not survive.
        putBoolean("IAP_AD_CLOSE", App.getBoolean(R.integer.CONFIG_ENABLE_IAP_AD_CLOSE));
        putString("IAP_ID", App.getResourceString(R.string.CONFIG_IAP_ID));
    }

    /**
     * Synchronized so two threads racing on the first call cannot build two instances.
     */
    public synchronized static AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    static {
        tutorialKeys.put("Browse_Tutorial", "TUTORIAL_PAGE_IS_TOTURED");
        tutorialKeys.put("Video_Gesture_Tutorial", "TUTORIAL_VIDEO_GESTURE_PAGE_IS_TOTURED");
    }

    /**
     * A view name missing from tutorialKeys yields a null key, which is passed to the store as is.
     */
    public boolean isTutorialPageShown(String viewName) {
        String key = tutorialKeys.get(viewName);
        return getBoolean(key);
    }

    /**
     * Uses the same lookup as isTutorialPageShown, so callers must pass the exact view-name
     * strings registered in the static block; any other name writes under a null key.
     */
    public void setTutorialPageIsShown(String viewName, boolean isShown) {
        String key = tutorialKeys.get(viewName);
        putBoolean(key, isShown);
    }

    public static final String KEY_CONFIG_AD_VARIATION_SET = "CONFIG_AD_VARIATION_SET";

    public enum AdNetwork {
        Facebook,
        Google,
    }

    public enum AdPage {
        MainPage,
        VideoBrowsePage,
        MusicBrowsePage,
        VideoPlayback,
    }

    public void setAdMobIsShown(boolean isShown) {
        Log.i(TAG, "iaplog setAdMobIsShown: " + isShown);
        putBoolean("ADMOB_IS_SHOWN", isShown);
    }

    /**
     * The fallback is true, so the flag reads as shown until something writes it;
     * setProductActivated writes false. The store is read twice, once for the log and once for the
     * result.
     */
    public boolean isAdMobIsShown() {
        Log.i(TAG, "iaplog isAdMobIsShown: " + getBoolean("ADMOB_IS_SHOWN", true));
        return getBoolean("ADMOB_IS_SHOWN", true);
    }

    /**
     * While the key has never been written, the result comes from the build's DTS in-app purchase
     * configuration; once setEnableDTSIAP or setProductActivated writes it, the stored value wins.
     */
    public boolean isEnableDTSIAP() {
        return getBoolean("ENABLE_DTS_IAP",
                App.getBoolean(R.integer.CONFIG_ENABLE_DTS_IN_APP_PURCHASE));
    }

    public void setEnableDTSIAP(boolean isEnableDTSIAP) {
        putBoolean("ENABLE_DTS_IAP", isEnableDTSIAP);
    }

    public String getIAPID() {
        return getString("IAP_ID");
    }

    /**
     * The false fallback applies only while the key is absent; the constructor writes this key
     * whenever the instance is created.
     */
    public boolean isIAPAdClose() {
        return getBoolean("IAP_AD_CLOSE", false);
    }

    /**
     * Only null is ignored; an empty string is stored and then returned by getAdVariation instead
     * of the "Interstitial" fallback.
     */
    public void setAdVariation(String ad_variation) {
        if (ad_variation == null) {
            return;
        }
        putString(KEY_CONFIG_AD_VARIATION_SET, ad_variation);
    }

    public String getAdVariation() {
        String data = getString(KEY_CONFIG_AD_VARIATION_SET, "Interstitial");
        Log.i(TAG, "getADVariation: " + data);
        return data;
    }

    public static final String KEY_DURATION = "INTERSTITIAL_TRIGGER_DURATION";
    public static final String KEY_FILES = "INTERSTITIAL_TRIGGER_FILES";
    private static final int DEFAULT_DURATION = 3;
    private static final int DEFAULT_FILES = 3;

    /**
     * Both strings must be non-empty, or neither is stored. Each is parsed with Integer.parseInt,
     * which throws NumberFormatException on non-numeric text. If duration parses but files does
     * not, the duration is already stored when the exception leaves. Example: ("5", "2") stores 5
     * and 2, while ("5", "") stores nothing.
     */
    public void setAdTriggerRequirement(String duration, String files) {
        if ((duration == null) || (duration.isEmpty())
                || (files == null) || (files.isEmpty())) {
            return;
        }
        putInt(KEY_DURATION, Integer.parseInt(duration));
        putInt(KEY_FILES, Integer.parseInt(files));
    }

    /**
     * Falls back to DEFAULT_DURATION, 3, when nothing is stored; getTriggerAdFiles likewise falls
     * back to 3.
     */
    public int getTriggerAdDuration() {
        int data = getInt(KEY_DURATION, DEFAULT_DURATION);
        Log.i(TAG, "getTriggerAdDuration: " + data);
        return data;
    }

    public int getTriggerAdFiles() {
        int data = getInt(KEY_FILES, DEFAULT_FILES);
        Log.e(TAG, "getTriggerAdFiles: " + data);
        return data;
    }

    public static final String KEY_QUERY_NATIVE_AD_PERIOD = "QUERY_NATIVE_AD_PERIOD";
    public static final String KEY_MUSIC_NATIVE_AD_POSITION = "MUSIC_NATIVE_AD_POSITION";
    public static final String KEY_VIDEO_NATIVE_AD_POSITION = "VIDEO_NATIVE_AD_POSITION";
    /**
     * Fallbacks for the getters below: a query period of 30, the music native ad at position 0 and
     * the video native ad at position 3.
     */
    private static final int DEFAULT_PERIOD = 30;
    private static final int DEFAULT_MUSIC_POSITION = 0;
    private static final int DEFAULT_VIDEO_POSITION = 3;

    /**
     * One key for each pair of AdPage and AdNetwork, so four pages by two networks gives eight
     * keys, written by setNativeAdId and read by getNativeAdId.
     */
    private static final String KEY_MAIN_FB_NATIVE_AD_ID = "MAIN_FB_NATIVE_AD_ID";
    private static final String KEY_VIDEO_BROWSE_FB_NATIVE_AD_ID = "VIDEO_BROWSE_FB_NATIVE_AD_ID";
    private static final String KEY_MUSIC_BROWSE_FB_NATIVE_AD_ID = "MUSIC_BROWSE_FB_NATIVE_AD_ID";
    private static final String KEY_VIDEO_PLAYBACK_FB_NATIVE_AD_ID = "VIDEO_PLAYBACK_FB_NATIVE_AD_ID";

    private static final String KEY_MAIN_ADMOB_NATIVE_AD_ID = "MAIN_ADMOB_NATIVE_AD_ID";
    private static final String KEY_VIDEO_BROWSE_ADMOB_NATIVE_AD_ID = "VIDEO_BROWSE_ADMOB_NATIVE_AD_ID";
    private static final String KEY_MUSIC_BROWSE_ADMOB_NATIVE_AD_ID = "MUSIC_BROWSE_ADMOB_NATIVE_AD_ID";
    private static final String KEY_VIDEO_PLAYBACK_ADMOB_NATIVE_AD_ID = "VIDEO_PLAYBACK_ADMOB_NATIVE_AD_ID";

    /**
     * This setter and the two position setters share one rule: null or empty text leaves the
     * stored value untouched. Any other text is parsed with Integer.parseInt and throws
     * NumberFormatException if it is not an integer.
     */
    public void setNativeAdPeriod(String period) {
        if ((period == null) || (period.isEmpty())) {
            return;
        }
        putInt(KEY_QUERY_NATIVE_AD_PERIOD, Integer.parseInt(period));
    }

    public void setNativeAdMusicPos(String position) {
        if ((position == null) || (position.isEmpty())) {
            return;
        }
        putInt(KEY_MUSIC_NATIVE_AD_POSITION, Integer.parseInt(position));
    }

    public void setNativeAdVideoPos(String position) {
        if ((position == null) || (position.isEmpty())) {
            return;
        }
        putInt(KEY_VIDEO_NATIVE_AD_POSITION, Integer.parseInt(position));
    }

    public int getNativeAdPeriod() {
        Log.i(TAG, "getNativeAdPeriod: " + getInt(KEY_QUERY_NATIVE_AD_PERIOD, DEFAULT_PERIOD));
        return getInt(KEY_QUERY_NATIVE_AD_PERIOD, DEFAULT_PERIOD);
    }

    public int getNativeAdMusicPos() {
        Log.i(TAG, "getNativeAdMusicPos: " + getInt(KEY_MUSIC_NATIVE_AD_POSITION, DEFAULT_MUSIC_POSITION));
        return getInt(KEY_MUSIC_NATIVE_AD_POSITION, DEFAULT_MUSIC_POSITION);
    }

    public int getNativeAdVideoPos() {
        int data = getInt(KEY_VIDEO_NATIVE_AD_POSITION, DEFAULT_VIDEO_POSITION);
        Log.e(TAG, "getNativeAdVideoPos: " + data);
        return data;
    }

    /**
     * Picks one of the eight keys by adPage, then by network, and drops a null or empty id. adPage
     * must not be null, because a switch on a null enum throws NullPointerException. A null
     * network matches neither branch and stores nothing.
     */
    public void setNativeAdId(String id, AdNetwork network, AdPage adPage) {
        if ((id == null) || (id.isEmpty())) {
            return;
        }
        switch (adPage) {
            case MainPage:
                if (network == AdNetwork.Facebook) {
                    putString(KEY_MAIN_FB_NATIVE_AD_ID, id);
                } else if (network == AdNetwork.Google) {
                    putString(KEY_MAIN_ADMOB_NATIVE_AD_ID, id);
                }
                break;
            case VideoBrowsePage:
                if (network == AdNetwork.Facebook) {
                    putString(KEY_VIDEO_BROWSE_FB_NATIVE_AD_ID, id);
                } else if (network == AdNetwork.Google) {
                    putString(KEY_VIDEO_BROWSE_ADMOB_NATIVE_AD_ID, id);
                }
                break;
            case MusicBrowsePage:
                if (network == AdNetwork.Facebook) {
                    putString(KEY_MUSIC_BROWSE_FB_NATIVE_AD_ID, id);
                } else if (network == AdNetwork.Google) {
                    putString(KEY_MUSIC_BROWSE_ADMOB_NATIVE_AD_ID, id);
                }
                break;
            case VideoPlayback:
                if (network == AdNetwork.Facebook) {
                    putString(KEY_VIDEO_PLAYBACK_FB_NATIVE_AD_ID, id);
                } else if (network == AdNetwork.Google) {
                    putString(KEY_VIDEO_PLAYBACK_ADMOB_NATIVE_AD_ID, id);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Resolves the same key as setNativeAdId and falls back to a per-page placeholder;
     * VideoPlayback reuses the MainPage placeholders. A network matching neither branch leaves
     * data null, and a null network throws at the log line's toString call.
     */
    public String getNativeAdId(AdNetwork network, AdPage adPage) {
        String data = null;
        switch (adPage) {
            case MainPage:
                if (network == AdNetwork.Facebook) {
                    data = getString(KEY_MAIN_FB_NATIVE_AD_ID, "YOUR_FB_PLACEMENT_ID_1");
                } else if (network == AdNetwork.Google) {
                    data = getString(KEY_MAIN_ADMOB_NATIVE_AD_ID, "YOUR_ADMOB_AD_UNIT_ID_1");
                }
                break;
            case VideoBrowsePage:
                if (network == AdNetwork.Facebook) {
                    data = getString(KEY_VIDEO_BROWSE_FB_NATIVE_AD_ID, "YOUR_FB_PLACEMENT_ID_2");
                } else if (network == AdNetwork.Google) {
                    data = getString(KEY_VIDEO_BROWSE_ADMOB_NATIVE_AD_ID, "YOUR_ADMOB_AD_UNIT_ID_2");
                }
                break;
            case MusicBrowsePage:
                if (network == AdNetwork.Facebook) {
                    data = getString(KEY_MUSIC_BROWSE_FB_NATIVE_AD_ID, "YOUR_FB_PLACEMENT_ID_3");
                } else if (network == AdNetwork.Google) {
                    data = getString(KEY_MUSIC_BROWSE_ADMOB_NATIVE_AD_ID, "YOUR_ADMOB_AD_UNIT_ID_3");
                }
                break;
            case VideoPlayback:
                if (network == AdNetwork.Facebook) {
                    data = getString(KEY_VIDEO_PLAYBACK_FB_NATIVE_AD_ID, "YOUR_FB_PLACEMENT_ID_1");
                } else if (network == AdNetwork.Google) {
                    data = getString(KEY_VIDEO_PLAYBACK_ADMOB_NATIVE_AD_ID, "YOUR_ADMOB_AD_UNIT_ID_1");
                }
                break;
            default:
                break;
        }
        Log.i(TAG, "getNativeAdId type : " + network.toString() + " id: " + data);
        return data;
    }

    public static final String KEY_NATIVE_AD_TYPE = "NATIVE_AD_TYPE";
    private static final String DEFAULT_NATIVE_AD_TYPE = "Facebook";

    /**
     * A null or empty type is ignored, so only a non-empty string replaces the stored type;
     * getNativeAdsType falls back to "Facebook" when nothing is stored.
     */
    public void setNativeAdsType(String type) {
        if ((type == null) || (type.isEmpty())) {
            return;
        }
        putString(KEY_NATIVE_AD_TYPE, type);
    }

    public String getNativeAdsType() {
        Log.i(TAG, "getAdsType: " + getString(KEY_NATIVE_AD_TYPE, DEFAULT_NATIVE_AD_TYPE));
        return getString(KEY_NATIVE_AD_TYPE, DEFAULT_NATIVE_AD_TYPE);
    }

    private static final String KEY_IS_PHD_APP_INSTALLED = "IS_PHD_APP_INSTALLED";

    /**
     * The PHD and PDR install flags are written with putBoolean2 and read with the one-argument
     * getBoolean, so their value when unset is whatever PrefsStore returns for a missing key.
     */
    public void setIsPHDAppInstall(boolean isInstalled) {
        putBoolean2(KEY_IS_PHD_APP_INSTALLED, isInstalled);
    }

    public boolean getIsPHDAppInstall() {
        Log.i(TAG, "IsPHDAppInstall: " + getBoolean(KEY_IS_PHD_APP_INSTALLED));
        return getBoolean(KEY_IS_PHD_APP_INSTALLED);
    }

    private static final String KEY_IS_PDR_APP_INSTALLED = "IS_PDR_APP_INSTALLED";

    public void setIsPDRAppInstall(boolean isInstalled) {
        putBoolean2(KEY_IS_PDR_APP_INSTALLED, isInstalled);
    }

    public boolean getIsPDRAppInstall() {
        Log.i(TAG, "IsPDRAppInstall: " + getBoolean(KEY_IS_PDR_APP_INSTALLED));
        return getBoolean(KEY_IS_PDR_APP_INSTALLED);
    }

    public static final String KEY_NUMBER_OF_PROMOTE_PHD = "NUMBER_OF_PROMOTE_PHD";
    private static final int NUMBER_OF_PROMOTE_PHD_DEFAULT = 3;

    /**
     * Follows the same rule as the native ad setters: null or empty is ignored and non-numeric
     * text throws. The fallbacks when unset are 3 for PHD, 3 for PDR and 5 for the iteration
     * count.
     */
    public void setTimesPromotePHD(String basesTimes) {
        if ((basesTimes == null) || (basesTimes.isEmpty())) {
            return;
        }
        putInt(KEY_NUMBER_OF_PROMOTE_PHD, Integer.parseInt(basesTimes));
    }

    public int getTimesPromotePHD() {
        Log.i(TAG, "getTimesPromotePHD: " + getInt(KEY_NUMBER_OF_PROMOTE_PHD, NUMBER_OF_PROMOTE_PHD_DEFAULT));
        return getInt(KEY_NUMBER_OF_PROMOTE_PHD, NUMBER_OF_PROMOTE_PHD_DEFAULT);
    }

    public static final String KEY_NUMBER_OF_PROMOTE_PDR = "NUMBER_OF_PROMOTE_PDR";
    private static final int NUMBER_OF_PROMOTE_PDR_DEFAULT = 3;

    public void setTimesPromotePDR(String basesTimes) {
        if ((basesTimes == null) || (basesTimes.isEmpty())) {
            return;
        }
        putInt(KEY_NUMBER_OF_PROMOTE_PDR, Integer.parseInt(basesTimes));
    }

    public int getTimesPromotePDR() {
        Log.i(TAG, "getTimesPromotePDR: " + getInt(KEY_NUMBER_OF_PROMOTE_PDR, NUMBER_OF_PROMOTE_PDR_DEFAULT));
        return getInt(KEY_NUMBER_OF_PROMOTE_PDR, NUMBER_OF_PROMOTE_PDR_DEFAULT);
    }

    public static final String KEY_NUMBER_OF_PROMOTE_ITERATION = "NUMBER_OF_PROMOTE_ITERATION";
    private static final int NUMBER_OF_PROMOTE_ITERATION_DEFAULT = 5;

    public void setTimesPromoteIteration(String basesTimes) {
        if ((basesTimes == null) || (basesTimes.isEmpty())) {
            return;
        }
        putInt(KEY_NUMBER_OF_PROMOTE_ITERATION, Integer.parseInt(basesTimes));
    }

    public int getTimesPromoteIteration() {
        Log.i(TAG, "getTimesPromoteIteration: " + getInt(KEY_NUMBER_OF_PROMOTE_ITERATION, NUMBER_OF_PROMOTE_ITERATION_DEFAULT));
        return getInt(KEY_NUMBER_OF_PROMOTE_ITERATION, NUMBER_OF_PROMOTE_ITERATION_DEFAULT);
    }

    public static final String KEY_NUMBER_OF_SHOW_CROSS_PROMOTE = "NUMBER_OF_SHOW_CROSS_PROMOTE";
    private static final int NUMBER_OF_SHOW_CROSS_PROMOTE_DEFAULT = 1;

    /**
     * Takes an int directly, so unlike the String setters above there is no parsing and no
     * empty-input skip. It falls back to 1 when unset, while the iteration counterpart below falls
     * back to 0.
     */
    public void setShowCrossPromoteTimes(int times) {
        putInt(KEY_NUMBER_OF_SHOW_CROSS_PROMOTE, times);
    }

    public int getShowCrossPromoteTimes() {
        Log.i(TAG, "getTimesCrossPromote: " + getInt(KEY_NUMBER_OF_SHOW_CROSS_PROMOTE, NUMBER_OF_SHOW_CROSS_PROMOTE_DEFAULT));
        return getInt(KEY_NUMBER_OF_SHOW_CROSS_PROMOTE, NUMBER_OF_SHOW_CROSS_PROMOTE_DEFAULT);
    }

    public static final String KEY_NUMBER_OF_SHOW_CROSS_PROMOTE_ITERATION = "NUMBER_OF_SHOW_CROSS_PROMOTE_ITERATION";
    private static final int NUMBER_OF_SHOW_CROSS_PROMOTE_ITERATION_DEFAULT = 0;

    public void setShowCrossPromoteIteration(int iteration) {
        putInt(KEY_NUMBER_OF_SHOW_CROSS_PROMOTE_ITERATION, iteration);
    }

    public int getShowCrossPromoteIteration() {
        Log.i(TAG, "getTimesCrossPromote: " + getInt(KEY_NUMBER_OF_SHOW_CROSS_PROMOTE_ITERATION, NUMBER_OF_SHOW_CROSS_PROMOTE_ITERATION_DEFAULT));
        return getInt(KEY_NUMBER_OF_SHOW_CROSS_PROMOTE_ITERATION, NUMBER_OF_SHOW_CROSS_PROMOTE_ITERATION_DEFAULT);
    }

    private static final String KEY_CAN_ADD_SHOW_CROSS_PROMOTE_COUNT = "CAN_ADD_SHOW_CROSS_PROMOTE_COUNT";

    public void setCanAddCrossPromoteCount(boolean isAdd) {
        putBoolean2(KEY_CAN_ADD_SHOW_CROSS_PROMOTE_COUNT, isAdd);
    }

    public boolean getCanAddCrossPromoteCount() {
        Log.i(TAG, "getIsAddCrossPromoteCount: " + getBoolean(KEY_CAN_ADD_SHOW_CROSS_PROMOTE_COUNT));
        return getBoolean(KEY_CAN_ADD_SHOW_CROSS_PROMOTE_COUNT);
    }

    private static final String KEY_IS_SUPPORT_EXTRA_FORMAT = "IS_SUPPORT_EXTRA_FORMAT";

    public void setIsSupportExtraFormat(boolean isSupport) {
        putBoolean2(KEY_IS_SUPPORT_EXTRA_FORMAT, isSupport);
    }

    public boolean getIsSupportExtraFormat() {
        Log.i(TAG, "getIsSupportExtraFormat: " + getBoolean(KEY_IS_SUPPORT_EXTRA_FORMAT));
        return getBoolean(KEY_IS_SUPPORT_EXTRA_FORMAT);
    }

    private static final String KEY_MUSIC_EXTRA_FORMAT = "MUSIC_EXTRA_FORMAT";

    /**
     * Null is ignored, but an empty string is stored. The getter's log line reads through the
     * one-argument getString rather than the "" fallback used for the return value.
     */
    public void setMusicExtraFormat(String format) {
        if (format == null) {
            return;
        }
        putString(KEY_MUSIC_EXTRA_FORMAT, format);
    }

    public String getMusicExtraFormat() {
        Log.i(TAG, "getMusicExtraFormat: " + getString(KEY_MUSIC_EXTRA_FORMAT));
        return getString(KEY_MUSIC_EXTRA_FORMAT, "");
    }

    private static final String KEY_VIDEO_EXTRA_FORMAT = "VIDEO_EXTRA_FORMAT";

    /**
     * Follows the same null-only rule and "" fallback as the music format pair above.
     */
    public void setVideoExtraFormat(String format) {
        if (format == null) {
            return;
        }
        putString(KEY_VIDEO_EXTRA_FORMAT, format);
    }

    public String getVideoExtraFormat() {
        Log.i(TAG, "getVideoExtraFormat: " + getString(KEY_VIDEO_EXTRA_FORMAT));
        return getString(KEY_VIDEO_EXTRA_FORMAT, "");
    }

    /**
     * Null or empty input stores 0, the same value getCLDBMinVersion returns when unset, so a
     * cleared value and one never set read alike; other text is converted by
     * FileNames.parseVersion.
     */
    public void setCLDBMinVersion(String version) {
        int versionCode = 0;
        if (version != null && version.length() > 0) {
            versionCode = FileNames.parseVersion(version);
        }
        putInt(KEY_CL_DB_MIN_VERSION, versionCode);
    }

    public int getCLDBMinVersion() {
        return getInt(KEY_CL_DB_MIN_VERSION, 0);
    }

    public void setIsSkipFbAd(boolean isSkip) {
        putBoolean2(KEY_IS_SKIP_FB_AD, isSkip);
    }

    public boolean getIsSkipFbAd() {
        Log.i(TAG, "getIsSkipFbAd: " + getBoolean(KEY_IS_SKIP_FB_AD));
        return getBoolean(KEY_IS_SKIP_FB_AD);
    }

    public void setIsNewAdRule(boolean isNewAdRule) {
        putBoolean2(KEY_IS_NEW_AD_RULE, isNewAdRule);
    }

    public boolean getIsNewAdRule() {
        Log.i(TAG, "getIsNewAdRule: " + getBoolean(KEY_IS_NEW_AD_RULE));
        return getBoolean(KEY_IS_NEW_AD_RULE);
    }

    public void setIsRequestAdAfterPress(boolean isAfterPress) {
        putBoolean2(KEY_IS_REQUEST_AD_AFTER_PRESS, isAfterPress);
    }

    public boolean getIsRequestAdAfterPress() {
        Log.i(TAG, "getIsRequestAdAfterPress: " + getBoolean(KEY_IS_REQUEST_AD_AFTER_PRESS));
        return getBoolean(KEY_IS_REQUEST_AD_AFTER_PRESS);
    }

    public static final String DEFAULT_AD_VIDEO_END = "NativeAD";
    public static final String KEY_AD_TYPE_VIDEO_END = "AD_TYPE_VIDEO_END";

    public void setIsAdImageFull(boolean isAdImageFull) {
        putBoolean2(KEY_IS_AD_IMAGE_FULL, isAdImageFull);
    }

    public boolean getIsAdImageFull() {
        Log.i(TAG, "setIsAdImageFull: " + getBoolean(KEY_IS_AD_IMAGE_FULL));
        return getBoolean(KEY_IS_AD_IMAGE_FULL);
    }

    public void setReminderVersionCode(int versionCode) {
        putInt(KEY_REMINDER_VERSION_CODE, versionCode);
    }

    public int getReminderVersionCode() {
        Log.i(TAG, "getReminderVersionCode: " + getInt(KEY_REMINDER_VERSION_CODE, 0));
        return getInt(KEY_REMINDER_VERSION_CODE, 0);
    }

    /**
     * Only null is ignored; an empty string is stored and replaces the "NativeAD" fallback.
     */
    public void setVideoEndAdType(String adType) {
        if (adType == null) {
            return;
        }
        putString(KEY_AD_TYPE_VIDEO_END, adType);
    }

    public String getVideoEndAdType() {
        String data = getString(KEY_AD_TYPE_VIDEO_END, DEFAULT_AD_VIDEO_END);
        Log.i(TAG, "getVideoEndAdType: " + data);
        return data;
    }

    /**
     * Changes only the static fallback, not the store, so a background ID saved by setBackgroundID
     * always takes precedence in getBackgroundID.
     */
    public void setDefaultBackgroundID(int id) {
        defaultBackgroundId = id;
    }

    public void setBackgroundID(int id) {
        putInt(KEY_BACKGROUND_ID, id);
    }

    /**
     * With nothing stored, the result is defaultBackgroundId, which is -1 unless
     * setDefaultBackgroundID ran in this process.
     */
    public int getBackgroundID() {
        Log.i(TAG, "getBackgroundID: " + getInt(KEY_BACKGROUND_ID, defaultBackgroundId));
        return getInt(KEY_BACKGROUND_ID, defaultBackgroundId);
    }

    public void setBackgroundVersion(int version) {
        putInt(KEY_BACKGROUND_VERSION, version);
    }

    public int getBackgroundVersion() {
        Log.i(TAG, "getBackgroundVersion: " + getInt(KEY_BACKGROUND_VERSION, 0));
        return getInt(KEY_BACKGROUND_VERSION, 0);
    }

    public void setPlaybackInterstitailID(String IDString) {
        if (IDString == null) {
            return;
        }
        putString(KEY_VIDEO_PLAYBACK_INTERSTITIAL_AD_ID, IDString);
    }

    /**
     * The log line uses an empty fallback while the return uses the placeholder unit ID, so when
     * nothing is stored the log shows an empty ID but callers get the placeholder.
     */
    public String gePlaybackInterstitailID() {
        Log.i(TAG, "getBackgroundVersion: " + getString(KEY_VIDEO_PLAYBACK_INTERSTITIAL_AD_ID, ""));
        return getString(KEY_VIDEO_PLAYBACK_INTERSTITIAL_AD_ID,"YOUR_ADMOB_AD_UNIT_ID_4");
    }

    /**
     * Stores the value in whatever unit the caller passes; getLastBrowseTime seeds this key in
     * seconds, not milliseconds.
     */
    public void setLastBrowseTime(Long timeStamp) {
        if (timeStamp == null) {
            return;
        }
        putLong(KEY_APP_LAST_BROWSE_DATE, timeStamp);
    }

    /**
     * On first use, or when the key holds 0, seeds it with the current time in whole seconds minus
     * one. Example: 5,000,500 ms gives (5,000,500 - 1000) / 1000 = 4999 by integer division. Later
     * calls return the stored value unchanged until setLastBrowseTime replaces it. The presence
     * check goes straight to the prefs field inherited from PrefsStore.
     */
    public Long getLastBrowseTime() {
        if (!prefs.contains(KEY_APP_LAST_BROWSE_DATE) || getLong(KEY_APP_LAST_BROWSE_DATE, 0L) == 0L) { //first time use it.
            Calendar cal = Calendar.getInstance();
            long timeStamp = (cal.getTimeInMillis() - 1000) / 1000;
            setLastBrowseTime(timeStamp);
        }
        Log.i(TAG, "getLastBrowseTime: " + getLong(KEY_APP_LAST_BROWSE_DATE, 0L));
        return getLong(KEY_APP_LAST_BROWSE_DATE, 0L);
    }

    public void setIsShowNewTag(boolean isShow) {
        putBoolean2(KEY_IS_SHOW_NEW_TAG, isShow);
    }

    public boolean getIsShowNewTag() {
        return getBoolean(KEY_IS_SHOW_NEW_TAG);
    }

    private static final String KEY_SHOW_DEBUG_VIEW = "SHOW_DEBUG_VIEW";

    public boolean isShowDebugView() {
        return getBoolean(KEY_SHOW_DEBUG_VIEW, false);
    }

    public void setShowDebugView(boolean show) {
        putBoolean(KEY_SHOW_DEBUG_VIEW, show);
    }

    private static final String KEY_ENABLE_LOG_CACHE = "ENABLE_LOG_CACHE";

    public boolean isEnableLogCache() {
        return getBoolean(KEY_ENABLE_LOG_CACHE, false);
    }

    public void setEnableLogCache(boolean isEnabled) {
        putBoolean(KEY_ENABLE_LOG_CACHE, isEnabled);
    }

    private static final String KEY_GDPR_ACCEPTED = "KEY_GDPR_ACCEPTED";

    /**
     * Reports false until setGDPRAccepted(true) has stored acceptance.
     */
    public boolean isGDPRAccepted() {
        return getBoolean(KEY_GDPR_ACCEPTED, false);
    }

    public void setGDPRAccepted(boolean accepted) {
        putBoolean2(KEY_GDPR_ACCEPTED, accepted);
    }
}
