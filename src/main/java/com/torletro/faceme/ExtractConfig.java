package com.torletro.faceme;

import android.support.annotation.Keep;

/**
 * ExtractConfig selects which face attributes to extract. All are set to false by default.
 */
@Keep
public class ExtractConfig {
    public boolean extractBoundingBox;
    public boolean extractFeatureLandmark;
    public boolean extractName;
    public boolean extractEmotion;
    public boolean extractAge;
    public boolean extractGender;
    public boolean extractPose;

    /**
     * Java already defaults booleans to false, so these assignments only make the defaults
     * explicit.
     */
    public ExtractConfig() {
        extractBoundingBox = false;
        extractFeatureLandmark = false;
        extractName = false;
        extractEmotion = false;
        extractAge = false;
        extractGender = false;
        extractPose = false;
    }
}
