/*
 * Loads three native libraries in a fixed order, once per process, under the class lock.
 */
package com.torletro.media;

/**
 * Loads the native media engine library (and the libraries it links to) once per process.
 */
public final class JNILoader {
    private static boolean sLoaded;

    private JNILoader() {}

    public static synchronized void ensureEngineLoaded() {
        if (sLoaded)
            return;
        System.loadLibrary("fribidi");
        System.loadLibrary("av");
        System.loadLibrary("clmf_jni");
        // The flag is set only after every load succeeds, so a failure is retried on the next
        // call.
        sLoaded = true;
    }
}
