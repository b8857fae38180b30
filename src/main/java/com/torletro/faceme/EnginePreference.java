package com.torletro.faceme;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Supported engine preferences.
 * <ul>
 * <li>PREFER_HW: Prefer running the engine in hardware</li>
 * <li>PREFER_SW: Prefer running the engine in software</li>
 * </ul>
 */
public class EnginePreference {
    /**
     * PREFER_HW is 0 and is the default; PREFER_SW is 1. Keep these numbers stable.
     */
    public final static int PREFER_HW = 0;
    public final static int PREFER_SW = 1;

    @IntDef({
            PREFER_HW,
            PREFER_SW
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface EEnginePreference {
    }

    /**
     * The constructor always overwrites this field, so the zero here is never observed.
     */
    private int value = 0;

    /**
     * The constructor of EnginePreference
     *
     * @param enginePreference The engine preference {@link EEnginePreference}, default is {@link #PREFER_HW}
     */
    public EnginePreference(@EEnginePreference int enginePreference) {
        // The value is not checked at run time; the IntDef is enforced only by lint.
        value = enginePreference;
    }

    /**
     * Get the engine preference is set.
     *
     * @return Return the engine preference was set {@link EEnginePreference}
     */
    public @EEnginePreference
    int getValue() {
        return value;
    }
}
