/*
 * Keeps UPnP settings for JavaScript callers in one shared instance. The friendly name and the
 * renderer and server switches go through the PrefsStore base under CLUPnPPreferences. The
 * first-browse and cached-visited flags live only in this object's fields.
 */
package com.torletro.wonton;

import android.app.Activity;
import android.os.Build;
import android.webkit.JavascriptInterface;

public final class UpnpPreferences extends PrefsStore{
    private static UpnpPreferences instance = null;

    private final String friendlyNameKey = "MY_FRIENDLY_NAME";
    private final String dmrEnabledKey = "DMREnabled";
    private final String dmsEnabledKey = "KEY_DMSEnabled";

    /**
     * These two flags are not persisted, so they start at these values whenever the instance is
     * created.
     */
    private boolean firstBrowse = true;
    private boolean cachedVisitedDms = false;

    private UpnpPreferences(Activity activity) {
        super(activity, "CLUPnPPreferences");
    }

    /**
     * Synchronized so that concurrent first calls build one instance; the Activity from the first
     * call is the one kept.
     */
    public static synchronized UpnpPreferences getInstance(Activity act) {
        if (null == instance) {
            instance = new UpnpPreferences(act);
        }
        return instance;
    }

    @JavascriptInterface
    public void setIsFirstBrowse(boolean isFirst) {
        firstBrowse = isFirst;
    }

    @JavascriptInterface
    public boolean getIsFirstBrowse() {
        return firstBrowse;
    }

    @JavascriptInterface
    public void setIsCachedVisitedDMS(boolean isCached) {
        cachedVisitedDms = isCached;
    }

    @JavascriptInterface
    public boolean getIsCachedVisitedDMS() {
        return cachedVisitedDms;
    }

    @JavascriptInterface
    public void setMyFriendlyName(String friendlyName) { putString(friendlyNameKey, friendlyName); }

    @JavascriptInterface
    public void setDMREnabled(boolean isEnabled) { putBoolean(dmrEnabledKey, isEnabled); }

    @JavascriptInterface
    public void setDMSEnabled(boolean isEnabled) { putBoolean(dmsEnabledKey, isEnabled); }

    @JavascriptInterface
    public String getMyFriendlyName() {
        String name = getString(friendlyNameKey);
        // A stored "-1" is treated as unset. The device model name is substituted and saved, so
        // later calls read it directly.
        if ("-1".equals(name)) {
            name = Build.MODEL;
            setMyFriendlyName(name);
        }
        return name;
    }

    @JavascriptInterface
    public boolean isDMREnabled() { return getBoolean(dmrEnabledKey, true); }

    @JavascriptInterface
    public boolean isDMSEnabled() { return getBoolean(dmsEnabledKey, true); }
}
