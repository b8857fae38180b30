package com.torletro.faceme;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Supported extract model levels.
 * <ul>
 * <li>Levels</li>
 * <li>ADVANCED</li>
 * <li>BASIC</li>
 * <li>FAST</li>
 * </ul>
 */

public class ExtractModel {
    /**
     * Unlike the other option classes, the default here is 1 (BASIC), not 0.
     */
    public final static int ADVANCED = 0;
    public final static int BASIC = 1;
    public final static int FAST = 2;

    @IntDef({
            ADVANCED,
            BASIC,
            FAST
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface EExtractModel {
    }

    /**
     * This field starts at BASIC, but the constructor always overwrites it.
     */
    private int value = 1;

    /**
     * The constructor of ExtractModel
     *
     * @param extractModel The extract model {@link EExtractModel}, default is {@link #BASIC}
     */
    public ExtractModel(@EExtractModel int extractModel) {
        value = extractModel;
    }

    /**
     * Returns the stored level unchanged, which may be any int passed to the constructor.
     */
    public @EExtractModel
    int getValue() {
        return value;
    }
}
