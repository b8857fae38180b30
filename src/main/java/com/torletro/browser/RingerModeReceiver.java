/*
 * Broadcast receiver that, on every ringer-mode change it receives, calls the JavaScript function
 * that updates the music player volume, with no arguments.
 */
package com.torletro.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torletro.huf4android.HufHost;

final class RingerModeReceiver extends BroadcastReceiver {
    final ContentBrowserView browser;

    RingerModeReceiver(ContentBrowserView browser) {
        super();
        this.browser = browser;
    }


   @Override
   public final void onReceive(Context context, Intent intent) {
        HufHost.callJSFunction(browser.mHufHost, "huf.MusicPlayerController.updateMusicPlayerVolume", null);
    }
}
