// Stand-in for the Google VR SDK's spherical-video metadata message (not served).
package com.google.vr.sdk.widgets.video.nano;

public final class SphericalMetadataOuterClass {
    private SphericalMetadataOuterClass() {
    }

    public static final class SphericalMetadata {
        /** 1 = mono, 2 = stereo over-under; 0 = not set. */
        public int frameLayoutMode;

        /** Field 1 as a protocol-buffer varint, left out when not set. */
        public static byte[] toByteArray(SphericalMetadata metadata) {
            if (metadata == null || metadata.frameLayoutMode == 0) return new byte[0];
            return new byte[] {0x08, (byte) metadata.frameLayoutMode};
        }
    }
}
