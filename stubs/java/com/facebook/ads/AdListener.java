// Stand-in for Facebook Audience Network (not served): serves no ad.
package com.facebook.ads;

/** Ad events; the stand-in only ever reports onError. */
public interface AdListener {
    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
