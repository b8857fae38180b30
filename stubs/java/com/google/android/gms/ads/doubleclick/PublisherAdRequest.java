// Stand-in for Google Mobile Ads (not served): serves no ad.
package com.google.android.gms.ads.doubleclick;

/** A native ad request with no options. */
public final class PublisherAdRequest {
    PublisherAdRequest() {
    }

    public static final class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
