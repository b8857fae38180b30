/*
 * Captures the Android release string and SDK level at construction and exposes both to WebView
 * JavaScript through JsBridge; release has nothing to free.
 */
package com.torletro.wonton;

import android.os.Build;
import android.webkit.JavascriptInterface;

import com.torletro.jsbridge.JsBridge;

public final class VersionInfo implements JsBridge {

    private String versionRelease = null;
    private int versionSdk = 0;

    public VersionInfo() {
        versionRelease = Build.VERSION.RELEASE;
        versionSdk = Build.VERSION.SDK_INT;
    }

    @JavascriptInterface
    public final String getVersionRelease() {
        return versionRelease;
    }

    @JavascriptInterface
    public final int getVersionSDK() {
        return versionSdk;
    }

    @Override
    public final void release() {
    }
}
