// Stand-in for the Google VR SDK's spherical-video metadata parser (not served).
package com.google.vr.sdk.widgets.video;

import com.google.vr.sdk.widgets.video.nano.SphericalMetadataOuterClass;

final class SphericalMetadataParser {
    private SphericalMetadataParser() {
    }

    /** Mono unless the metadata names a top-bottom stereo layout; none at all also counts as mono. */
    static SphericalMetadataOuterClass.SphericalMetadata parse(String xml) {
        SphericalMetadataOuterClass.SphericalMetadata metadata = new SphericalMetadataOuterClass.SphericalMetadata();
        metadata.frameLayoutMode = (xml != null && xml.contains("top-bottom")) ? 2 : 1;
        return metadata;
    }
}
