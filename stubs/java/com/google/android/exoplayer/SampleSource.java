// Stand-in for ExoPlayer r1 (not served): no engine, nothing is decoded or fetched.
package com.google.android.exoplayer;

/** Where a renderer's samples come from. */
public interface SampleSource {
}
