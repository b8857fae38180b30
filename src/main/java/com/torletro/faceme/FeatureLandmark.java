/*
 * Plain holder for five facial landmark points, each created as a fresh Point so no field is null
 * before it is filled.
 */
package com.torletro.faceme;

import android.graphics.Point;
import android.support.annotation.Keep;

/**
 * FeatureLandmark model for the facial feature landmark positions.
 */
@Keep
public class FeatureLandmark {
    public Point eyeLeft;
    public Point eyeRight;
    public Point nose;
    public Point mouthLeft;
    public Point mouthRight;

    public FeatureLandmark() {
        eyeLeft = new Point();
        eyeRight = new Point();
        nose = new Point();
        mouthLeft = new Point();
        mouthRight = new Point();
    }
}
