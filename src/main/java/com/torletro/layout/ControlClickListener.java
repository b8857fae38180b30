/*
 * Unlocks the player screen when the attached view is clicked, handing all the work to the
 * controller's unlockScreen.
 */
package com.torletro.layout;

import android.view.View;

final class ControlClickListener implements View.OnClickListener {
    final VideoPlayerController controller;

    ControlClickListener(VideoPlayerController videoplayercontroller) {
        controller = videoplayercontroller;
    }

    @Override
    public final void onClick(View view) {
        controller.unlockScreen();
    }
}
