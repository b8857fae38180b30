// Stand-in for Google Mobile Ads (not served): serves no ad.
package com.google.android.gms.ads;

import android.content.Context;

/** Full-screen ad that never loads, so it is never shown. */
public final class InterstitialAd {
    private final Context context;
    private AdListener adListener;
    private String adUnitId;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        NoFill.post(new Runnable() {
            @Override
            public void run() {
                NoFill.report(adListener);
            }
        });
    }

    /**
     * This is always false and show does nothing, so the ad can never be displayed; loads only end
     * in a no-fill report.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
