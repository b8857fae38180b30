/*
 * Receives system UI visibility changes for the controller's views and does nothing with the
 * reported flags.
 */
package com.torletro.layout;

import android.view.View;

final class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    final VideoPlayerController controller;

    SystemUiVisibilityListener(VideoPlayerController videoplayercontroller) {
        controller = videoplayercontroller;
    }

    @Override
    public final void onSystemUiVisibilityChange(int i) {
    }
}
