/*
 * Handler for the control-bar play/pause button. It forwards the tap to the script controller, and
 * the button image changes only when setPlaybackStatus runs.
 */
package com.torletro.widget;

import android.view.View;

import com.torletro.huf4android.HufHost;

final class PlayPauseClickListener implements View.OnClickListener {
    final MusicControlPanel panel;

    PlayPauseClickListener(MusicControlPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void onClick(View v) {
        HufHost.callJSFunction(panel.host, "huf.MusicPlayerController.onPlayPauseButtonClick", null);
    }
}
