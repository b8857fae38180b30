/*
 * Turns touches on the video surface into a horizontal drag that seeks, a vertical drag that
 * changes volume, or a plain tap, keeping all gesture state in controller fields. A press resets
 * that state. Each move is classified, and once a gesture is locked in it is forwarded to
 * handleSeekGesture or handleVolumeGesture. Release finishes the gesture, schedules hiding of the
 * seek or volume layer, handles a tap on a locked or unlocked screen, and restores immersive mode.
 */
package com.torletro.layout;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.player.MediaPlayerController;
import com.torletro.powerdvd.PMA140804_01.R;

final class GestureTouchListener implements View.OnTouchListener {
    final VideoPlayerController controller;

    GestureTouchListener(VideoPlayerController videoPlayerController) {
        controller = videoPlayerController;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
        // A press resets every counter and flag so each gesture starts fresh.
        case MotionEvent.ACTION_DOWN:
            controller.lastGestureTime = System.currentTimeMillis();
            controller.gestureStartX = motionEvent.getX();
            controller.gestureStartY = motionEvent.getY();
            controller.gestureSeeking = false;
            controller.volumeLayerPinned = false;
            controller.gestureSeekBase = 0;
            controller.gestureVolumeBase = 0;
            controller.resumeAfterSeek = false;
            controller.resetSeekGesture();
            controller.pendingPause = false;
            break;

        case MotionEvent.ACTION_UP:
            // Network streams skip the seek-release handling, since a move never sets
            // gestureSeeking for them.
            if (!controller.isNetworkStream) {
                boolean completed;
                if (controller.getCurState() == MediaPlayerController.PlayState.PLAYBACK_COMPLETED)
                    completed = true;
                else
                    completed = false;
                // completed also blocks the pause-button branch below, so a release after playback
                // ended only calls togglePlayPause.
                if (completed)
                    controller.togglePlayPause(true);
                if (controller.getCurState() == MediaPlayerController.PlayState.PAUSED && controller.gestureSeeking) {
                    // The seek layer hides at once along with the controls if the control bar is
                    // up; otherwise it hides after 200 ms, unless the screen is locked.
                    if (controller.isControlBarShowUp())
                        controller.setControlsVisible(false);
                    else if (!controller.locked)
                        controller.mHandler.postDelayed(controller.hideSeekLayerTask, 200L);
                    if (((ImageButton)controller.playerLayout.findViewById(R.id.ImageButtonPause)).getVisibility() == View.VISIBLE && !completed) {
                        // A drag that ended exactly at the duration goes to seekToStopVideo
                        // instead of playPauseVideo.
                        if (controller.gesturePosition == controller.getDuration()) {
                            controller.seekToStopVideo();
                        } else {
                            controller.pendingPause = true;
                            controller.playPauseVideo(false);
                        }
                    }
                }
            }
            controller.resumeAfterSeek = true;
            // The volume layer follows the same hide rule after a vertical drag.
            if (controller.volumeLayerPinned)
                if (controller.isControlBarShowUp())
                    controller.setControlsVisible(false);
                else if (!controller.locked)
                    controller.mHandler.postDelayed(controller.hideVolumeLayerTask, 200L);
            // A plain tap without any drag gesture
            if (!controller.gestureSeeking && !controller.volumeLayerPinned) {
                // A locked screen answers a tap with a clickable unlock button and hidden control
                // bars, instead of toggling the controls.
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
            // These are cleared only after the tap check above, which relies on them to tell a tap
            // from a drag.
            controller.gestureSeeking = false;
            controller.volumeLayerPinned = false;
            controller.changePlayBtnEnabled = true;
            controller.applyImmersiveMode();
            controller.hideSystemBars();
            break;

        case MotionEvent.ACTION_MOVE:
            controller.gestureX = motionEvent.getX();
            controller.gestureY = motionEvent.getY();
            // Offsets are measured from the press point, not from the previous move, so each move
            // is judged by total displacement.
            float dx = Math.abs(controller.gestureX - controller.gestureStartX);
            float dy = Math.abs(controller.gestureY - controller.gestureStartY);
            float ratio;
            // -1 marks a purely vertical move, so the ratio is never computed by dividing by zero.
            if (dx > 0.0F)
                ratio = dy / dx;
            else
                ratio = -1F;

            // Count mostly horizontal or mostly vertical moves; after three in a row the gesture is fixed
            if (((ratio > 0.5F || !(ratio > 0.0F)) && (dy != 0.0F || !(dx > 10F))) || controller.gestureSeekBase >= 3 || controller.gestureSeeking) {
                // Seeking locks in once three horizontal moves are counted and no volume drag is
                // pinned; network streams always take the volume path instead.
                if ((controller.gestureSeekBase != 3 || controller.volumeLayerPinned) && !controller.gestureSeeking || controller.isNetworkStream) {
                    // Volume needs a steep move (ratio at least 2, or straight vertical past 10
                    // px); ratios between 0.5 and 2 count toward neither gesture. For example, a
                    // press at (100,100) and a move to (105,130) give ratio 6 and bump
                    // gestureVolumeBase; after three such moves, the next qualifying move pins
                    // volume.
                    if ((ratio >= 2.0F || dx == 0.0F && dy > 10F) && controller.gestureVolumeBase < 3 && !controller.volumeLayerPinned) {
                        controller.gestureVolumeBase++;
                    } else if (controller.gestureVolumeBase == 3 && !controller.gestureSeeking || controller.volumeLayerPinned) {
                        controller.volumeLayerPinned = true;
                        controller.gestureSeekBase = 0;
                        controller.gestureVolumeBase = 0;
                        controller.handleVolumeGesture();
                    }
                } else {
                    controller.gestureSeeking = true;
                    controller.gestureSeekBase = 0;
                    controller.gestureVolumeBase = 0;
                    controller.handleSeekGesture();
                }
            } else {
                // For example, a press at (100,100) and a move to (140,110) give dx 40, dy 10 and
                // ratio 0.25, so gestureSeekBase becomes 1; after three such moves, the next move
                // starts seeking.
                controller.gestureSeekBase++;
            }
            break;
        }
        return true;
    }
}
