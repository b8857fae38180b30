package com.torletro.layout;

/**
 * After an overlay draw, brings the player controls back above it; built by the overlay listener so
 * it runs on the UI thread.
 */
final class DrawnRunnable implements Runnable {
    final OverlayDrawnListener listener;

    DrawnRunnable(OverlayDrawnListener overlaydrawnlistener) {
        listener = overlaydrawnlistener;
    }

    @Override
    public final void run() {
        listener.controller.bringPlayerToFront();
    }
}
