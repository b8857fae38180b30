/*
 * Handler for the now-playing play/pause button; it only forwards the tap to the script
 * controller's play/pause handler.
 */
package com.torletro.widget;

import android.view.View;

import com.torletro.huf4android.HufHost;

final class NowPlayingPlayPauseListener implements View.OnClickListener {
    final MusicControlPanel panel;

    NowPlayingPlayPauseListener(MusicControlPanel panel) {this.panel = panel;}

    @Override
    public final void onClick(View v) {
        HufHost.callJSFunction(panel.host, "huf.MusicPlayerController.onPlayPauseButtonClick", null);
    }
}
