package com.torletro.media;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * CLMediaMuxer's extended muxer. The FFmpeg muxer is not part of this build, so it writes
 * through the platform muxer; the constructor fails with IOException when the output cannot be
 * opened.
 */
class CLMediaMuxerExtra implements CLMediaMuxer.MuxerAPI, CLMediaMuxer.MuxerAPI_19 {
    private final CLMediaMuxerNative mMuxer;

    CLMediaMuxerExtra(String path, int format) throws IOException {
        try {
            mMuxer = CLMediaMuxerNative.wrap(path, format);
        } catch (IOException e) {
            throw e;
        } catch (Throwable t) {
            throw new IOException("Cannot create muxer for " + path, t);
        }
    }

    @Override
    public void setOrientationHint(int degrees) {
        mMuxer.setOrientationHint(degrees);
    }

    @Override
    public void setLocation(float latitude, float longitude) {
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
