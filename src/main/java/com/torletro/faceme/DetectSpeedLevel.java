package com.torletro.faceme;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Supported detect speed levels.
 * <ul>
 * <li>FAST</li>
 * <li>BALANCE</li>
 * <li>PRECISE</li>
 * </ul>
 */
public class DetectSpeedLevel {
    /**
     * The numbering is reversed from DetectMethod, where PRECISE is 0 and FAST is 1, so do not mix
     * constants between the two classes.
     */
    public final static int FAST = 0;
    public final static int BALANCE = 1;
    public final static int PRECISE = 2;

    @IntDef({
            FAST,
            BALANCE,
            PRECISE
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface EDetectSpeedLevel {
    }

    /**
     * The constructor always overwrites this field, so the zero here is never observed.
     */
    private int value = 0;

    /**
     * The constructor of DetectSpeedLevel
     *
     * @param speedLevel The detect speed level {@link EDetectSpeedLevel}
     */
    public DetectSpeedLevel(@EDetectSpeedLevel int speedLevel) {
        value = speedLevel;
    }

    /**
     * Get the detect speed level is set.
     *
     * @return Return the detect speed level was set {@link EDetectSpeedLevel}
     */
    public @EDetectSpeedLevel
    int getValue() {
        return value;
    }
}
