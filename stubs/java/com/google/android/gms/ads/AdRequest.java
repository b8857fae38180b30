// Stand-in for Google Mobile Ads (not served): serves no ad.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

/** An ad request; only carries the test devices it was built with. */
public final class AdRequest {
    /** Error code passed to AdListener.onAdFailedToLoad: no ad to serve. */
    public static final int ERROR_CODE_NO_FILL = 3;

    final List<String> testDevices;

    AdRequest(List<String> testDevices) {
        this.testDevices = testDevices;
    }

    public static final class Builder {
        private final List<String> testDevices = new ArrayList<String>();

        /**
         * Test devices are only stored; no code here reads them, so they change nothing.
         */
        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new ArrayList<String>(testDevices));
        }
    }
}
