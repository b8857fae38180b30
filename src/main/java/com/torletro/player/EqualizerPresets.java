/*
 * Holds seven built-in ten-band equalizer presets as parallel tables indexed by preset id: a name
 * resource id, a row of band gains and a preamp value, with one shared set of band frequencies.
 * getPresetBands returns, when enabled, a scaled copy of the row whose largest absolute gain is
 * capped at maxGain with the band ratios kept, and otherwise returns the table row itself. All
 * three tables are indexed by the same id, so an id outside 0..getPresetCount()-1 throws
 * ArrayIndexOutOfBoundsException.
 */
package com.torletro.player;

import android.content.res.Resources;

import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PMA140804_01.R;

import java.util.Arrays;

/**
 * Presets for 10-bands equalizer
 */
public final class EqualizerPresets {
    static boolean enabled = true;
    static float maxGain = 8f;
    /**
     * Ten ascending band frequencies, one per column of every presetBands row.
     */
    static long[] bandFrequencies = {31, 63, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};

    static int[] presetNameIds = new int[] {
    	R.string.equalizer_flat,
    	R.string.equalizer_bass_booster,
    	R.string.equalizer_bass_reducer,
    	R.string.equalizer_treble_booster,
    	R.string.equalizer_lounge,
    	R.string.equalizer_pop,
    	R.string.equalizer_rock,
    };
    
    /**
     * Rows follow the order of presetNameIds, and each row needs exactly ten gains to line up with
     * bandFrequencies.
     */
    static float[][] presetBands = new float[][] {
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},                     // Flat
        {10.7f, 10.1f, 5.6f, 0f, -1.2f, -1.2f, 0f, 0f, 0f, 0f},    // Bass Booster
        {-12f, -11f, -10.5f, -9.5f, -8f, 0, 0, 0, 0, 0},    // Bass Reducer
        {-9.6f, -9.6f, -9.6f, -4f, 2.4f, 11.2f, 16f, 16f, 16f, 16.8f},    // Treble Booster
        {-9.7f, -8.5f, -2.4f, 2.7f, 9.1f, 0.5f, -1.5f, -1.3f, 0f, 0f},    // Lounge
        {1.9f, 4.2f, 7.9f, 5.9f, 1.6f, 0f, 0f, 1.9f, 4.8f, 7.4f},    // Pop
        {4f, 4f, 2.4f, 0, -4f, -5.6f, -3.2f, 0f, 2.4f, 6f},    // Rock
    };
    
    /**
     * One preamp per preset, in the same order as presetNameIds and presetBands.
     */
    static float[] presetPreamps = new float[] {
        12f,   // Flat
        8f,    // Bass Booster
        12f,   // Bass Reducer
        8f,    // Treble Booster
        11f,   // Lounge
        10f,   // Pop
        11f,   // Rock
    };

    static String[] getPresetNames(HufHost host) {
    	Resources resources = host.getResources();
    	// Names are resolved in table order, so names[i] is the label for preset id i.
    	String[] names = new String[presetNameIds.length];
    	for (int i = 0; i < presetNameIds.length; ++i) {
    		names[i] = resources.getString(presetNameIds[i]);
    	}
    	
    	return names;
    }
    
    static long[] getBandFrequencies() {
        return bandFrequencies;
    }
    
    static float[] getPresetBands(int id) {
        if (enabled) {
            // The row is copied so that scaling never alters the shared table.
            float[] bands = Arrays.copyOf(presetBands[id], presetBands[id].length);
            float maxBandAmp = 0;
            for (float amp : bands) {
                if (Math.abs(amp) > maxBandAmp) {
                    maxBandAmp = Math.abs(amp);
                }
            }

            // Scaling applies only above the cap; for example Treble Booster peaks at 16.8, giving
            // a ratio of 8/16.8 ≈ 0.476, so 16.8 becomes 8 and 11.2 becomes about 5.33, while Flat
            // (peak 0) comes back unchanged.
            if (maxBandAmp > maxGain) {
                float ampRatio = maxGain / maxBandAmp;
                for (int i = 0; i < bands.length; ++i) {
                    bands[i] *= ampRatio;
                }
            }

            return bands;
        } else {
            return presetBands[id];
        }
    }

    static float getPresetPreamp(int id) {
        return presetPreamps[id];
    }

    public static int getPresetCount() {
        return presetNameIds.length;
    }
}
