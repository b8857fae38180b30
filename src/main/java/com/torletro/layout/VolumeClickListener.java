/*
 * On click, asks AudioManager to adjust the media stream by ADJUST_SAME with FLAG_SHOW_UI, which
 * leaves the volume unchanged but brings up the system volume panel.
 */
package com.torletro.layout;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;

final class VolumeClickListener implements View.OnClickListener {
    final VideoPlayerController controller;

    VolumeClickListener(VideoPlayerController videoplayercontroller) {
        controller = videoplayercontroller;
    }

    @Override
    public final void onClick(View view) {
        ((AudioManager)controller.getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
    }
}
