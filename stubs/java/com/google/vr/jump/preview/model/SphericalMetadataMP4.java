// Stand-in for the Google VR SDK's MP4 spherical-metadata reader (not served): finds none, so
// every video counts as mono.
package com.google.vr.jump.preview.model;

import java.io.InputStream;

public final class SphericalMetadataMP4 {
    private SphericalMetadataMP4() {
    }

    /** The spherical-video XML of the file, or null when there is none. */
    public static String extract(InputStream in) {
        return null;
    }
}
