/*
 * Receives volume changes from the slider and passes the rate to the script controller's volume
 * handler as its only string argument.
 */
package com.torletro.widget;

import com.torletro.huf4android.HufHost;

/**
 * Forwards volume rate changes to the JS player controller.
 */
final class VolumeRateListener implements VolumeBar.VolumeListener {
    final MusicControlPanel panel;

    VolumeRateListener(MusicControlPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void onVolumeChanged(float volumeRate) {
        // The float is widened to double before formatting, so 0.5f gives "0.5", but 0.1f gives
        // "0.10000000149011612".
        String[] parameters = { Double.toString(volumeRate) };
        HufHost.callJSFunction(panel.host, "huf.MusicPlayerController.onVolumeRateChange", parameters);
    }
}
