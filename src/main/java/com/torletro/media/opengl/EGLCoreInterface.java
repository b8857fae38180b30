/*
 * Declares what a built EGL context and surface offer: buffer swaps, surface size, the chosen
 * config, the binding used, presentation time and release.
 */
package com.torletro.media.opengl;

/**
 * An EGL context with its one surface, current on the thread that built it.
 */
public interface EGLCoreInterface {
    void release();

    void swapBuffers();

    int getWidth();

    int getHeight();

    Object getEGLConfig();

    EGL_1_0<?, ?, ?, ?> getEGL();

    /** Sets the presentation time of the next swapped frame (EGL 1.4 only). */
    void setPresentationTime(long nsecs);
}
