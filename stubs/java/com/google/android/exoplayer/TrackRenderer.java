// Stand-in for ExoPlayer r1 (not served): no engine, nothing is decoded or fetched.
package com.google.android.exoplayer;

/** One track's renderer; here it only stands for a slot in the player. */
public abstract class TrackRenderer {
}
