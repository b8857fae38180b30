// Stand-in for ExoPlayer r1 (not served): no engine, nothing is decoded or fetched.
package com.google.android.exoplayer;

/** Fills an unused renderer slot. */
public final class DummyTrackRenderer extends TrackRenderer {
    public DummyTrackRenderer() {
    }
}
