/*
 * Implements the EGL 1.0 calls on top of the javax.microedition.khronos EGL10 object. Every call
 * forwards to the one shared EGL10 instance. Calls that can fail then pass a success flag and the
 * call's name to checkEGLError, so all failures take one path. A call that returns a handle counts
 * as failed when the handle is null or the matching EGL_NO_* sentinel. Queries of the current
 * context, display, surface and error pass through unchecked. The single instance is reached
 * through getInstance.
 */
package com.torletro.media.opengl;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Binding over javax.microedition.khronos.egl.EGL10, for systems without EGL14. Each call's
 * result is checked with GLMoreUtils.checkEGLError.
 */
class EGL_Khronos extends EGL_Base<EGLContext, EGLConfig, EGLDisplay, EGLSurface> {
    /**
     * EGLContext.getEGL returns the base EGL type, so it is cast to EGL10 to reach the 1.0 calls
     * that every method below uses.
     */
    private final EGL10 mEGL = (EGL10) EGLContext.getEGL();

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private EGL_Khronos() {
    }

    /**
     * Holder class: the JVM initialises it, and so builds INSTANCE, only on first access, and
     * class initialisation runs once even when threads race.
     */
    static class Singleton {
        static final EGL_Khronos INSTANCE = new EGL_Khronos();

        private Singleton() {
        }
    }

    public static EGL_Khronos getInstance() {
        return Singleton.INSTANCE;
    }

    @Override
    public Object EGL_DEFAULT_DISPLAY() {
        return EGL10.EGL_DEFAULT_DISPLAY;
    }

    @Override
    public EGLDisplay EGL_NO_DISPLAY() {
        return EGL10.EGL_NO_DISPLAY;
    }

    @Override
    public EGLContext EGL_NO_CONTEXT() {
        return EGL10.EGL_NO_CONTEXT;
    }

    @Override
    public EGLSurface EGL_NO_SURFACE() {
        return EGL10.EGL_NO_SURFACE;
    }

    /**
     * Lets generic callers get a javax.microedition config array of the requested size, which they
     * cannot allocate themselves.
     */
    @Override
    public EGLConfig[] createConfigs(int count) {
        return new EGLConfig[count];
    }

