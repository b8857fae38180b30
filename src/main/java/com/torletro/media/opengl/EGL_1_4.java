/*
 * Extends the 1.0 calls for the android.opengl binding, fixing the type parameters to the EGL14
 * handle classes. It adds the forms EGL14 itself exposes, where each array comes with a start
 * offset. It also adds API binding, texture binding, pbuffers from client buffers, the swap
 * interval, thread release, client waits and the Android presentation-time call.
 */
package com.torletro.media.opengl;

import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * The EGL 1.4 binding of android.opengl.EGL14: the 1.0 calls plus the offset forms, the 1.1-1.4
 * additions and eglPresentationTimeANDROID.
 */
public interface EGL_1_4 extends EGL_1_0<EGLContext, EGLConfig, EGLDisplay, EGLSurface> {
    boolean eglBindAPI(int api);

    boolean eglBindTexImage(EGLDisplay display, EGLSurface surface, int buffer);

    /**
     * Each array is read or written starting at its paired offset; configsSize caps how many
     * configs are written into configs.
     */
    boolean eglChooseConfig(EGLDisplay display, int[] attribList, int attribListOffset, EGLConfig[] configs, int configsOffset, int configsSize, int[] numConfig, int numConfigOffset);

    EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList, int attribListOffset);

    EGLSurface eglCreatePbufferFromClientBuffer(EGLDisplay display, int buftype, int buffer, EGLConfig config, int[] attribList, int attribListOffset);

    EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList, int attribListOffset);

    /**
     * The native pixmap is an int here, unlike the Object in the 1.0 form.
     */
    EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, int nativePixmap, int[] attribList, int attribListOffset);

    EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList, int attribListOffset);

    boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value, int offset);

    boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configsOffset, int configSize, int[] numConfig, int numConfigOffset);

    int eglQueryAPI();

    boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value, int offset);

    boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value, int offset);

    boolean eglReleaseTexImage(EGLDisplay display, EGLSurface surface, int buffer);

    boolean eglReleaseThread();

    boolean eglSurfaceAttrib(EGLDisplay display, EGLSurface surface, int attribute, int value);

    /**
     * Sets how many display refreshes a swap waits for; 0 lets swaps complete without waiting for
     * a refresh.
     */
    boolean eglSwapInterval(EGLDisplay display, int interval);

    boolean eglWaitClient();

    /**
     * nsecs is the time in nanoseconds at which the next frame swapped on surface should be
     * presented.
     */
    boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long nsecs);
}
