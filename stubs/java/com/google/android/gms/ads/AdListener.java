// Stand-in for Google Mobile Ads (not served): serves no ad.
package com.google.android.gms.ads;

/** Ad events; the stand-in only ever reports onAdFailedToLoad. */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
