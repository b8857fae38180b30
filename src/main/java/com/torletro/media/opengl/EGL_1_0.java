/*
 * Declares the EGL 1.0 entry points once, with the context, config, display and surface handle
 * types as type parameters, so the same calling code can run on either the
 * javax.microedition.khronos or the android.opengl binding; EGLCoreInterface.getEGL hands out this
 * type. The EGL_NO_* methods return the binding's sentinel handles, which callers compare results
 * against. createConfigs returns a typed array because generic code cannot create an array of a
 * type parameter. Calls that report values fill out arrays such as numConfig, value and major, and
 * return a boolean for success.
 */
package com.torletro.media.opengl;

/**
 * The EGL 1.0 calls, generic over the binding's handle types (javax.microedition.khronos.egl or
 * android.opengl).
 */
public interface EGL_1_0<_EGLContext, _EGLConfig, _EGLDisplay, _EGLSurface> {
    /**
     * Typed Object because it is only handed on to eglGetDisplay, which takes Object.
     */
    Object EGL_DEFAULT_DISPLAY();

    _EGLDisplay EGL_NO_DISPLAY();

    _EGLContext EGL_NO_CONTEXT();

    _EGLSurface EGL_NO_SURFACE();

    _EGLConfig[] createConfigs(int count);

    boolean eglChooseConfig(_EGLDisplay display, int[] attribList, _EGLConfig[] configs, int configSize, int[] numConfig);

    boolean eglCopyBuffers(_EGLDisplay display, _EGLSurface surface, Object nativePixmap);

    _EGLContext eglCreateContext(_EGLDisplay display, _EGLConfig config, _EGLContext shareContext, int[] attribList);

    _EGLSurface eglCreatePbufferSurface(_EGLDisplay display, _EGLConfig config, int[] attribList);

    _EGLSurface eglCreatePixmapSurface(_EGLDisplay display, _EGLConfig config, Object nativePixmap, int[] attribList);

    _EGLSurface eglCreateWindowSurface(_EGLDisplay display, _EGLConfig config, Object nativeWindow, int[] attribList);

    boolean eglDestroyContext(_EGLDisplay display, _EGLContext context);

    boolean eglDestroySurface(_EGLDisplay display, _EGLSurface surface);

    boolean eglGetConfigAttrib(_EGLDisplay display, _EGLConfig config, int attribute, int[] value);

    boolean eglGetConfigs(_EGLDisplay display, _EGLConfig[] configs, int configSize, int[] numConfig);

    _EGLContext eglGetCurrentContext();

    _EGLDisplay eglGetCurrentDisplay();

    _EGLSurface eglGetCurrentSurface(int readdraw);

    _EGLDisplay eglGetDisplay(Object displayId);

    int eglGetError();

    boolean eglInitialize(_EGLDisplay display, int[] major);

    boolean eglMakeCurrent(_EGLDisplay display, _EGLSurface draw, _EGLSurface read, _EGLContext context);

    boolean eglQueryContext(_EGLDisplay display, _EGLContext context, int attribute, int[] value);

    String eglQueryString(_EGLDisplay display, int name);

    boolean eglQuerySurface(_EGLDisplay display, _EGLSurface surface, int attribute, int[] value);

    boolean eglSwapBuffers(_EGLDisplay display, _EGLSurface surface);

    boolean eglTerminate(_EGLDisplay display);

    boolean eglWaitGL();

    /**
     * Takes only the engine; the Khronos binding passes null as the bind target.
     */
    boolean eglWaitNative(int engine);
}
