/*
 * Reacts to one subtitle option being checked; each instance carries the list position it was made
 * for. The track remembered in preferredAudioIndex is turned off, the new one is turned on and
 * remembered, and the overlay is set up to suit it. subtitleIndex records the choice even when it
 * is out of range.
 */
package com.torletro.layout;

import android.util.Log;
import android.widget.CompoundButton;

import com.torletro.player.MediaTrack;

final class SubtitleCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final VideoPlayerController controller;

    final int index;

    SubtitleCheckedListener(VideoPlayerController videoplayercontroller, int i) {
        controller = videoplayercontroller;
        index = i;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean flag) {
        if (flag) {
            Log.d(VideoPlayerController.TAG3, (new StringBuilder()).append("setOnSubtitleSelected index = ").append(index).toString());
            // The size-minus-one bound keeps the last list entry from being used as a track, so
            // checking that entry only turns off the previous track.
            if (controller.subtitleTracks != null && controller.subtitleTracks.size() - 1 > controller.preferredAudioIndex) {
                controller.player.setSubtitleTrack(((MediaTrack)controller.subtitleTracks.get(controller.preferredAudioIndex)).trackId, false);
            }
            if (controller.subtitleTracks != null && controller.subtitleTracks.size() - 1 > index) {
                controller.preferredAudioIndex = index;
                controller.player.setSubtitleTrack(((MediaTrack)controller.subtitleTracks.get(controller.preferredAudioIndex)).trackId, true);
                if (controller.videoView != null) {
                    // SubStation Alpha tracks get an unstretched overlay with no padding.
                    if (controller.isSubStationAlphaSubtitle(index)) {
                        controller.videoView.setOverlayStretched(false);
                        controller.setSubtitlePadding(0.0f);
                    } else {
                        controller.videoView.setOverlayStretched(true);
                        // Padding is 15% of the view height when height exceeds width, otherwise
                        // 6%; for example, a height of 1920 and a width of 1080 give 288.
                        controller.setSubtitlePadding(controller.videoView.getHeight() > controller.videoView.getWidth() ? controller.videoView.getHeight() * 0.15f : controller.videoView.getHeight() * 0.06f);
                    }
                }
            }
            controller.subtitleIndex = index;
        }
    }
}
