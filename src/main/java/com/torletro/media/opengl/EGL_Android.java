/*
 * Implements the EGL 1.0 call set plus the presentation-time extension over android.opengl.EGL14
 * and EGLExt. Most methods forward to the static EGL14 call, then run checkEGLError from EGL_Base,
 * usually with a success flag taken from the result, and return the raw result. Overloads without
 * array offsets delegate to the offset forms with offset 0. One shared instance serves all callers
 * through getInstance(), and EGLCore.Builder hands it to EGLCoreImpl_1_4.
 */
package com.torletro.media.opengl;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Build;

/**
 * Annotated for API 17, where EGL14 exists; eglPresentationTimeANDROID adds its own check for 18.
 */
@TargetApi(17)
class EGL_Android extends EGL_Base<EGLContext, EGLConfig, EGLDisplay, EGLSurface> implements EGL_1_4 {
    /**
     * Copies of the EGL14 sentinels; the create and get-current wrappers compare their results
     * with these to tell the check whether the call failed.
     */
    public static final EGLDisplay EGL_NO_DISPLAY = EGL14.EGL_NO_DISPLAY;
    public static final EGLContext EGL_NO_CONTEXT = EGL14.EGL_NO_CONTEXT;
    public static final EGLSurface EGL_NO_SURFACE = EGL14.EGL_NO_SURFACE;
    /**
     * Plain int 0 rather than an EGL object: EGL_DEFAULT_DISPLAY() boxes it to Integer 0, which
     * isDefaultDisplayID recognises when eglGetDisplay maps it back.
     */
    public static final int EGL_DEFAULT_DISPLAY = 0;

    /**
     * Private so the holder below is the only source of instances.
     */
    private EGL_Android() {
    }

    /**
     * Holder idiom: INSTANCE is built when Singleton is first initialised, on the first
     * getInstance() call, and JVM class initialisation makes that creation happen once even across
     * threads.
     */
    static class Singleton {
        static final EGL_Android INSTANCE = new EGL_Android();

        private Singleton() {
        }
    }

    public static EGL_Android getInstance() {
        return Singleton.INSTANCE;
    }

    @Override
    public Object EGL_DEFAULT_DISPLAY() {
        return EGL_DEFAULT_DISPLAY;
    }

    @Override
    public EGLDisplay EGL_NO_DISPLAY() {
        return EGL_NO_DISPLAY;
    }

    @Override
    public EGLContext EGL_NO_CONTEXT() {
        return EGL_NO_CONTEXT;
    }

    @Override
    public EGLSurface EGL_NO_SURFACE() {
        return EGL_NO_SURFACE;
    }

    @Override
    public EGLConfig[] createConfigs(int count) {
        return new EGLConfig[count];
    }

    @Override
    public boolean eglBindAPI(int api) {
        boolean ok = EGL14.eglBindAPI(api);
        checkEGLError(ok, "eglBindAPI");
        return ok;
    }

    @Override
    public boolean eglBindTexImage(EGLDisplay display, EGLSurface surface, int buffer) {
        boolean ok = EGL14.eglBindTexImage(display, surface, buffer);
        // Checked with the error code alone, without a success flag; eglQueryAPI, eglQueryString,
        // eglReleaseTexImage and eglWaitNative do the same.
        checkEGLError("eglBindTexImage");
        return ok;
    }

