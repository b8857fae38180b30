package com.torletro.layout;

/**
 * Runs the controller's post-draw step; built by the overlay listener so it runs on the UI thread.
 */
final class DrawnRunnable implements Runnable {
    final OverlayDrawnListener listener;

    DrawnRunnable(OverlayDrawnListener overlaydrawnlistener) {
        listener = overlaydrawnlistener;
    }

    @Override
    public final void run() {
        VideoPlayerController.access$19100(listener.controller);
    }
}
