/*
 * Shuffle-button handler that forwards the tap to the script controller's shuffle handler. The
 * selected look is set later by ShuffleStateUpdater.
 */
package com.torletro.widget;

import android.view.View;

import com.torletro.huf4android.HufHost;

final class ShuffleClickListener implements View.OnClickListener {
    final MusicControlPanel panel;

    ShuffleClickListener(MusicControlPanel panel) {this.panel = panel;}

    @Override
    public final void onClick(View v) {
        if (panel.listener != null) {
            MusicControlPanel.NavigationListener navigationListener = panel.listener;
        }
        HufHost.callJSFunction(panel.host, "huf.MusicPlayerController.onShuffleButtonClick", null);
    }
}
