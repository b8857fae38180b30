/*
 * Turns EGL error codes into RuntimeExceptions that carry the operation name and the code in hex.
 */
package com.torletro.media.opengl;

import android.opengl.EGL14;

/**
 * GL/EGL error checks.
 */
public final class GLMoreUtils {
    private GLMoreUtils() {}

    /** Throws when error is not EGL_SUCCESS. */
    public static void checkEGLError(int error, String op) {
        if (error != EGL14.EGL_SUCCESS)
            throw new RuntimeException(op + ": EGL error 0x" + Integer.toHexString(error));
    }

    /** Throws when the call failed (ok is false) or error is not EGL_SUCCESS. */
    public static void checkEGLError(boolean ok, int error, String op) {
        // Either condition alone throws: a false result with EGL_SUCCESS still fails, and so does
        // a true result with an error pending.
        if (!ok || error != EGL14.EGL_SUCCESS)
            throw new RuntimeException(op + " failed: EGL error 0x" + Integer.toHexString(error));
    }
}
