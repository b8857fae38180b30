package com.torletro.faceme;

import android.support.annotation.Keep;

/**
 * FaceFeature including the FeatureVector.
 */
@Keep
public class FaceFeature {
    /**
     * This starts at -1, meaning no neighbour has been set yet.
     */
    public int            neighorId;             // The neighor of recognize face id.
    public float          score;                 // The score of recognize face.
    public FeatureVector  featureVector;         // A feature vector.

    /**
     * featureVector is allocated here, but its data array stays null.
     */
    public FaceFeature() {
        neighorId = -1;
        score = 0;
        featureVector = new FeatureVector();
    }
}
