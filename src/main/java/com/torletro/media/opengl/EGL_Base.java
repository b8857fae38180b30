/*
 * Shared base for EGL backends that pairs each wrapped call with an error check. It reads
 * eglGetError, which also clears the pending error, and passes the code and operation name to
 * GLMoreUtils.
 */
package com.torletro.media.opengl;

import android.annotation.SuppressLint;

import javax.microedition.khronos.egl.EGL10;

abstract class EGL_Base<_EGLContext, _EGLConfig, _EGLDisplay, _EGLSurface>
        implements EGL_1_0<_EGLContext, _EGLConfig, _EGLDisplay, _EGLSurface> {
    private static final boolean CHECK_EGL_ERROR = true;

    protected void checkEGLError(String op) {
        GLMoreUtils.checkEGLError(eglGetError(), op);
    }

    protected void checkEGLError(boolean b, String op) {
        GLMoreUtils.checkEGLError(b, eglGetError(), op);
    }

    @SuppressLint("InlinedApi")
    static boolean isDefaultDisplayID(Object displayId) {
        return displayId == EGL10.EGL_DEFAULT_DISPLAY ||
                displayId instanceof Number && ((Number) displayId).intValue() == 0;
    }
}
