/*
 * Forwards each draw notification from the video overlay to the controller's UI thread by wrapping
 * it in a DrawnRunnable passed to runOnUiThread.
 */
package com.torletro.layout;

import com.torletro.media.video.VideoOverlayView;

final class OverlayDrawnListener implements VideoOverlayView.OnDrawnListener {
    final VideoPlayerController controller;

    OverlayDrawnListener(VideoPlayerController videoplayercontroller) {
        controller = videoplayercontroller;
    }

    @Override
    public final void OnDrawn(VideoOverlayView videooverlayview) {
        controller.runOnUiThread(new DrawnRunnable(this));
    }
}
