package com.torletro.faceme;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Supported detect methods.
 * <ul>
 * <li>Options:</li>
 * <li>PRECISE: Default option.</li>
 * <li>FAST</li>
 * </ul>
 */
public class DetectMethod {
    /**
     * The numeric values are what the engine receives, so existing constants must keep their
     * numbers; add new ones at new values.
     */
    public final static int PRECISE = 0;
    public final static int FAST = 1;

    @IntDef({
            PRECISE,
            FAST
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface EDetectMethod {
    }

    /**
     * Zero matches PRECISE, but the constructor always overwrites it.
     */
    private int value = 0;

    /**
     * The constructor of DetectMethod
     *
     * @param detectMethod The detect method {@link EDetectMethod}, default is {@link #PRECISE}
     */
    public DetectMethod(@EDetectMethod int detectMethod) {
        // Any int is accepted at run time; @EDetectMethod is checked only by lint, because it has
        // SOURCE retention.
        value = detectMethod;
    }

    /**
     * Get the detect method is set.
     *
     * @return Return the detect method was set {@link EDetectMethod}
     */
    public @EDetectMethod
    int getValue() {
        return value;
    }
}
