// Stand-in for ExoPlayer r1 (not served): no engine, nothing is decoded or fetched.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.SampleSource;

/** Samples of an HLS stream. */
public final class HlsSampleSource implements SampleSource {
    /**
     * The chunk source, load control and buffer size are all ignored, so this stub never yields
     * any samples.
     */
    public HlsSampleSource(HlsChunkSource chunkSource, DefaultLoadControl loadControl, int bufferSizeContribution) {
    }
}
