package com.torletro.faceme;

import android.support.annotation.Keep;

/**
 * get Threshold in difference precision level.
 *
 */
@Keep
public class FaceMeFeatureInfo {
    /**
     * Each threshold is paired with the PrecisionLevel of the same suffix; all are 0 until the
     * engine fills them in.
     */
    public float threshold_1e6; // threshold value for PrecisionLevel.LEVEL_1E6.
    public float threshold_1e5; // threshold value for PrecisionLevel.LEVEL_1E5.
    public float threshold_1e4; // threshold value for PrecisionLevel.LEVEL_1E4.
    public float threshold_1e3; // threshold value for PrecisionLevel.LEVEL_1E3.
    public float threshold_1e2; // threshold value for PrecisionLevel.LEVEL_1E2.

    /**
     * Zero values mean getFeatureInfo has not filled them in yet.
     */
    public FaceMeFeatureInfo() {
        threshold_1e6 = 0.0f;
        threshold_1e5 = 0.0f;
        threshold_1e4 = 0.0f;
        threshold_1e3 = 0.0f;
        threshold_1e2 = 0.0f;
    }
}
