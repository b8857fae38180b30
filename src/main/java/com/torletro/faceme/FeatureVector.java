package com.torletro.faceme;

import android.support.annotation.Keep;

/**
 * FeatureVector is the model for facial feature vector.
 * The feature vector includes array of feature data.
 */
@Keep
public class FeatureVector {
    /**
     * This is null until native code fills it in; check for null before reading it.
     */
    public float [] data; // The facial feature data.

    public FeatureVector() {
        data = null;
    }
}
