// Stand-in for Google Mobile Ads (not served): serves no ad.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;

/** View for a native app-install ad. */
public final class NativeAppInstallAdView extends NativeAdView {
    private NativeAppInstallAd nativeAd;

    public NativeAppInstallAdView(Context context) {
        super(context);
    }

    public NativeAppInstallAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The ad is only stored; no impressions or clicks are tracked, unlike the SDK's view.
     */
    public void setNativeAd(NativeAppInstallAd ad) {
        nativeAd = ad;
    }
}
