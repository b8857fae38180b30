/*
 * Static native entry points only. The class initializer loads the engine library before any of
 * them can be called, and the private constructor keeps the class from being instantiated.
 */
package com.torletro.media;

/**
 * Native side of AudioEqualizerPMP: a ten-band filter over 16-bit PCM, run in the engine library.
 * A RuntimeException from these calls makes AudioEqualizerPMP use its Java filter instead.
 */
final class AudioEqualizerJNI {
    static {
        // Runs on first use of the class, so the native methods are bound before init is ever
        // reached.
        JNILoader.ensureEngineLoaded();
    }

    private AudioEqualizerJNI() {}

    /** Sets up the filter bank: band count and the per-band coefficients. Returns 0 on success. */
    static native int init(int bands, float[] alpha, float[] beta, float[] gamma);

    /** Sets the linear band gains and the preamp gain. Returns 0 on success. */
    static native int setAmp(float[] bandCoeffs, float preampCoeff);

    /** Filters frames of interleaved 16-bit PCM in place. Returns 0 on success. */
    static native int process(byte[] pcm, int frames);
}
