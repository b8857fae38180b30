/*
 * Renders video frames off-screen into a pbuffer surface on a GL runner and reads them back as
 * bitmaps. The constructor starts the runner with an external-image renderer drawn upside down and
 * registers for the renderer's surface holder callbacks. surfaceCreated and surfaceDestroyed
 * publish the renderer's Surface under this object's monitor, and getSurface blocks up to five
 * seconds for it. setScaledSize resizes rendering on the GL runner, toBitmap waits for a drawn
 * frame and captures it, and release tears down the renderer before the runner. Both scale methods
 * throw UnsupportedOperationException.
 */
package com.torletro.media.video;

import android.graphics.Bitmap;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.torletro.media.opengl.EGLCore;
import com.torletro.media.opengl.GLRunner;

import java.nio.ByteBuffer;

final class HardwareScalar implements SurfaceHolder.Callback, Scaler {
    private static final String TAG = "GLScaler";

    private final Bitmap.Config       mBitmapConfig;
    private       GLRunner            mGLRunner;
    private       VideoRendererGLES20 mVideoRenderer;
    private       Surface             mSurface;

    /**
     * Constructs a hardware scaler.
     *
     * @param surfaceWidth  the width of the pbuffer surface
     * @param surfaceHeight the height of the pbuffer surface
     */
    HardwareScalar(int surfaceWidth, int surfaceHeight) {
        this(surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888);
    }

    HardwareScalar(int surfaceWidth, int surfaceHeight, Bitmap.Config bitmapConfig) {
        mBitmapConfig = bitmapConfig;
        mGLRunner = new GLRunner();
        mVideoRenderer = VideoRendererGLES20.getInstance(mGLRunner, CLVideoView.RenderMode.EGL_IMAGE_EXTERNAL);
        mVideoRenderer.setUpsideDown(true);
        // The callback is registered before the runner starts, so surfaceCreated, which fills
        // mSurface for getSurface, can be received.
        mVideoRenderer.getSurfaceHolder().addCallback(this);
        EGLCore.Builder eglCore = EGLCore.createWithPBuffer(surfaceWidth, surfaceHeight).setTag(TAG);
        mGLRunner.start(eglCore, mVideoRenderer);
    }

    @Override
    public final void scale(ByteBuffer input, ByteBuffer output) {
        // not implemented
        throw new UnsupportedOperationException();
    }

    @Override
    public final void scale(Bitmap input, ByteBuffer output) {
        // not implemented
        throw new UnsupportedOperationException();
    }

    @Override
    public final Bitmap toBitmap(ByteBuffer ignored) {
        // call waitFrameDrawn to ensure visibility of GL rendering result
        mVideoRenderer.waitFrameDrawn(1000L);
        // The argument is unused; the capture reads what the renderer last drew, in the format
        // chosen at construction, ARGB_8888 by default.
        return mVideoRenderer.captureFrame(mBitmapConfig);
    }

    @Override
    public final void release() {
        // The null checks make a second release do nothing, and the callback is removed before the
        // renderer is released so this object stops receiving surface events first.
        if (mVideoRenderer != null) {
            mVideoRenderer.getSurfaceHolder().removeCallback(this);
            mVideoRenderer.release();
            mVideoRenderer = null;
        }
        if (mGLRunner != null) {
            mGLRunner.release();
            mGLRunner = null;
        }
    }

    final void setScaledSize(final int width, final int height) {
        // The resize runs through the GL runner and reaches the renderer as onSurfaceChanged with
        // no GL handle.
        mGLRunner.executeNow(new Runnable() {
            @Override
            public void run() {
                mVideoRenderer.onSurfaceChanged(null, width, height);
            }
        });
    }

    final VideoRenderer getVideoRenderer() {
        return mVideoRenderer;
    }

    final Surface getSurface() {
        // The deadline is 5000 ms, which is 5,000,000,000 ns from now. The loop rechecks after
        // every wakeup or interrupt. It ends when the surface appears or the deadline passes, and
        // in that second case it returns null.
        long waitMillis = 5000;
        long waitTimeInNano = waitMillis * 1000000;
        long startTimeInNano = System.nanoTime();
        long endTimeInNano = startTimeInNano + waitTimeInNano;
        synchronized (this) {
            while (mSurface == null && startTimeInNano < endTimeInNano) {
                try {
                    // wait(0) would block forever, so wait at least 1 ms
                    long timeoutInMillis = Math.max(1, (endTimeInNano - startTimeInNano) / 1000000);
                    // For example, with 0.4 ms left the division gives 0, which Math.max raises to
                    // 1.
                    wait(timeoutInMillis);
                } catch (InterruptedException ignored) {}
                startTimeInNano = System.nanoTime();
            }
            return mSurface;
        }
    }

    @Override
    public final synchronized void surfaceCreated(SurfaceHolder holder) {
        mSurface = holder.getSurface();
        // This wakes every thread blocked in getSurface so it can return the new Surface.
        notifyAll();
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // not implemented
    }

    @Override
    public final synchronized void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the field makes later getSurface calls wait for a new surface instead of
        // returning the destroyed one.
        mSurface = null;
        notifyAll();
    }
}
