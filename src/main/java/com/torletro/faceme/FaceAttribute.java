package com.torletro.faceme;

import android.graphics.Rect;
import android.support.annotation.Keep;

/**
 * FaceAttribute is the model of an identity of face.
 * Identity of a face includes the meta data and its landmark.
 */
@Keep
public class FaceAttribute {
    public Rect boundingBox;      // Face rect bounding.
    public String name;           // The name of the face which added before.
    public float age;             // The estimation age of the face.
    /**
     * This holds an Emotion constant; 0 means UNKNOWN.
     */
    public int emotion;           // The estimation emotion of the face {@link Emotion.EEmotion}
    /**
     * This holds a Gender constant; 0 means UNKNOWN.
     */
    public int gender;            // The estimation gender of the face {@link Gender.EGender}
    public FeatureLandmark featureLandmark; // Facial feature landmarks.
    /**
     * This is the position of the source image in the list passed to recognize.
     */
    public long imgIndex;         // The index in the input images list.
    public float confidence;      // The estimation confidence of the face.
    public Pose pose;             // The pose of the detected face.

    /**
     * Every object field starts non-null, so native code can write into it without having to
     * allocate it.
     */
    public FaceAttribute() {
        boundingBox = new Rect();;
        name = "";
        age = 0.0f;
        emotion = 0;
        gender = 0;
        featureLandmark = new FeatureLandmark();
        imgIndex = 0;
        confidence = 0.0f;
        pose = new Pose();
    }
}
