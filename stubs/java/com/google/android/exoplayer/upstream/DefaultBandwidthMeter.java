// Stand-in for ExoPlayer r1 (not served): no engine, nothing is decoded or fetched.
package com.google.android.exoplayer.upstream;

/** Estimates the network bandwidth. */
public final class DefaultBandwidthMeter {
    public DefaultBandwidthMeter() {
    }
}
