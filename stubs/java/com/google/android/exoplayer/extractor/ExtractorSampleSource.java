// Stand-in for ExoPlayer r1 (not served): no engine, nothing is decoded or fetched.
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

/** Samples of a plain media file (MP4 and the like). */
public final class ExtractorSampleSource implements SampleSource {
    /**
     * Every argument is ignored and nothing is stored, so no media is ever read or extracted,
     * unlike ExoPlayer's sample source.
     */
    public ExtractorSampleSource(Uri uri, DefaultUriDataSource dataSource, DefaultAllocator allocator,
            int requestedBufferSize) {
    }
}
