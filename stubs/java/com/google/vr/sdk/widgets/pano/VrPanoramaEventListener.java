// Stand-in for the Google VR SDK panorama widget (not served).
package com.google.vr.sdk.widgets.pano;

/** Events of a VrPanoramaView; override the ones wanted. */
public class VrPanoramaEventListener {
    public void onLoadSuccess() {
    }

    public void onLoadError(String errorMessage) {
    }
}
