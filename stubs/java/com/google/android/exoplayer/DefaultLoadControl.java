// Stand-in for ExoPlayer r1 (not served): no engine, nothing is decoded or fetched.
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.DefaultAllocator;

/** Buffering policy shared by sample sources. */
public final class DefaultLoadControl {
    public DefaultLoadControl(DefaultAllocator allocator) {
    }
}
