// Stand-in for ExoPlayer r1 (not served): no engine, nothing is decoded or fetched.
package com.google.android.exoplayer.hls;

/** An HLS playlist (master or media). */
public abstract class HlsPlaylist {
}
