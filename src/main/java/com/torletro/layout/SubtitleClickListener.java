/*
 * Applies a pick from the subtitle dialog. The final entry switches subtitles off through the
 * active track, and any other entry turns its track on if it differs from the current one. The
 * dialog is dismissed for every valid position.
 */
package com.torletro.layout;

import android.content.DialogInterface;

import com.torletro.player.MediaTrack;

final class SubtitleClickListener implements DialogInterface.OnClickListener {
    final VideoPlayerController controller;

    SubtitleClickListener(VideoPlayerController videoplayercontroller) {
        controller = videoplayercontroller;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        // Negative values are dialog button codes and are ignored.
        if (i < 0)
            return;
        // The last entry of the list turns subtitles off
        if (i == controller.subtitleTracks.size() - 1) {
            // Turning off goes through the active track (track 0 if none) with the flag false.
            controller.player.setSubtitleTrack(((MediaTrack)controller.subtitleTracks.get(controller.subtitleIndex >= 0 && controller.subtitleIndex < i ? controller.subtitleIndex : 0)).trackId, false);
            controller.subtitleIndex = i;
            dialoginterface.dismiss();
        } else {
            controller.preferredAudioIndex = i;
            boolean flag;
            if (i < controller.subtitleTracks.size())
                flag = true;
            else
                flag = false;
            // subtitleIndex moves to the new position only when the player reports that the switch
            // succeeded.
            if (controller.subtitleIndex != controller.preferredAudioIndex && controller.player.setSubtitleTrack(((MediaTrack)controller.subtitleTracks.get(controller.preferredAudioIndex)).trackId, flag))
                controller.subtitleIndex = controller.preferredAudioIndex;
            dialoginterface.dismiss();
        }
    }
}
