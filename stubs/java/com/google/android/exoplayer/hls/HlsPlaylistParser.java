// Stand-in for ExoPlayer r1 (not served): no engine, nothing is decoded or fetched.
package com.google.android.exoplayer.hls;

/** Reads HLS playlists; the stand-in manifest fetcher never hands it one. */
public final class HlsPlaylistParser {
    public HlsPlaylistParser() {
    }
}
