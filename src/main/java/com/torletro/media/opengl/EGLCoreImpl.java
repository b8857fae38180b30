/*
 * Owns one EGL display, config, context and surface, creating them in the constructor and tearing
 * them down in release(). The type parameters let the same code run over whichever EGL binding it
 * is given, and every call goes through that EGL_1_0 object. Once construction returns, the
 * context is current on the calling thread. swapBuffers, the size queries and release() then work
 * on the stored handles.
 */
package com.torletro.media.opengl;

import android.opengl.EGL14;

import com.torletro.media.utility.Unchecked;

import javax.microedition.khronos.egl.EGL10;

class EGLCoreImpl<_EGLContext, _EGLConfig, _EGLDisplay, _EGLSurface> extends EGLCore {
    private static final String TAG = "EGLCoreImpl";
    private static final boolean DEBUG = false;

    protected _EGLContext mEGLContext;
    protected _EGLDisplay mEGLDisplay;
    protected _EGLSurface mEGLSurface;
    protected _EGLConfig mEGLConfig;
    private EGL_1_0<_EGLContext, _EGLConfig, _EGLDisplay, _EGLSurface> mEGL;

    EGLCoreImpl(EGLCore.Builder builder, final EGL_1_0<_EGLContext, _EGLConfig, _EGLDisplay, _EGLSurface> egl) {
        mEGL = egl;
        mEGLDisplay = egl.eglGetDisplay(egl.EGL_DEFAULT_DISPLAY());

        int[] version = new int[2];
        egl.eglInitialize(mEGLDisplay, version);

        int[] numConfigs = new int[1];
        // Asks for exactly one config, so eglChooseConfig fills slot 0 with its best match for the
        // builder's attributes.
        _EGLConfig[] configs = egl.createConfigs(1);

        egl.eglChooseConfig(mEGLDisplay, builder.mConfigAttributes, configs, configs.length, numConfigs);
        mEGLConfig = configs[0];

        // If context creation, surface creation or eglMakeCurrent throws, release() frees whatever
        // already exists before the throwable is rethrown unchecked.
        try {
            int[] contextAttrs = {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, builder.mClientVersion,
                    EGL14.EGL_NONE
            };
            mEGLContext = egl.eglCreateContext(mEGLDisplay, mEGLConfig, egl.EGL_NO_CONTEXT(), contextAttrs);

            // A non-null native window means a window builder; otherwise a pbuffer of the
            // builder's size is made, e.g. 1920x1200 for createWithPBuffer().
            if (builder.mNativeWindow != null) {
                int[] surfaceAttributes = {EGL10.EGL_NONE};
                mEGLSurface = egl.eglCreateWindowSurface(mEGLDisplay, mEGLConfig, builder.mNativeWindow, surfaceAttributes);
            } else {
                int[] surfaceAttributes = {
                        EGL10.EGL_WIDTH, builder.mWidth,
                        EGL10.EGL_HEIGHT, builder.mHeight,
                        EGL10.EGL_NONE
                };
                mEGLSurface = egl.eglCreatePbufferSurface(mEGLDisplay, mEGLConfig, surfaceAttributes);
            }

            egl.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext);
        } catch (Throwable e) {
            release();
            Unchecked.rethrow(e);
        }
    }

    @Override
    public void release() {
        // Unbinds first so neither surface nor context is current when destroyed. mEGL is nulled
        // at the end, so any call after release(), including a second release(), throws
        // NullPointerException.
        mEGL.eglMakeCurrent(mEGLDisplay, mEGL.EGL_NO_SURFACE(), mEGL.EGL_NO_SURFACE(), mEGL.EGL_NO_CONTEXT());
        if (mEGLSurface != null && mEGLSurface != mEGL.EGL_NO_SURFACE()) {
            mEGL.eglDestroySurface(mEGLDisplay, mEGLSurface);
            mEGLSurface = null;
        }
        if (mEGLContext != null && mEGLContext != mEGL.EGL_NO_CONTEXT()) {
            mEGL.eglDestroyContext(mEGLDisplay, mEGLContext);
            mEGLContext = null;
        }

        mEGL.eglTerminate(mEGLDisplay);
        mEGLDisplay = null;
        mEGL = null;
    }

    @Override
    public void swapBuffers() {
        mEGL.eglSwapBuffers(mEGLDisplay, mEGLSurface);
    }

    @Override
    public int getWidth() {
        // Queries the live surface instead of keeping the builder size, so a window surface
        // reports the window's current width.
        int[] value = new int[1];
        mEGL.eglQuerySurface(mEGLDisplay, mEGLSurface, EGL10.EGL_WIDTH, value);
        return value[0];
    }

    @Override
    public int getHeight() {
        int[] value = new int[1];
        mEGL.eglQuerySurface(mEGLDisplay, mEGLSurface, EGL10.EGL_HEIGHT, value);
        return value[0];
    }

    @Override
    public _EGLConfig getEGLConfig() {
        return mEGLConfig;
    }

    @Override
    public EGL_1_0<_EGLContext, _EGLConfig, _EGLDisplay, _EGLSurface> getEGL() {
        return mEGL;
    }

    @Override
    public void setPresentationTime(long nsecs) {
        throw new UnsupportedOperationException("setPresentationTime() requires EGL 1.4 (EGL14).");
    }
}