    /**
     * configs receives up to configSize matches and numConfig[0] the number found; only the
     * boolean result goes to the check.
     */
    @Override
    public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
        boolean ok = mEGL.eglChooseConfig(display, attribList, configs, configSize, numConfig);
        checkEGLError(ok, "eglChooseConfig");
        return ok;
    }

    @Override
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) {
        boolean ok = mEGL.eglCopyBuffers(display, surface, nativePixmap);
        checkEGLError(ok, "eglCopyBuffers");
        return ok;
    }

    /**
     * Context creation returns a handle instead of a boolean, so success means a non-null handle
     * other than EGL_NO_CONTEXT.
     */
    @Override
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
        EGLContext result = mEGL.eglCreateContext(display, config, shareContext, attribList);
        checkEGLError(result != null && result != EGL10.EGL_NO_CONTEXT, "eglCreateContext");
        return result;
    }

    /**
     * Surface creation uses the same rule, with EGL_NO_SURFACE as the failure sentinel.
     */
    @Override
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) {
        EGLSurface result = mEGL.eglCreatePbufferSurface(display, config, attribList);
        checkEGLError(result != null && result != EGL10.EGL_NO_SURFACE, "eglCreatePbufferSurface");
        return result;
    }

    @Override
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList) {
        EGLSurface result = mEGL.eglCreatePixmapSurface(display, config, nativePixmap, attribList);
        checkEGLError(result != null && result != EGL10.EGL_NO_SURFACE, "eglCreatePixmapSurface");
        return result;
    }

    @Override
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
        EGLSurface result = mEGL.eglCreateWindowSurface(display, config, nativeWindow, attribList);
        checkEGLError(result != null && result != EGL10.EGL_NO_SURFACE, "eglCreateWindowSurface");
        return result;
    }

    @Override
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        boolean ok = mEGL.eglDestroyContext(display, context);
        checkEGLError(ok, "eglDestroyContext");
        return ok;
    }

    @Override
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        boolean ok = mEGL.eglDestroySurface(display, surface);
        checkEGLError(ok, "eglDestroySurface");
        return ok;
    }

    @Override
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        boolean ok = mEGL.eglGetConfigAttrib(display, config, attribute, value);
        checkEGLError(ok, "eglGetConfigAttrib");
        return ok;
    }

    @Override
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) {
        boolean ok = mEGL.eglGetConfigs(display, configs, configSize, numConfig);
        checkEGLError(ok, "eglGetConfigs");
        return ok;
    }

    /**
     * Not checked: EGL_NO_CONTEXT is an ordinary answer when no context is current on this thread.
     */
    @Override
    public EGLContext eglGetCurrentContext() {
        return mEGL.eglGetCurrentContext();
    }

    @Override
    public EGLDisplay eglGetCurrentDisplay() {
        return mEGL.eglGetCurrentDisplay();
    }

    @Override
    public EGLSurface eglGetCurrentSurface(int readdraw) {
        return mEGL.eglGetCurrentSurface(readdraw);
    }

    /**
     * A display lookup fails when the handle is null or EGL_NO_DISPLAY.
     */
    @Override
    public EGLDisplay eglGetDisplay(Object displayId) {
        EGLDisplay result = mEGL.eglGetDisplay(displayId);
        checkEGLError(result != null && result != EGL10.EGL_NO_DISPLAY, "eglGetDisplay");
        return result;
    }

    /**
     * Returned as is: the error of the most recent EGL call on this thread, which EGL resets to
     * EGL_SUCCESS once read.
     */
    @Override
    public int eglGetError() {
        return mEGL.eglGetError();
    }

    /**
     * major is passed unchanged to EGL10.eglInitialize, which writes the version numbers into it.
     */
    @Override
    public boolean eglInitialize(EGLDisplay display, int[] major) {
        boolean ok = mEGL.eglInitialize(display, major);
        checkEGLError(ok, "eglInitialize");
        return ok;
    }

    @Override
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        boolean ok = mEGL.eglMakeCurrent(display, draw, read, context);
        checkEGLError(ok, "eglMakeCurrent");
        return ok;
    }

    @Override
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        boolean ok = mEGL.eglQueryContext(display, context, attribute, value);
        checkEGLError(ok, "eglQueryContext");
        return ok;
    }

    /**
     * A string query has no success flag, so only the name goes to the check, and the string is
     * returned after it.
     */
    @Override
    public String eglQueryString(EGLDisplay display, int name) {
        String result = mEGL.eglQueryString(display, name);
        checkEGLError("eglQueryString");
        return result;
    }

    @Override
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        boolean ok = mEGL.eglQuerySurface(display, surface, attribute, value);
        checkEGLError(ok, "eglQuerySurface");
        return ok;
    }

    @Override
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        boolean ok = mEGL.eglSwapBuffers(display, surface);
        checkEGLError(ok, "eglSwapBuffers");
        return ok;
    }

    @Override
    public boolean eglTerminate(EGLDisplay display) {
        boolean ok = mEGL.eglTerminate(display);
        checkEGLError(ok, "eglTerminate");
        return ok;
    }

    @Override
    public boolean eglWaitGL() {
        boolean ok = mEGL.eglWaitGL();
        checkEGLError(ok, "eglWaitGL");
        return ok;
    }

    /**
     * EGL10 also takes a bind target; null is passed because this interface carries only the
     * engine.
     */
    @Override
    public boolean eglWaitNative(int engine) {
        boolean ok = mEGL.eglWaitNative(engine, null);
        checkEGLError(ok, "eglWaitNative");
        return ok;
    }
}
