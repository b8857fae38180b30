package com.torletro.faceme;

/**
 * Pose is a property of {@link FaceAttribute}
 * to represent the info of a pose.
 */
public class Pose {
    /**
     * These are angles set by the engine; all are 0 until they are filled in.
     */
    public float yaw;
    public float pitch;
    public float roll;

    public Pose() {
        yaw = 0.0f;
        pitch = 0.0f;
        roll = 0.0f;
    }
}
