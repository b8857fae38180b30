// Stand-in for Google Mobile Ads (not served): serves no ad.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;

/** View for a native content ad. */
public final class NativeContentAdView extends NativeAdView {
    private NativeContentAd nativeAd;

    public NativeContentAdView(Context context) {
        super(context);
    }

    public NativeContentAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The ad is only kept in a field here; the SDK's view also tracks its impressions and clicks.
     */
    public void setNativeAd(NativeContentAd ad) {
        nativeAd = ad;
    }
}
