// Stand-in for Google Mobile Ads (not served): serves no ad, so no native ad object is ever made.
package com.google.android.gms.ads.formats;

/** Native app-install ad (headline, icon, images, call to action). */
public abstract class NativeAppInstallAd extends NativeAd {
    public abstract NativeAd.Image getIcon();

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
