/*
 * Turns the VR video view's callbacks into messages on the player's handler, using what codes 1
 * prepared, 2 complete, 4 seek complete and 100 error. Each callback reads the player's current
 * vrVideoView, activity and seeking flag instead of keeping copies, so it sees whatever state the
 * player has at that moment.
 */
package com.torletro.player;

import android.util.Log;

import com.google.vr.ndk.base.AndroidCompat;
import com.google.vr.sdk.widgets.video.VrVideoEventListener;

// Forwards VR view events to the player's handler as media messages
final class VrVideoEventForwarder extends VrVideoEventListener {
    /**
     * Held so events can reach the player's handler and its current view.
     */
    final VrVideoPlayer player;

    VrVideoEventForwarder(VrVideoPlayer player) {
        super();
        this.player = player;
    }

    @Override
    public final void onLoadSuccess() {
        Log.i(VrVideoPlayer.TAG, "onLoadSuccess() mVrView: " + (player.vrVideoView == null ? "null" : player.vrVideoView.hashCode()));
        // A load finishing after release finds no view, so nothing is reported.
        if (player.vrVideoView == null) {
            return;
        }
        if (player.activity != null) {
            // VR mode is switched on only when an activity is attached; the prepared message is
            // posted either way.
            AndroidCompat.setVrModeEnabled(player.activity, true);
        }
        // prepared
        player.handler.sendEmptyMessage(1);
        // Paused right after loading so playback only begins when start() is called, matching
        // MediaPlayer's prepared state.
        player.vrVideoView.pauseVideo();
    }

    @Override
    public final void onLoadError(String s) {
        Log.d(VrVideoPlayer.TAG, "onLoadError() " + s);
        // error
        player.handler.sendMessage(player.handler.obtainMessage(100, 0, 0));
    }

    @Override
    public final void onCompletion() {
        // playback complete
        player.handler.sendEmptyMessage(2);
    }

    @Override
    public final void onNewFrame() {
        // The first frame after a seek is taken as the sign the seek finished; the flag is cleared
        // so later frames post nothing.
        if (player.seeking) {
            // seek complete
            player.handler.sendEmptyMessage(4);
            player.seeking = false;
        }
    }

}
