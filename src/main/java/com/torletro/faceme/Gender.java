package com.torletro.faceme;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Gender is a property of {@link FaceAttribute}
 * to represent the info of gender.
 */
public class Gender {
    /**
     * These numbers match the int gender field of FaceAttribute.
     */
    public final static int UNKNOWN = 0;
    public final static int MALE = 1;
    public final static int FEMALE = 2;

    @IntDef({
            UNKNOWN,
            MALE,
            FEMALE
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface EGender {
    }

    /**
     * Zero is UNKNOWN, the same as the starting value in FaceAttribute.
     */
    private int value = 0;

    /**
     * The constructor of Gender
     *
     * @param gender The detect gender {@link EGender}, default is {@link #UNKNOWN}
     */
    public Gender(@EGender int gender) {
        // Values outside the IntDef are stored unchanged.
        value = gender;
    }

    /**
     * Get the detect gender is set.
     *
     * @return Return the detect gender was set {@link EGender}
     */
    public @EGender
    int getValue() { return value;}
}
