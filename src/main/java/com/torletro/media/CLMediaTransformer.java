/*
 * Wraps one transformer module behind a fixed facade. create picks the implementation for the
 * requested module and hands it the input MediaFormat. process, release and getExtraInterface then
 * forward to that implementation unchanged. The wrapper holds no state besides the implementation,
 * so any rules about call order are the module's own.
 */
package com.torletro.media;

import android.media.MediaCodec.BufferInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * A processing stage for decoded media, built from one of the {@link TransformerModule}s.
 */
public final class CLMediaTransformer {
    public enum Status {
        PROCESS_OK,
        ERROR_UNKOWN
    }

    public enum TransformerModule {
        CL_AUDIO_EQUALIZER
    }

    /** What a transformer module implements. */
    public interface MediaTransformerAPI {
        void release();

        /**
         * Processes inputBuf; a null output buffer means the input is processed in place.
         */
        Status process(BufferInfo inputInfo, ByteBuffer inputBuf, BufferInfo outputInfo,
                ByteBuffer outputBuffer);

        /**
         * configure and getOutputFormat belong to the module contract, but the wrapper forwards
         * neither of them.
         */
        void configure(String key, String value);

        MediaFormat getOutputFormat();

        <T> T getExtraInterface(Class<T> classType);
    }

    private final MediaTransformerAPI mImpl;

    private CLMediaTransformer(MediaTransformerAPI impl) {
        mImpl = impl;
    }

    public static CLMediaTransformer create(TransformerModule module, MediaFormat format) {
        // Only CL_AUDIO_EQUALIZER has a case; a constant without one reaches default and throws
        // IllegalArgumentException.
        switch (module) {
            case CL_AUDIO_EQUALIZER:
                return new CLMediaTransformer(new CLAudioEqualizerImpl(format));
            default:
                throw new IllegalArgumentException("Unknown module " + module);
        }
    }

    public Status process(BufferInfo inputInfo, ByteBuffer inputBuf, BufferInfo outputInfo,
            ByteBuffer outputBuffer) {
        return mImpl.process(inputInfo, inputBuf, outputInfo, outputBuffer);
    }

    public void release() {
        mImpl.release();
    }

    public <T> T getExtraInterface(Class<T> classType) {
        return mImpl.getExtraInterface(classType);
    }
}
