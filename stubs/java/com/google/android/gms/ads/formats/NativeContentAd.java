// Stand-in for Google Mobile Ads (not served): serves no ad, so no native ad object is ever made.
package com.google.android.gms.ads.formats;

/** Native content ad (headline, images, call to action). */
public abstract class NativeContentAd extends NativeAd {
    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }
}
