/*
 * Sets up an EGL display, context and surface for GL ES rendering. A static factory picks either a
 * pbuffer of a given size or a window target. The Builder collects the config attributes and
 * client version. build() chooses an implementation by Android API level and creates everything,
 * leaving the context current on the calling thread.
 */
package com.torletro.media.opengl;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;

public abstract class EGLCore implements EGLCoreInterface {
    /**
     * Falls back to a 1920x1200 pbuffer when no size is given.
     */
    public static Builder createWithPBuffer() {
        return new Builder(1920, 1200);
    }

    public static Builder createWithPBuffer(int width, int height) {
        return new Builder(width, height);
    }

    public static Builder createWithWindow(SurfaceHolder holder) {
        return new Builder(holder);
    }

    public static Builder createWithWindow(Surface surface) {
        return new Builder(surface);
    }

    public static Builder createWithWindow(SurfaceView view) {
        return new Builder(view);
    }

    public static Builder createWithWindow(SurfaceTexture st) {
        return new Builder(st);
    }

    public static class Builder {
        final Object mNativeWindow;
        final int mWidth;
        final int mHeight;
        String mTag = "";
        int mClientVersion = 2;
        int[] mConfigAttributes;

        /**
         * Shared default attribute list, terminated by EGL_NONE as EGL requires; chooseConfig
         * swaps the reference rather than editing this array.
         */
        static final int[] DEFAULT_CONFIG = {
                EGL10.EGL_BUFFER_SIZE, 32,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                0x3142 /* EGL_RECORDABLE_ANDROID */, 1,
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
                EGL10.EGL_NONE
        };

        private Builder(int width, int height) {
            mConfigAttributes = DEFAULT_CONFIG;

            mNativeWindow = null;
            mWidth = width;
            mHeight = height;
        }

        private Builder(Object nativeWindow) {
            mConfigAttributes = DEFAULT_CONFIG;

            mNativeWindow = nativeWindow;
            // Width and height stay 0 for windows because EGL takes the surface size from the
            // window itself.
            mWidth = 0;
            mHeight = 0;
        }

        public Builder setTag(String tag) {
            mTag = tag;
            return this;
        }

        /**
         * The array is stored as given and must end with EGL_NONE; it replaces DEFAULT_CONFIG
         * entirely instead of merging with it.
         */
        public Builder chooseConfig(int[] configAttributes) {
            mConfigAttributes = configAttributes;
            return this;
        }

        public Builder setClientVersion(int version) {
            // Only 2 and above pass: 1 throws and 3 is stored; the value becomes
            // EGL_CONTEXT_CLIENT_VERSION when the context is created.
            if (version < 2) {
                throw new IllegalArgumentException("OpenGL ES 1.x is unsupported. version = " + version);
            }
            mClientVersion = version;
            return this;
        }

        public EGLCore build() {
            // API 17 and later get the EGL14 backend, which can set presentation times; older
            // systems get the generic implementation, whose setPresentationTime throws.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return new EGLCoreImpl_1_4(this, EGL_Android.getInstance());
            } else {
                return new EGLCoreImpl<>(this, EGL_Khronos.getInstance());
            }
        }
    }
}
