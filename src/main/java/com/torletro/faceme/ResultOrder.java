package com.torletro.faceme;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Supported order levels fo detect result.
 * <ul>
 * <li>NO_ORDER: Default options</li>
 * <li>CONFIDENCE: Order detect result by confidence</li>
 * <li>FACE_WIDTH: Order detect result by face width</li>
 * </ul>
 */
public class ResultOrder {
    /**
     * The value is passed as the value for DetectOption.OUTPUT_ORDER.
     */
    public final static int NO_ORDER = 0;
    public final static int CONFIDENCE = 1;
    public final static int FACE_WIDTH = 2;

    @IntDef({
            NO_ORDER,
            CONFIDENCE,
            FACE_WIDTH
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface EResultOrder {
    }

    /**
     * The constructor always overwrites this field, so the zero here is never observed.
     */
    private int value = 0;

    /**
     * The constructor of ResultOrder
     *
     * @param resultOrder The detect result order {@link EResultOrder}, default is {@link #NO_ORDER}
     */
    public ResultOrder(@EResultOrder int resultOrder) {
        // The value is not checked at run time; the IntDef is enforced only by lint.
        value = resultOrder;
    }

    /**
     * Get the detect result order is set.
     *
     * @return Return the detect result order was set {@link EResultOrder}
     */
    public @EResultOrder
    int getValue() {
        return value;
    }
}
