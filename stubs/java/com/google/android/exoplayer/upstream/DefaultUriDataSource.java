// Stand-in for ExoPlayer r1 (not served): no engine, nothing is decoded or fetched.
package com.google.android.exoplayer.upstream;

import android.content.Context;

/** Reads file, asset and http URIs; here it reads nothing. */
public final class DefaultUriDataSource {
    /**
     * Both constructors ignore their arguments, so nothing is ever opened or read.
     */
    public DefaultUriDataSource(Context context, String userAgent) {
    }

    public DefaultUriDataSource(Context context, DefaultBandwidthMeter bandwidthMeter, String userAgent) {
    }
}
