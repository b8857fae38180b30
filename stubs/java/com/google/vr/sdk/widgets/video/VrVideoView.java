// Stand-in for the Google VR SDK video widget (not served): a plain view that draws nothing. It
// drives the project's VrVideoPlayerInternal (over the ExoPlayer stand-in), so loads, play, pause,
// seek and position behave as the player reports them.
package com.google.vr.sdk.widgets.video;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.IOException;

public class VrVideoView extends FrameLayout {
    private final VrVideoPlayerInternal player;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private VrVideoEventListener eventListener;

    public VrVideoView(Context context) {
        super(context);
        player = new VrVideoPlayerInternal(context);
    }

    public VrVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        player = new VrVideoPlayerInternal(context);
    }

    /** How the video is laid out and packaged. */
    public static class Options {
        public static final int FORMAT_DEFAULT = 1;
        public static final int FORMAT_HLS = 2;
        public static final int TYPE_MONO = 1;
        public static final int TYPE_STEREO_OVER_UNDER = 2;

        public int inputFormat = FORMAT_DEFAULT;
        public int inputType = TYPE_MONO;

        public void validate() {
            if (inputFormat != FORMAT_DEFAULT && inputFormat != FORMAT_HLS) {
                throw new IllegalArgumentException("Invalid Options.inputFormat: " + inputFormat);
            }
            if (inputType != TYPE_MONO && inputType != TYPE_STEREO_OVER_UNDER) {
                throw new IllegalArgumentException("Invalid Options.inputType: " + inputType);
            }
        }
    }

    public void setEventListener(VrVideoEventListener listener) {
        eventListener = listener;
        player.setEventListener(listener);
    }

    public void loadVideo(Uri uri, Options options) throws IOException {
        player.openUri(new Uri[] {uri}, options);
    }

    public void playVideo() {
        player.getExoPlayer().setPlayWhenReady(true);
    }

    public void pauseVideo() {
        player.getExoPlayer().setPlayWhenReady(false);
    }

    /** Nothing is rendered here, so there is nothing to pause. */
    public void pauseRendering() {
    }

    /** A real view draws a frame after the seek; here the frame is only announced. */
    public void seekTo(long positionMs) {
        player.getExoPlayer().seekTo(positionMs);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (eventListener != null) eventListener.onNewFrame();
            }
        });
    }

    public long getCurrentPosition() {
        return player.getCurrentPositionMs();
    }

    public long getDuration() {
        return player.getExoPlayer().getDuration();
    }

    public void shutdown() {
        mainHandler.removeCallbacksAndMessages(null);
        player.shutdown();
    }
}
