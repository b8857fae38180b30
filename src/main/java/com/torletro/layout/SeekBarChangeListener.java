/*
 * Connects the control-bar seek bar to playback and to a JavaScript bridge. Starting a drag
 * reports the start position and shows the controls. Each user change reports the position
 * fraction, and for local media it pauses playing video, seeks or queues the target, and updates
 * the current-time label. Releasing reports the end, then for local media it restarts completed
 * playback, handles a paused state and hides the control bar. Network streams only notify the
 * script and are never seeked here.
 */
package com.torletro.layout;

import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.player.MediaPlayerController;
import com.torletro.powerdvd.PMA140804_01.R;

final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    final VideoPlayerController controller;

    SeekBarChangeListener(VideoPlayerController videoPlayerController) {
        controller = videoPlayerController;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic progress updates are ignored, so only user drags trigger seeks.
        if (!fromUser)
            return;
        // For example, progress 250 with progressMax 1000 gives fraction 0.25.
        double fraction = (double)progress / controller.progressMax;
        String args[] = new String[2];
        args[0] = String.valueOf(fraction);
        // The second argument tells the script, as the string "true" or "false", whether the media
        // is a network stream.
        if (controller.isNetworkStream)
            args[1] = "true";
        else
            args[1] = "false";
        controller.CallJSFunction("huf.pal.VideoPlayer.isSeeking", args);
        if (controller.isNetworkStream)
            return;
        int duration = controller.getDuration();
        // The target is clamped to the range 0 to duration; for example, duration 600000 ms and
        // fraction 0.25 give 150000.
        int position = Math.max(0, Math.min(duration, (int)((double)duration * fraction)));
        // While a seek is still running, the newest target is stored in pendingSeekTo rather than
        // issuing a second seek.
        if (controller.seeking) {
            controller.pendingSeekTo = position;
        } else {
            // Playing media is paused before seeking, and changePlayBtnEnabled stays false until
            // onStopTrackingTouch sets it back to true.
            if (controller.getCurState() == MediaPlayerController.PlayState.PLAYING) {
                controller.changePlayBtnEnabled = false;
                controller.pauseVideo(false, true);
            }
            controller.seekTo(position, true);
        }
        TextView textView = controller.playerLayout.findViewById(R.id.textViewCurrent);
        if (textView != null) {
            // For example, 3725000 ms gives 3725 s, 62 min and 1 h, with 5 s and 2 min left over,
            // shown as "1:02:05"; 65000 ms shows as "1:05".
            int seconds = position / 1000;
            int minutes = seconds / 60;
            int hours = minutes / 60;
            int secondsOfMinute = seconds % 60;
            minutes %= 60;
            String text;
            // Under an hour the minutes are not zero-padded but the seconds are; with hours,
            // minutes and seconds both get two digits.
            if (hours == 0) {
                StringBuilder builder = new StringBuilder();
                builder = builder.append(minutes).append(":");
                Object secondsText;
                if (secondsOfMinute > 9)
                	secondsText = Integer.valueOf(secondsOfMinute);
                else
                	secondsText = (new StringBuilder("0")).append(String.valueOf(secondsOfMinute)).toString();
                text = builder.append(secondsText).toString();
            } else {
                StringBuilder builder1 = (new StringBuilder()).append(hours).append(":");
                Object minutesText;
                if (minutes > 9)
                	minutesText = Integer.valueOf(minutes);
                else
                	minutesText = (new StringBuilder("0")).append(String.valueOf(minutes)).toString();
                StringBuilder builder2 = builder1.append(minutesText).append(":");
                Object secondsText2;
                if (secondsOfMinute > 9)
                	secondsText2 = Integer.valueOf(secondsOfMinute);
                else
                	secondsText2 = (new StringBuilder("0")).append(String.valueOf(secondsOfMinute)).toString();
                text = builder2.append(secondsText2).toString();
            }
            textView.setText(text);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        // A new drag clears any resume or pause left over from an earlier gesture.
        controller.resumeAfterSeek = false;
        controller.pendingPause = false;
        String args[] = new String[2];
        args[0] = String.valueOf((double)seekBar.getProgress() / controller.progressMax);
        // Unlike the other two calls, the start notification always passes "false" as its second
        // argument, even for network streams.
        args[1] = "false";
        controller.CallJSFunction("huf.pal.VideoPlayer.startSeeking", args);
        controller.setControlsVisible(true);
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        String args[] = new String[1];
        if (controller.isNetworkStream)
            args[0] = "true";
        else
            args[0] = "false";
        controller.CallJSFunction("huf.pal.VideoPlayer.endSeeking", args);
        // For network streams the controls are only re-shown, and no playback state is touched.
        if (controller.isNetworkStream) {
            controller.showControlsIfAllowed();
            return;
        }
        boolean completed;
        if (controller.getCurState() == MediaPlayerController.PlayState.PLAYBACK_COMPLETED)
            completed = true;
        else
            completed = false;
        // completed also keeps the paused branch below from running, so finished playback is only
        // toggled.
        if (completed)
            controller.togglePlayPause(true);
        if (controller.getCurState() == MediaPlayerController.PlayState.PAUSED) {
            ImageButton pauseButton = controller.playerLayout.findViewById(R.id.ImageButtonPause);
            if (pauseButton.getVisibility() == View.VISIBLE && !completed) {
                controller.pendingPause = true;
                controller.playPauseVideo(false);
            }
        }
        // Re-enables the play button that onProgressChanged disabled for the drag.
        controller.changePlayBtnEnabled = true;
        if (controller.isControlBarShowUp())
            controller.setControlsVisible(false);
    }
}
