// Stand-in for ExoPlayer r1 (not served): no engine, nothing is decoded or fetched.
package com.google.android.exoplayer.upstream;

/** Buffer memory for loaders. */
public final class DefaultAllocator {
    /**
     * The allocation size is ignored, and no buffer memory is set aside.
     */
    public DefaultAllocator(int individualAllocationSize) {
    }
}
