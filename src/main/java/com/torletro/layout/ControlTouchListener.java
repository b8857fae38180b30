/*
 * Shows the player controls while a finger is down on the view, then on release or cancel lets the
 * controller decide whether they stay shown.
 */
package com.torletro.layout;

import android.view.MotionEvent;
import android.view.View;

final class ControlTouchListener implements View.OnTouchListener {
    final VideoPlayerController controller;

    ControlTouchListener(VideoPlayerController videoplayercontroller) {
        controller = videoplayercontroller;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionevent) {
        switch (motionevent.getAction()) {
        default:
            break;

        // Action 0 is ACTION_DOWN; 1 and 3 below are ACTION_UP and ACTION_CANCEL.
        case 0:
            controller.setControlsVisible(true);
            break;

        case 1:
        case 3:
            controller.showControlsIfAllowed();
            break;
        }
        return true;
    }
}
