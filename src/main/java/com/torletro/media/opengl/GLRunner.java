/*
 * Runs a GLSurfaceView.Renderer on a private HandlerThread that alone owns the EGL context. start
 * creates the thread, builds the context there and calls the renderer's creation and size
 * callbacks, blocking until they finish. requestRender posts one draw and swap without waiting.
 * executeNow runs a task on that thread and waits for it. release destroys the context on the same
 * thread and then stops the thread. mEGLCore is touched only from the GL thread, while mThread and
 * mHandler are set and cleared by the synchronized start and release.
 */
package com.torletro.media.opengl;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.CountDownLatch;

/**
 * A thread that owns an EGL context and runs a GLSurfaceView.Renderer on it.
 */
public class GLRunner {
    private HandlerThread mThread;
    private Handler mHandler;
    private EGLCore mEGLCore;
    private GLSurfaceView.Renderer mRenderer;

    /**
     * Starts the GL thread, builds the EGL context there and tells the renderer its surface.
     */
    public synchronized void start(final EGLCore.Builder builder, final GLSurfaceView.Renderer renderer) {
        if (mThread != null)
            throw new IllegalStateException("Already started");
        mRenderer = renderer;
        mThread = new HandlerThread("GLRunner");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        // Because executeNow blocks, the context exists and the renderer has its size when start
        // returns; a failure in build or in the callbacks comes back wrapped in a
        // RuntimeException.
        executeNow(new Runnable() {
            @Override
            public void run() {
                mEGLCore = builder.build();
                // The renderer receives null for both the GL10 and the EGLConfig arguments here
                // and in the draw call.
                renderer.onSurfaceCreated(null, null);
                renderer.onSurfaceChanged(null, mEGLCore.getWidth(), mEGLCore.getHeight());
            }
        });
    }

    /** Draws one frame on the GL thread and swaps it to the surface. */
    public void requestRender() {
        final Handler handler = mHandler;
        if (handler == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A draw posted after the release task but before the thread stops finds mEGLCore
                // cleared and is skipped.
                if (mEGLCore == null)
                    return;
                mRenderer.onDrawFrame(null);
                mEGLCore.swapBuffers();
            }
        });
    }

    /** Runs the task on the GL thread and waits for it; throws what the task threw. */
    public void executeNow(final Runnable task) {
        final Handler handler = mHandler;
        if (handler == null)
            throw new IllegalStateException("GLRunner is not running");
        // On the GL thread itself the task runs inline; posting it and waiting would block the
        // very thread that must run it, so the latch would never open.
        if (Thread.currentThread() == handler.getLooper().getThread()) {
            task.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        final Throwable[] error = new Throwable[1];
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    error[0] = t;
                } finally {
                    // Counted down in finally, so the waiter wakes even when the task throws.
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into an unchecked
            // exception; the posted task may still run later.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
        if (error[0] != null)
            throw new RuntimeException(error[0]);
    }

    /** Releases the EGL context on the GL thread and ends the thread. */
    public synchronized void release() {
        if (mThread == null)
            return;
        // Teardown goes through executeNow, so the context is released on the thread where it is
        // current and before the looper stops.
        executeNow(new Runnable() {
            @Override
            public void run() {
                if (mEGLCore != null) {
                    mEGLCore.release();
                    mEGLCore = null;
                }
            }
        });
        mThread.quitSafely();
        mThread = null;
        mHandler = null;
    }
}
