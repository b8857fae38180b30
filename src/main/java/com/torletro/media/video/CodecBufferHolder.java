/*
 * Wraps one codec output buffer and its index so the buffer can be passed along and later rendered
 * or dropped once. Both release and render go through renderAndRelease, which hands the index back
 * to the codec and then clears the codec and buffer references, so any later call does nothing.
 */
package com.torletro.media.video;

import android.util.Log;

import com.torletro.media.CLMediaCodec;

import java.nio.ByteBuffer;

class CodecBufferHolder implements BufferHolder<ByteBuffer> {
    private static final String TAG = "CodecBufferHolder";

    private CLMediaCodec mCodec;
    private ByteBuffer   mBuffer;

    private final int mBufferIndex;

    CodecBufferHolder(CLMediaCodec codec, ByteBuffer buffer, int bufferIndex) {
        mCodec = codec;
        mBuffer = buffer;
        mBufferIndex = bufferIndex;
    }

    @Override
    public ByteBuffer getBuffer() {
        return mBuffer;
    }

    @Override
    public void release() {
        renderAndRelease(false);
    }

    @Override
    public void render() {
        renderAndRelease(true);
    }

    private void renderAndRelease(boolean render) {
        if (mCodec != null) {
            try {
                mCodec.releaseOutputBuffer(mBufferIndex, render);
            } catch (Throwable t) {
                Log.w(TAG, "releaseOutputBuffer() failed! Maybe the codec has been released already?", t);
            }
            // The references are cleared even when releaseOutputBuffer throws, so a failed release
            // still counts as done, and getBuffer returns null from then on.
            mCodec = null;
            mBuffer = null;
        }
    }

    @Override
    public String toString() {
        return "CodecBufferHolder [mCodec=" + mCodec + ", mBuffer=" + mBuffer + ", mBufferIndex=" + mBufferIndex + "]";
    }

}
