package com.torletro.faceme;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Supported detect option levels.
 * <ul>
 * <li>Options:</li>
 * <li>MINFACEWIDTH: Set the minimal face width to detect.</li>
 * <li>MAXFACEWIDTH: Set the maximal face width to detect.</li>
 * <li>SPEED_LEVEL: Set the speed level {@link DetectSpeedLevel.EDetectSpeedLevel}</li>
 * <li>OUTPUT_ORDER: Set the result order {@link ResultOrder.EResultOrder}</li>
 * </ul>
 */
public class DetectOption {
    /**
     * These numbers are passed straight through as the option id to nativeSetDetectOption and
     * nativeGetDetectOption.
     */
    public final static int MINFACEWIDTH = 0;
    public final static int MAXFACEWIDTH = 1;
    /**
     * SPEED_LEVEL takes a DetectSpeedLevel constant as its value, and OUTPUT_ORDER takes a
     * ResultOrder constant.
     */
    public final static int SPEED_LEVEL = 2;
    public final static int OUTPUT_ORDER = 3;

    @IntDef({
            MINFACEWIDTH,
            MAXFACEWIDTH,
            SPEED_LEVEL,
            OUTPUT_ORDER
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface EDetectOption {
    }

    /**
     * The constructor always overwrites this field, so the zero here is never observed.
     */
    private int value = 0;

    /**
     * The constructor of DetectOption
     *
     * @param detectOption The detect option {@link EDetectOption}, default is {@link #MINFACEWIDTH}
     */
    public DetectOption(@EDetectOption int detectOption) {
        // The value is not checked at run time; the IntDef is enforced only by lint.
        value = detectOption;
    }

    /**
     * Get the detect option is set.
     *
     * @return Return the detect option was set {@link EDetectOption}
     */
    public @EDetectOption
    int getValue() {
        return value;
    }
}
