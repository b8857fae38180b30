/*
 * Variant for API 17 and later that keeps its own EGL_1_4-typed reference, so setPresentationTime
 * can call eglPresentationTimeANDROID on the stored display and surface.
 */
package com.torletro.media.opengl;

import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

public class EGLCoreImpl_1_4 extends EGLCoreImpl<EGLContext, EGLConfig, EGLDisplay, EGLSurface> {
    private final EGL_1_4 mEGL;

    EGLCoreImpl_1_4(EGLCore.Builder builder, EGL_1_4 egl) {
        super(builder, egl);
        mEGL = egl;
    }

    @Override
    public void setPresentationTime(long nsecs) {
        mEGL.eglPresentationTimeANDROID(mEGLDisplay, mEGLSurface, nsecs);
    }
}
