// Stand-in for ExoPlayer r1 (not served): no engine, nothing is decoded or fetched.
package com.google.android.exoplayer;

import android.content.Context;
import android.os.Handler;

/** Video renderer; messages sent to it (the output surface) are dropped. */
public final class MediaCodecVideoTrackRenderer extends TrackRenderer {
    public static final int MSG_SET_SURFACE = 1;

    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, MediaCodecSelector selector,
            int videoScalingMode) {
    }

    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, MediaCodecSelector selector,
            int videoScalingMode, long allowedJoiningTimeMs, Handler eventHandler, Object eventListener,
            int maxDroppedFrameCountToNotify) {
    }
}
