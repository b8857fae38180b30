/*
 * Adapter that forwards each CLMediaMuxer API call to one platform MediaMuxer. open checks the
 * output format before creating the muxer, and creating the muxer creates the output file. Callers
 * follow the platform order: addTrack for each track, then start, writeSampleData, stop and
 * finally release.
 */
package com.torletro.media;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * CLMediaMuxer's implementation over the platform MediaMuxer.
 */
@TargetApi(18)
class CLMediaMuxerNative implements CLMediaMuxer.MuxerAPI, CLMediaMuxer.MuxerAPI_19 {
    private final MediaMuxer mMuxer;

    CLMediaMuxerNative(MediaMuxer muxer) {
        mMuxer = muxer;
    }

    /** format is a CLMediaMuxer.OutputFormat value. */
    static CLMediaMuxerNative wrap(String path, int format) throws IOException {
        return new CLMediaMuxerNative(open(path, format));
    }

    static MediaMuxer open(String path, int format) throws IOException {
        // Only MPEG-4 output is accepted. Any other value throws IllegalArgumentException before
        // the path is opened.
        if (format != CLMediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            throw new IllegalArgumentException("Unsupported output format " + format);
        return new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    @Override
    public void setOrientationHint(int degrees) {
        mMuxer.setOrientationHint(degrees);
    }

    @Override
    @TargetApi(19)
    public void setLocation(float latitude, float longitude) {
        // The platform setter exists from API 19 on, which is why this method carries its own
        // target annotation above the class-level 18.
        mMuxer.setLocation(latitude, longitude);
    }

    @Override
    public void start() {
        mMuxer.start();
    }

    @Override
    public void stop() {
        mMuxer.stop();
    }

    @Override
    public int addTrack(MediaFormat format) {
        return mMuxer.addTrack(format);
    }

    @Override
    public void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        mMuxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
    }

    @Override
    public void release() {
        mMuxer.release();
    }
}
