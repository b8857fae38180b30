package com.torletro.layout;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.player.MediaPlayerController;
import com.torletro.powerdvd.PMA140804_01.R;

/**
 * Tells horizontal drags (seek), vertical drags (volume) and plain taps apart on the video
 * surface.
 */
final class GestureTouchListener implements View.OnTouchListener {
    final VideoPlayerController controller;

    GestureTouchListener(VideoPlayerController videoplayercontroller) {
        controller = videoplayercontroller;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionevent) {
        switch (motionevent.getAction()) {
        // ACTION_DOWN resets every counter and flag so each gesture starts fresh.
        case 0:
            controller.lastGestureTime = System.currentTimeMillis();
            controller.gestureStartX = motionevent.getX();
            controller.gestureStartY = motionevent.getY();
            controller.gestureSeeking = false;
            controller.volumeLayerPinned = false;
            controller.gestureSeekBase = 0;
            controller.gestureVolumeBase = 0;
            controller.resumeAfterSeek = false;
            controller.resetSeekGesture();
            controller.pendingPause = false;
            break;

        // ACTION_UP.
        case 1:
            if (!controller.isNetworkStream) {
                boolean flag;
                if (controller.getCurState() == MediaPlayerController.PlayState.PLAYBACK_COMPLETED)
                    flag = true;
                else
                    flag = false;
                if (flag)
                    controller.togglePlayPause(true);
                // A seek drag that ended while paused resumes playback if it was playing before,
                // or stops at the end when released exactly at the duration.
                if (controller.getCurState() == MediaPlayerController.PlayState.PAUSED && controller.gestureSeeking) {
                    if (controller.isControlBarShowUp())
                        controller.setControlsVisible(false);
                    else if (!controller.locked)
                        controller.mHandler.postDelayed(controller.hideSeekLayerTask, 200L);
                    if (((ImageButton)controller.playerLayout.findViewById(R.id.ImageButtonPause)).getVisibility() == 0 && !flag) {
                        if (controller.gesturePosition == controller.getDuration()) {
                            controller.seekToStopVideo();
                        } else {
                            controller.pendingPause = true;
                            controller.playPauseVideo(false);
                        }
                    }
                }
            }
            // Set on every release, even for a tap.
            controller.resumeAfterSeek = true;
            if (controller.volumeLayerPinned)
                if (controller.isControlBarShowUp())
                    controller.setControlsVisible(false);
                else if (!controller.locked)
                    controller.mHandler.postDelayed(controller.hideVolumeLayerTask, 200L);
            // A plain tap without any drag gesture
            if (!controller.gestureSeeking && !controller.volumeLayerPinned) {
                // When locked, a tap only offers the unlock button.
                if (controller.locked) {
                    ((TextView)controller.findViewById(R.id.textview_lock)).setText(R.string.Tap_to_unlock);
                    ((ImageView)controller.findViewById(R.id.img_lock)).setImageDrawable(controller.getResources().getDrawable(R.drawable.state_controller_unlock));
                    ((LinearLayout)controller.findViewById(R.id.btn_unlock)).setClickable(true);
                    controller.showUnlockButton();
                    controller.hideControlBars();
                } else if (controller.canShowControls()) {
                    controller.showControlsIfAllowed();
                } else {
                    controller.toggleControlBars();
                }
            }
            // Cleared only after the tap check above, which reads them.
            controller.gestureSeeking = false;
            controller.volumeLayerPinned = false;
            controller.changePlayBtnEnabled = true;
            controller.applyImmersiveMode();
            controller.hideSystemBars();
            break;

        // ACTION_MOVE.
        case 2:
            controller.gestureX = motionevent.getX();
            controller.gestureY = motionevent.getY();
            float f = Math.abs(controller.gestureX - controller.gestureStartX);
            float f1 = Math.abs(controller.gestureY - controller.gestureStartY);
            float f2;
            // Ratio of vertical to horizontal travel; -1 when there was no horizontal travel.
            if (f > 0.0F)
                f2 = f1 / f;
            else
                f2 = -1F;

            // Count mostly horizontal or mostly vertical moves; after three in a row the gesture is fixed
            if (((f2 > 0.5F || !(f2 > 0.0F)) && (f1 != 0.0F || !(f > 10F))) || controller.gestureSeekBase >= 3 || controller.gestureSeeking) {
                // Once seek is fixed, or for network streams, moves go to the volume branch.
                if ((controller.gestureSeekBase != 3 || controller.volumeLayerPinned) && !controller.gestureSeeking || controller.isNetworkStream) {
                    // A ratio of 2 or more, or a pure vertical move over 10 px, counts toward
                    // volume.
                    if ((f2 >= 2.0F || f == 0.0F && f1 > 10F) && controller.gestureVolumeBase < 3 && !controller.volumeLayerPinned) {
                        controller.gestureVolumeBase++;
                    } else if (controller.gestureVolumeBase == 3 && !controller.gestureSeeking || controller.volumeLayerPinned) {
                        controller.volumeLayerPinned = true;
                        controller.gestureSeekBase = 0;
                        controller.gestureVolumeBase = 0;
                        controller.handleVolumeGesture();
                    }
                } else {
                    // A horizontal move after three counted fixes seeking for the rest of the
                    // gesture.
                    controller.gestureSeeking = true;
                    controller.gestureSeekBase = 0;
                    controller.gestureVolumeBase = 0;
                    controller.handleSeekGesture();
                }
            } else {
                controller.gestureSeekBase++;
            }
            break;
        }
        // Always consumes the event so the whole gesture is seen here.
        return true;
    }
}
