/*
 * Wraps a platform MediaExtractor that the caller supplies and opens no source itself, so the
 * extractor must already be set up before it is wrapped.
 */
package com.torletro.media;

import android.media.MediaExtractor;

/**
 * A CLMediaExtractor over one stream of a DVD title opened by DvdNavigator.
 */
final class CLMediaExtractorDVD {
    private CLMediaExtractorDVD() {}

    static CLMediaExtractor wrap(MediaExtractor extractor) {
        return new CLMediaExtractor(CLMediaExtractorNative.wrap(extractor));
    }
}
