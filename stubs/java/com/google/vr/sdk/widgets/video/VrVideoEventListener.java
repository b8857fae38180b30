// Stand-in for the Google VR SDK video widget (not served).
package com.google.vr.sdk.widgets.video;

/** Events of a VrVideoView; override the ones wanted. */
public class VrVideoEventListener {
    public void onLoadSuccess() {
    }

    public void onLoadError(String errorMessage) {
    }

    public void onCompletion() {
    }

    public void onNewFrame() {
    }
}
