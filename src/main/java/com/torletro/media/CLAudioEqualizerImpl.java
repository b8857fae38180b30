/*
 * Adapts AudioEqualizerPMP to the transformer and equalizer interfaces by passing processing,
 * configuration and preamp and band settings to one wrapped instance. Only status mapping, logging
 * and the interface lookup are done here.
 */
package com.torletro.media;

import android.media.MediaCodec.BufferInfo;
import android.media.MediaFormat;
import android.util.Log;

import com.torletro.media.CLMediaTransformer.MediaTransformerAPI;
import com.torletro.media.CLMediaTransformer.Status;
import com.torletro.media.extra.AudioEqualizer;

import java.nio.ByteBuffer;
import java.util.Map;

public class CLAudioEqualizerImpl implements MediaTransformerAPI, AudioEqualizer {
    private static final String TAG = "CLAudioEqualizerImpl";

    private AudioEqualizerPMP impl;


    CLAudioEqualizerImpl(MediaFormat format) {
        impl = new AudioEqualizerPMP(format);
    }

    @Override
    public void release() {
        impl.release();
    }

    @Override
    public Status process(BufferInfo inputInfo, ByteBuffer inputBuf, BufferInfo outputInfo,
            ByteBuffer outputBuffer) {
        // Any status other than PROCESS_OK is reported as ERROR_UNKOWN, so the specific failure is
        // not passed on.
        if (impl.process(inputInfo, inputBuf, outputInfo, outputBuffer) == com.torletro.media.AudioEqualizerPMP.Status.PROCESS_OK)
            return Status.PROCESS_OK;
        else
            return Status.ERROR_UNKOWN;
    }

    @Override
    public void configure(String key, String value) {
        impl.configure(key, value);
    }

    @Override
    public MediaFormat getOutputFormat() {
        return impl.getOutputFormat();
    }

    /**
     * Class.cast throws when this object is not an instance of the requested type, which yields
     * null; AudioEqualizer.class returns this object.
     */
    @Override
    public <T> T getExtraInterface(Class<T> classType) {
        try {
            return classType.cast(this);
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * Takes the same path as configure.
     */
    @Override
    public void configureEqualizer(String key, String value) {
        impl.configure(key, value);
    }

    @Override
    public void setPreamp(float dB) {
        Log.d(TAG, "setPreamp: " + Float.toString(dB));
        impl.setPreamp(dB);
    }


    @Override
    public void setBandAmp(Map<Long, Float> bands) {
        Log.d(TAG, "setBandAmp: " + bands.toString());
        if( false == impl.setBands(bands) ) {
            throw new RuntimeException("setBandAmp failed");
        }
    }

    @Override
    public float getPreamp() {
        return impl.getPreamp();
    }

    @Override
    public Map<Long, Float> getBands() {
        return impl.getBands();
    }
}
