// Stand-in for the Google VR SDK video widget's texture holder (not served): a GL external texture
// and its SurfaceTexture, which tells the frame notifier of each new frame.
package com.google.vr.sdk.widgets.video;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

class VideoTexture {
    private int textureId;
    private SurfaceTexture surfaceTexture;
    private boolean isTextureSet;
    private VrVideoPlayerInternal.NewFrameNotifier frameNotifier;

    VideoTexture() {
    }

    /** Must run on the GL thread. */
    void init() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        textureId = ids[0];
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture texture) {
                if (frameNotifier != null) frameNotifier.onNewFrame();
            }
        });
        isTextureSet = true;
    }

    boolean getIsTextureSet() {
        return isTextureSet;
    }

    SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    int getTextureId() {
        return textureId;
    }

    void updateTexture() {
        if (surfaceTexture != null) surfaceTexture.updateTexImage();
    }

    void setFrameNotifier(VrVideoPlayerInternal.NewFrameNotifier notifier) {
        frameNotifier = notifier;
    }

    void release() {
        if (surfaceTexture != null) surfaceTexture.release();
        surfaceTexture = null;
        isTextureSet = false;
    }
}
