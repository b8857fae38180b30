// Stand-in for Google Mobile Ads (not served): serves no ad.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/** Reports failed loads on the main thread, later, as a real ad request would. */
final class NoFill {
    private static Handler main;

    private NoFill() {
    }

    static synchronized void post(Runnable report) {
        if (main == null) main = new Handler(Looper.getMainLooper());
        main.post(report);
    }

    /** The listener may be null, or set only after loadAd: it is read when the report runs. */
    static void report(AdListener listener) {
        if (listener != null) listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
    }
}
