package com.torletro.faceme;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Supported precision levels.
 */
public class PrecisionLevel {
    /**
     * The suffix ties each level to a FaceMeFeatureInfo threshold field, for example LEVEL_1E4 to
     * threshold_1e4.
     */
    public final static int LEVEL_1E6 = 0;
    public final static int LEVEL_1E5 = 1;
    public final static int LEVEL_1E4 = 2;
    public final static int LEVEL_1E3 = 3;
    public final static int LEVEL_1E2 = 4;

    @IntDef({
            LEVEL_1E6,
            LEVEL_1E5,
            LEVEL_1E4,
            LEVEL_1E3,
            LEVEL_1E2
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface EPrecisionLevel {
    }

    /**
     * Zero is LEVEL_1E6, but the constructor always overwrites it.
     */
    private int value = 0;

    /**
     * The constructor of PrecisionLevel
     *
     * @param precisionLevel The detect precision level {@link EPrecisionLevel}
     */
    public PrecisionLevel(@EPrecisionLevel int precisionLevel) {
        // The value is not checked at run time; the IntDef is enforced only by lint.
        value = precisionLevel;
    }

    /**
     * Get the detect precision level is set.
     *
     * @return Return the detect precision level was set {@link EPrecisionLevel}
     */
    public @EPrecisionLevel
    int getValue() { return value;}
}
