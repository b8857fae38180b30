// Stand-in for ExoPlayer r1 (not served): no engine, nothing is decoded or fetched.
package com.google.android.exoplayer.hls;

import android.content.Context;

/** Picks the variants of an HLS stream to play. */
public final class DefaultHlsTrackSelector {
    private DefaultHlsTrackSelector() {
    }

    /**
     * This factory and newAudioInstance return the same featureless object here, while ExoPlayer's
     * default selector and its audio-only selector pick different variants.
     */
    public static DefaultHlsTrackSelector newDefaultInstance(Context context) {
        return new DefaultHlsTrackSelector();
    }

    public static DefaultHlsTrackSelector newAudioInstance() {
        return new DefaultHlsTrackSelector();
    }
}
