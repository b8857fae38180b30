// Stand-in for ExoPlayer r1 (not served): no engine, nothing is decoded or fetched.
package com.google.android.exoplayer.hls;

import java.util.ArrayList;
import java.util.List;

/** An HLS master playlist and its separate audio renditions. */
public final class HlsMasterPlaylist extends HlsPlaylist {
    public final List<String> audios = new ArrayList<String>();

    private HlsMasterPlaylist() {
    }
}
