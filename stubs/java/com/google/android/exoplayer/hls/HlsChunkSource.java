// Stand-in for ExoPlayer r1 (not served): no engine, nothing is decoded or fetched.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

/** Chooses and loads the chunks of an HLS stream. */
public final class HlsChunkSource {
    /**
     * Every argument is ignored and no chunk is ever chosen or loaded in this stub, unlike
     * ExoPlayer's chunk source.
     */
    public HlsChunkSource(boolean isMaster, DefaultUriDataSource dataSource, HlsPlaylist playlist,
            DefaultHlsTrackSelector trackSelector, DefaultBandwidthMeter bandwidthMeter,
            PtsTimestampAdjusterProvider timestampAdjusterProvider) {
    }
}
