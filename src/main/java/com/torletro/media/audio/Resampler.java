/*
 * Java wrapper over a native audio converter that changes sample rate, channel layout and sample
 * format. The static block loads the native engine and calls init before any instance exists.
 * Builder collects the input and output settings, and build passes them to the native setup.
 * convert and flush run in native code, and release frees the native side, with finalize calling
 * it as a fallback. The size helpers estimate output buffers from the masks, rates and formats
 * kept in the final fields.
 */
package com.torletro.media.audio;

import android.media.AudioFormat;

import com.torletro.media.JNILoader;
import com.torletro.media.utility.CLUtility;

import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public final class Resampler {
    static {
        JNILoader.ensureEngineLoaded();
        init();
    }

    /**
     * nativeValue is the code passed to setup and sampleSize is the number of bytes in one
     * single-channel sample. encoding gives an AudioFormat PCM encoding only for the 8-bit and
     * 16-bit formats; the others return ENCODING_INVALID.
     */
    public static enum SampleFormat {
        UNSIGNED_8BIT {
            @Override
            final int nativeValue() {
                return 0;
            }

            @Override
            public final int encoding() {
                return AudioFormat.ENCODING_PCM_8BIT;
            }

            @Override
            public final int sampleSize() {
                return 1;
            }
        }, 

        SIGNED_16BIT {
            @Override
            final int nativeValue() {
                return 1;
            }

            @Override
            public final int encoding() {
                return AudioFormat.ENCODING_PCM_16BIT;
            }

            @Override
            public final int sampleSize() {
                return 2;
            }
        }, 

        SIGNED_32BIT {
            @Override
            final int nativeValue() {
                return 2;
            }

            @Override
            public final int sampleSize() {
                return Integer.SIZE / Byte.SIZE;
            }
        }, 

        FLOAT {
            @Override
            final int nativeValue() {
                return 3;
            }

            @Override
            public final int sampleSize() {
                return Float.SIZE / Byte.SIZE;
            }
        }, 

        DOUBLE {
            @Override
            final int nativeValue() {
                return 4;
            }

            @Override
            public final int sampleSize() {
                return Double.SIZE / Byte.SIZE;
            }
        };

        abstract int nativeValue();

        public int encoding() { return AudioFormat.ENCODING_INVALID; }

        public abstract int sampleSize();
    }

    public final static class Builder {
        public Builder() { }

        /**
         * Defaults are stereo, 48000 Hz and signed 16-bit on both sides, so only the settings that
         * differ need to be set.
         */
        private int mInChannelMask     = AudioFormat.CHANNEL_OUT_STEREO;
        private int mInSampleRate      = 48000;
        private SampleFormat mInFormat = SampleFormat.SIGNED_16BIT;
        private int mOutChannelMask    = AudioFormat.CHANNEL_OUT_STEREO;
        private int mOutSampleRate     = 48000;
        private SampleFormat mOutFormat= SampleFormat.SIGNED_16BIT;

        public final Builder inputChannelMask(int value) {
            mInChannelMask = value;
            return this;
        }

        public final Builder inputChannels(int value) {
            // Stores the result of CLUtility.AudioChannelOutConfig as the mask, replacing any
            // value set by inputChannelMask; whichever of the two is called later wins.
            mInChannelMask = CLUtility.AudioChannelOutConfig(0, value);
            return this;
        }

        public final Builder inputSampleRate(int value) {
            mInSampleRate = value;
            return this;
        }

        public final Builder inputFormat(SampleFormat value) {
            mInFormat = value;
            return this;
        }

        public final Builder outputChannelMask(int value) {
            mOutChannelMask = value;
            return this;
        }

        public final Builder outputChannels(int value) {
            mOutChannelMask = CLUtility.AudioChannelOutConfig(0, value);
            return this;
        }

        public final Builder outputSampleRate(int value) {
            mOutSampleRate = value;
            return this;
        }

        public final Builder outputFormat(SampleFormat value) {
            mOutFormat = value;
            return this;
        }

        public final Resampler build() {
            return new Resampler(this);
        }

        @Override
        public final String toString() {
            // Masks print in hex followed by their set-bit count, e.g. a stereo mask prints as
            // c/2.
            return "Resampler.Builder [mInChannelMask=" + Integer.toHexString(mInChannelMask)
                 + "/" + Integer.bitCount(mInChannelMask) + ", mInSampleRate=" + mInSampleRate
                 + ", mInFormat=" + mInFormat+ ", mOutChannelMask=" + Integer.toHexString(mOutChannelMask)
                 + "/" + Integer.bitCount(mOutChannelMask) + ", mOutSampleRate=" + mOutSampleRate
                 + ", mOutFormat=" + mOutFormat + "]";
        }
    }

    private Resampler(Builder builder) {
        setup(builder.mInChannelMask, builder.mInSampleRate, builder.mInFormat.nativeValue(),
              builder.mOutChannelMask, builder.mOutSampleRate, builder.mOutFormat.nativeValue());
        // Java code never assigns mNativeContext, so a nonzero value here comes from the native
        // setup; zero makes the constructor throw before any field is copied.
        if (mNativeContext == 0)
            throw new IllegalStateException();
        mInChannelMask = builder.mInChannelMask;
        mInSampleRate = builder.mInSampleRate;
        mInFormat = builder.mInFormat;
        mOutChannelMask = builder.mOutChannelMask;
        mOutSampleRate = builder.mOutSampleRate;
        mOutFormat = builder.mOutFormat;
    }

    private final int mInChannelMask;
    private final int mInSampleRate;
    private final SampleFormat mInFormat;
    private final int mOutChannelMask;
    private final int mOutSampleRate;
    private final SampleFormat mOutFormat;

    private long mNativeContext;

    /**
     * Runs convert with no input (null, size 0), so out receives only what the native converter
     * yields without new data; the return value comes straight from convert.
     */
    public final int flush(ByteBuffer out) {
        return convert(null, 0, out);
    }

    public final native int convert(ByteBuffer in, int inSize, ByteBuffer out);

    public final int getInputChannels() {
        // The channel count is the number of bits set in the mask, e.g. 2 for CHANNEL_OUT_STEREO.
        return Integer.bitCount(getInputChannelMask());
    }

    public final int getInputChannelMask() {
        return mInChannelMask;
    }

    public final int getInputSampleRate() {
        return mInSampleRate;
    }

    public final SampleFormat getInputFormat() {
        return mInFormat;
    }

    private int getInputFrameSize() {
        return getInputChannels() * mInFormat.sampleSize();
    }

    public final int getOutputChannels() {
        return Integer.bitCount(getOutputChannelMask());
    }

    public final int getOutputChannelMask() {
        return mOutChannelMask;
    }

    public final int getOutputSampleRate() {
        return mOutSampleRate;
    }

    public final SampleFormat getOutputFormat() {
        return mOutFormat;
    }

    private int getOutputFrameSize() {
        return getOutputChannels() * mOutFormat.sampleSize();
    }

    public final int computeOutputBufferSize(int inBytes) {
        // Rejects negative sizes and sizes that are not whole input frames. Stereo 16-bit frames
        // are 4 bytes, so 4800 passes and 4802 throws. A mask with no bits gives a frame size of
        // 0, and the modulo then throws ArithmeticException.
        if (inBytes < 0 || (inBytes % getInputFrameSize()) != 0)
            throw new IllegalArgumentException(
                "Input bytes must be multiple of " + getInputFrameSize() + ".");
        // Example: 4800 bytes of stereo 16-bit at 48000 Hz converted to mono float at 44100 Hz is
        // 2400 input samples and 1102 output samples, times 4 bytes = 4408.
        return mOutFormat.sampleSize() * computeOutputSamplesCount(inBytes / mInFormat.sampleSize());
    }

    public final int computeOutputSamplesCount(int inSamples) {
        // inSamples counts samples across all channels, not frames. The long cast stops the
        // product with the rate from overflowing int, and each step truncates from left to right:
        // 2400 * 1 / 2 = 1200, * 44100 = 52920000, / 48000 = 1102.
        return (int)((long)inSamples * getOutputChannels() / getInputChannels()
                * mOutSampleRate / mInSampleRate);
    }

    public final native void release();

    @Override
    protected final void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }

    @Override
    public final String toString() {
        return "Resampler"
             + " [mInChannelMask=" + Integer.toHexString(mInChannelMask)
             + "/" + getInputChannels() + ", mInSampleRate=" + mInSampleRate
             + ", mInFormat=" + mInFormat + ", mOutChannelMask=" + Integer.toHexString(mOutChannelMask)
             + "/" + getOutputChannels() + ", mOutSampleRate=" + mOutSampleRate
             + ", mOutFormat=" + mOutFormat + "]";
    }

    private static native void init();
    private native void setup(int inChannelMask, int inSampleRate, int inFormat,
        int outChannelMask, int outSampleRate, int outFormat);
}
