/*
 * Its only work is opening: any failure of open other than IOException is wrapped as IOException,
 * so construction fails in one checked way, including for an unsupported format.
 */
package com.torletro.media;

import android.media.MediaMuxer;

import java.io.IOException;

/**
 * CLMediaMuxer's extended muxer. The FFmpeg muxer is not part of this build, so it writes
 * through the platform muxer; the constructor fails with IOException when the output cannot be
 * opened.
 */
class CLMediaMuxerExtra extends CLMediaMuxerNative {

    CLMediaMuxerExtra(String path, int format) throws IOException {
        super(openOrFail(path, format));
    }

    private static MediaMuxer openOrFail(String path, int format) throws IOException {
        try {
            return open(path, format);
        } catch (IOException e) {
            // Rethrown as it is, so it is not wrapped a second time.
            throw e;
        } catch (Throwable t) {
            throw new IOException("Cannot create muxer for " + path, t);
        }
    }
}
