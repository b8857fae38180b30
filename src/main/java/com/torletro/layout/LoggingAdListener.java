/*
 * Logs ad lifecycle callbacks (closed, failed to load, loaded) at warning level under the
 * listener's simple class name.
 */
package com.torletro.layout;

import android.util.Log;

import com.google.android.gms.ads.AdListener;

final class LoggingAdListener extends AdListener {
    final VideoPlayerController controller;

    LoggingAdListener(VideoPlayerController videoplayercontroller) {
    	super();
        controller = videoplayercontroller;
    }

    @Override
    public final void onAdClosed() {
        Log.w(getClass().getSimpleName(), "onAdClosed: ");
    }

    @Override
    public final void onAdFailedToLoad(int i) {
        // The integer error code passed by the ads SDK is appended to the message.
        Log.w(getClass().getSimpleName(), (new StringBuilder()).append("onAdFailedToLoad: ").append(i).toString());
    }

    @Override
    public final void onAdLoaded() {
        Log.w(getClass().getSimpleName(), "onAdLoaded: ");
    }
}
