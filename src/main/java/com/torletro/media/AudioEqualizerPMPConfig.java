/*
 * Holds equalizer settings in static fields shared across instances: the preamp in dB (12 by
 * default) and band gains keyed by frequency. AudioEqualizerPMP writes them on changes and reads
 * them in init.
 */
package com.torletro.media;

import java.util.HashMap;
import java.util.Map;

public final class AudioEqualizerPMPConfig {
    private static float defPreamp = 12;
    private static Map<Long,Float> defBands;

    public static void setPreamp(float p) {
        defPreamp = p;
    }

     public static float getPreamp() {
        return defPreamp;
    }

    /**
     * Merges rather than replaces: frequencies absent from map keep earlier values, and null is
     * ignored.
     */
    public static void setBands(Map<Long,Float> map) {
        if (map != null) {
            if (defBands == null) {
                defBands = new HashMap<Long, Float>();
            }
            defBands.putAll(map);
        }
    }

    /**
     * Null until the first setBands; otherwise returns the live stored map.
     */
    public static Map<Long, Float> getBands() {
        return defBands;
    }
}
