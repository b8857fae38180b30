// Stand-in for Google Mobile Ads (not served): serves no ad.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

/** Native ad loader: a load reports no fill to the ad listener; no native ad is delivered. */
public final class AdLoader {
    private final AdListener adListener;
    private boolean loading;

    AdLoader(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Native ads never arrive here; the SDK may deliver one to the forContentAd or forAppInstallAd
     * listeners. This load only ends with onAdFailedToLoad(ERROR_CODE_NO_FILL), posted to the main
     * thread, and isLoading stays true until that report runs.
     */
    public void loadAd(PublisherAdRequest request) {
        loading = true;
        NoFill.post(new Runnable() {
            @Override
            public void run() {
                // The request is over once its result is reported.
                loading = false;
                NoFill.report(adListener);
            }
        });
    }

    public static final class Builder {
        private final Context context;
        private final String adUnitId;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        /**
         * The listener is dropped, as is the one given to forContentAd, and the context and ad
         * unit id go unused.
         */
        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            return this;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(adListener);
        }
    }
}