    @Override
    public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
        return eglChooseConfig(display, attribList, 0, configs, 0, configSize, numConfig, 0);
    }

    @Override
    public boolean eglChooseConfig(EGLDisplay display, int[] attribList, int attribListOffset, EGLConfig[] configs, int configsOffset, int configsSize, int[] numConfig, int numConfigOffset) {
        boolean ok = EGL14.eglChooseConfig(display, attribList, attribListOffset, configs, configsOffset, configsSize, numConfig, numConfigOffset);
        checkEGLError(ok, "eglChooseConfig");
        return ok;
    }

    @Override
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) {
        // The pixmap is unboxed by an int cast, so it must be an Integer; any other object throws
        // ClassCastException before EGL is called.
        boolean ok = EGL14.eglCopyBuffers(display, surface, (int) nativePixmap);
        checkEGLError(ok, "eglCopyBuffers");
        return ok;
    }

    @Override
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
        return eglCreateContext(display, config, shareContext, attribList, 0);
    }

    @Override
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList, int attribListOffset) {
        EGLContext context = EGL14.eglCreateContext(display, config, shareContext, attribList, attribListOffset);
        // A result equal to EGL_NO_CONTEXT counts as failure for the check; the pbuffer, pixmap
        // and window creators use EGL_NO_SURFACE the same way.
        checkEGLError(context != EGL_NO_CONTEXT, "eglCreateContext");
        return context;
    }

    @Override
    public EGLSurface eglCreatePbufferFromClientBuffer(EGLDisplay display, int buftype, int buffer, EGLConfig config, int[] attribList, int attribListOffset) {
        EGLSurface surface = EGL14.eglCreatePbufferFromClientBuffer(display, buftype, buffer, config, attribList, attribListOffset);
        checkEGLError(surface != EGL_NO_SURFACE, "eglCreatePbufferFromClientBuffer");
        return surface;
    }

    @Override
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) {
        return eglCreatePbufferSurface(display, config, attribList, 0);
    }

    @Override
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList, int attribListOffset) {
        EGLSurface surface = EGL14.eglCreatePbufferSurface(display, config, attribList, attribListOffset);
        checkEGLError(surface != EGL_NO_SURFACE, "eglCreatePbufferSurface");
        return surface;
    }

    @Override
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList) {
        // Same Integer requirement for the pixmap handle as eglCopyBuffers, then delegates with
        // offset 0.
        return eglCreatePixmapSurface(display, config, (int) nativePixmap, attribList, 0);
    }

    @Override
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, int nativePixmap, int[] attribList, int attribListOffset) {
        EGLSurface surface = EGL14.eglCreatePixmapSurface(display, config, nativePixmap, attribList, attribListOffset);
        checkEGLError(surface != EGL_NO_SURFACE, "eglCreatePixmapSurface");
        return surface;
    }

    @Override
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
        return eglCreateWindowSurface(display, config, nativeWindow, attribList, 0);
    }

    @Override
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList, int attribListOffset) {
        // nativeWindow reaches EGL14 as given; EGLCoreImpl passes the Surface, SurfaceHolder,
        // SurfaceView or SurfaceTexture stored by EGLCore.Builder.
        EGLSurface surface = EGL14.eglCreateWindowSurface(display, config, nativeWindow, attribList, attribListOffset);
        checkEGLError(surface != EGL_NO_SURFACE, "eglCreateWindowSurface");
        return surface;
    }

    @Override
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        boolean ok = EGL14.eglDestroyContext(display, context);
        checkEGLError(ok, "eglDestroyContext");
        return ok;
    }

    @Override
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        boolean ok = EGL14.eglDestroySurface(display, surface);
        checkEGLError(ok, "eglDestroySurface");
        return ok;
    }

    @Override
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        return eglGetConfigAttrib(display, config, attribute, value, 0);
    }

    @Override
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value, int offset) {
        boolean ok = EGL14.eglGetConfigAttrib(display, config, attribute, value, offset);
        checkEGLError(ok, "eglGetConfigAttrib");
        return ok;
    }

    @Override
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) {
        return eglGetConfigs(display, configs, 0, configSize, numConfig, 0);
    }

    @Override
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configsOffset, int configSize, int[] numConfig, int numConfigOffset) {
        boolean ok = EGL14.eglGetConfigs(display, configs, configsOffset, configSize, numConfig, numConfigOffset);
        checkEGLError(ok, "eglGetConfigs");
        return ok;
    }

    @Override
    public EGLContext eglGetCurrentContext() {
        EGLContext context = EGL14.eglGetCurrentContext();
        // A result equal to EGL_NO_CONTEXT, as when nothing is current on this thread, goes to the
        // check as failure; eglGetCurrentDisplay and eglGetCurrentSurface do the same with their
        // own sentinels.
        checkEGLError(context != EGL_NO_CONTEXT, "eglGetCurrentContext");
        return context;
    }

    @Override
    public EGLDisplay eglGetCurrentDisplay() {
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        checkEGLError(display != EGL_NO_DISPLAY, "eglGetCurrentDisplay");
        return display;
    }

    @Override
    public EGLSurface eglGetCurrentSurface(int readdraw) {
        EGLSurface surface = EGL14.eglGetCurrentSurface(readdraw);
        checkEGLError(surface != EGL_NO_SURFACE, "eglGetCurrentSurface");
        return surface;
    }

    @Override
    public EGLDisplay eglGetDisplay(Object displayId) {
        // A default-display id, such as Integer 0 from EGL_DEFAULT_DISPLAY(), maps to display 0;
        // any other id is unboxed by an int cast and so must be an Integer.
        EGLDisplay display = EGL14.eglGetDisplay(isDefaultDisplayID(displayId) ? EGL_DEFAULT_DISPLAY : (int) displayId);
        checkEGLError(display != EGL_NO_DISPLAY, "eglGetDisplay");
        return display;
    }

    @Override
    public int eglGetError() {
        return EGL14.eglGetError();
    }

    @Override
    public boolean eglInitialize(EGLDisplay display, int[] major) {
        // One array takes both outputs: major goes to index 0 and minor to index 1, so it needs
        // length 2; EGLCoreImpl's new int[2] ends up {1, 4} on EGL 1.4.
        return eglInitialize(display, major, 0, major, 1);
    }

    public boolean eglInitialize(EGLDisplay display, int[] majorVersion, int majorOffset, int[] minorVersion, int minorOffset) {
        boolean ok = EGL14.eglInitialize(display, majorVersion, majorOffset, minorVersion, minorOffset);
        checkEGLError(ok, "eglInitialize");
        return ok;
    }

    @Override
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        // EGLCoreImpl calls this to bind its surface and context after creation, and with the
        // no-surface and no-context sentinels in release() to unbind them before destroying.
        boolean ok = EGL14.eglMakeCurrent(display, draw, read, context);
        checkEGLError(ok, "eglMakeCurrent");
        return ok;
    }

    @Override
    public int eglQueryAPI() {
        int api = EGL14.eglQueryAPI();
        checkEGLError("eglQueryAPI");
        return api;
    }

    @Override
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        return eglQueryContext(display, context, attribute, value, 0);
    }

    @Override
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value, int offset) {
        boolean ok = EGL14.eglQueryContext(display, context, attribute, value, offset);
        checkEGLError(ok, "eglQueryContext");
        return ok;
    }

    @Override
    public String eglQueryString(EGLDisplay display, int name) {
        String s = EGL14.eglQueryString(display, name);
        checkEGLError("eglQueryString");
        return s;
    }

    @Override
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        // EGLCoreImpl.getWidth and getHeight read EGL_WIDTH and EGL_HEIGHT into value[0] through
        // this form.
        return eglQuerySurface(display, surface, attribute, value, 0);
    }

    @Override
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value, int offset) {
        boolean ok = EGL14.eglQuerySurface(display, surface, attribute, value, offset);
        checkEGLError(ok, "eglQuerySurface");
        return ok;
    }

    @Override
    public boolean eglReleaseTexImage(EGLDisplay display, EGLSurface surface, int buffer) {
        boolean ok = EGL14.eglReleaseTexImage(display, surface, buffer);
        checkEGLError("eglReleaseTexImage");
        return ok;
    }

    @Override
    public boolean eglReleaseThread() {
        boolean ok = EGL14.eglReleaseThread();
        checkEGLError(ok, "eglReleaseThread");
        return ok;
    }

    @Override
    public boolean eglSurfaceAttrib(EGLDisplay display, EGLSurface surface, int attribute, int value) {
        boolean ok = EGL14.eglSurfaceAttrib(display, surface, attribute, value);
        checkEGLError(ok, "eglSurfaceAttrib");
        return ok;

    }

    @Override
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        // Called by EGLCoreImpl.swapBuffers with its one surface; for a window this posts the
        // frame, while EGL defines it as having no effect on a pbuffer.
        boolean ok = EGL14.eglSwapBuffers(display, surface);
        checkEGLError(ok, "eglSwapBuffers");
        return ok;
    }

    @Override
    public boolean eglSwapInterval(EGLDisplay display, int interval) {
        boolean ok = EGL14.eglSwapInterval(display, interval);
        checkEGLError(ok, "eglSwapInterval");
        return ok;
    }

    @Override
    public boolean eglTerminate(EGLDisplay display) {
        // Reached last in EGLCoreImpl.release(), after the surface and context are destroyed.
        boolean ok = EGL14.eglTerminate(display);
        checkEGLError(ok, "eglTerminate");
        return ok;
    }

    @Override
    public boolean eglWaitClient() {
        boolean ok = EGL14.eglWaitClient();
        checkEGLError(ok, "eglWaitClient");
        return ok;
    }

    @Override
    public boolean eglWaitGL() {
        boolean ok = EGL14.eglWaitGL();
        checkEGLError(ok, "eglWaitGL");
        return ok;
    }

    @Override
    public boolean eglWaitNative(int engine) {
        boolean ok = EGL14.eglWaitNative(engine);
        checkEGLError("eglWaitNative");
        return ok;
    }

    @TargetApi(18)
    @Override
    public boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long nsecs) {
        // The class targets API 17 but EGLExt.eglPresentationTimeANDROID needs 18, so older
        // systems throw UnsupportedOperationException before any native call; on API 18 and later
        // nsecs is forwarded unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            throw new UnsupportedOperationException("This system is too old use eglPresentationTimeANDROID()." +
                    " (It requires Android 4.3)");
        }
        boolean ok = EGLExt.eglPresentationTimeANDROID(display, surface, nsecs);
        checkEGLError(ok, "eglPresentationTimeANDROID");
        return ok;
    }
}
