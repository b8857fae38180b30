package com.torletro.faceme;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Emotion is a property of {@link FaceAttribute}
 * to represent the info of an emotion.
 */
public class Emotion {
    /**
     * These numbers match the int emotion field of FaceAttribute, which the engine fills in.
     */
    public final static int UNKNOWN  = 0;
    public final static int HAPPY    = 1;
    public final static int SURPRISE = 2;
    public final static int SAD      = 3;
    public final static int ANGER    = 4;
    /**
     * NEUTRAL is 5, not the default; the default for an unset or unrecognised emotion is UNKNOWN,
     * which is 0.
     */
    public final static int NEUTRAL  = 5;

    @IntDef({
            UNKNOWN,
            HAPPY,
            SURPRISE,
            SAD,
            ANGER,
            NEUTRAL
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface EEmotion {
    }

    /**
     * Zero is UNKNOWN, matching the value FaceAttribute starts with.
     */
    private int value = 0;

    /**
     * The constructor of Emotion
     *
     * @param emotion The detect emotion {@link EEmotion}, default is {@link #UNKNOWN}
     */
    public Emotion(@EEmotion int emotion) {
        // Values outside the IntDef are stored unchanged.
        value = emotion;
    }

    /**
     * Get the detect emotion is set.
     *
     * @return Return the detect emotion was set {@link EEmotion}
     */
    public @EEmotion
    int getValue() { return value;}
}
