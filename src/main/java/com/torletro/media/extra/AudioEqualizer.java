/*
 * Declares an audio equalizer control: a preamp gain, a map of band centre frequencies to gains,
 * getters for both, and configureEqualizer for a free-form key and value.
 */
package com.torletro.media.extra;

import java.util.Map;

/**
 * A band equalizer applied to the decoded audio: the bands map a centre frequency in Hz to a
 * gain in dB; the preamp is a gain in dB applied before the bands.
 */
public interface AudioEqualizer {
    void setPreamp(float dB);

    void setBandAmp(Map<Long, Float> bands);

    void configureEqualizer(String key, String value);

    float getPreamp();

    Map<Long, Float> getBands();
}
