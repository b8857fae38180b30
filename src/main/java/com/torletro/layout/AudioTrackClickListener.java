/*
 * Handles a pick in the audio track dialog. The player is asked to switch only when the pick
 * differs from the current track, and audioTrackIndex moves only if that switch succeeds.
 */
package com.torletro.layout;

import android.content.DialogInterface;

final class AudioTrackClickListener implements DialogInterface.OnClickListener {
    final VideoPlayerController controller;

    AudioTrackClickListener(VideoPlayerController videoplayercontroller) {
        controller = videoplayercontroller;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        // Negative values are dialog button codes, not list positions, so they are ignored and the
        // dialog stays open.
        if (i >= 0) {
            controller.selectedAudioIndex = i;
            if (controller.audioTrackIndex != controller.selectedAudioIndex && controller.player.selectAudioTrack(((Integer)controller.audioTrackIds.get(controller.selectedAudioIndex)).intValue()))
                controller.audioTrackIndex = controller.selectedAudioIndex;
            dialoginterface.dismiss();
        }
    }
}
