/*
 * Owns one video sink at a time: a CLVideoView, a bare SurfaceHolder or a bare Surface, with each
 * setter clearing the other two. render() has the decoder draw its output buffer straight onto
 * that sink, records the frame's presentation time and drives a CLTimedTextRenderer whose text
 * goes to the video view's overlay. The sink fields and frame size are guarded by the instance
 * lock, while the position is a volatile field read without it. captureFrame copies the visible
 * picture with PixelCopy at the size learned in onFormatChanged.
 */
package com.torletro.media.video;

import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.torletro.media.CLMediaCodec;
import com.torletro.media.CLTimedText;
import com.torletro.media.CLTimedTextRenderer;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Puts decoded video frames on screen: the decoder renders each frame straight to the video
 * view's surface (or the surface/holder given instead), and the subtitles follow the frame time.
 */
public class VideoPresenter implements CLTimedTextRenderer.Target {
    private CLVideoView mVideoView;
    private SurfaceHolder mSurfaceHolder;
    private Surface mSurface;
    /**
     * Remembered even without a view, and pushed to each view given later through setVideoView.
     */
    private CLVideoView.RenderMode mRenderMode = CLVideoView.RenderMode.EGL_IMAGE_EXTERNAL;
    private final CLTimedTextRenderer mTimedTextRenderer = new CLTimedTextRenderer(this);
    /** Presentation time (us) of the last frame shown; -1 before the first one. */
    private volatile long mCurrentPositionUs = -1;
    /**
     * The visible (cropped) frame size from onFormatChanged, used as the capture bitmap size; it
     * stays 0 until the first format change, and captureFrame returns null until then.
     */
    private int mWidth;
    private int mHeight;

    public synchronized void setRenderMode(CLVideoView.RenderMode mode) {
        mRenderMode = mode;
        if (mVideoView != null)
            mVideoView.asInternals().setRenderMode(mode);
    }

    public synchronized void setVideoView(CLVideoView videoView) {
        mVideoView = videoView;
        mSurfaceHolder = null;
        mSurface = null;
        // Only a view gets the render mode; a bare holder or surface has no render mode to set.
        if (videoView != null)
            videoView.asInternals().setRenderMode(mRenderMode);
    }

    public synchronized void setSurfaceHolder(SurfaceHolder holder) {
        mVideoView = null;
        mSurface = null;
        mSurfaceHolder = holder;
    }

    public synchronized void setSurface(Surface surface) {
        mVideoView = null;
        mSurfaceHolder = null;
        mSurface = surface;
    }

    /** The holder of the sink, or null when the sink is a bare surface or none is set. */
    public synchronized SurfaceHolder getSurfaceHolder() {
        // With a view, its internal holder is used instead of mSurfaceHolder, which setVideoView
        // has cleared anyway.
        if (mVideoView != null)
            return mVideoView.asInternals().getSurfaceHolder();
        return mSurfaceHolder;
    }

    /** The surface the decoder renders to, or null. */
    public synchronized Surface getSurface() {
        // A bare surface wins; otherwise the surface comes from the view's or the given holder, or
        // is null when neither is set.
        if (mSurface != null)
            return mSurface;
        final SurfaceHolder holder = getSurfaceHolder();
        return holder != null ? holder.getSurface() : null;
    }

    /**
     * Shows the decoder's output buffer index, whose presentation time is presentationTimeUs.
     */
    public void render(CLMediaCodec codec, ByteBuffer buffer, int index, long presentationTimeUs) {
        // Passing true makes the codec send this buffer to its output surface, so the frame
        // appears without any copy here.
        codec.releaseOutputBuffer(index, true);
        // The position is stored before the subtitles are updated, so getCurrentPosition already
        // reports this frame when the text changes.
        mCurrentPositionUs = presentationTimeUs;
        // The renderer takes milliseconds: 1,234,567 us becomes 1234 ms.
        mTimedTextRenderer.update((int) (presentationTimeUs / 1000));
    }

    public synchronized void onFormatChanged(MediaFormat format) {
        mWidth = format.getInteger(MediaFormat.KEY_WIDTH);
        mHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
        // Crop bounds are inclusive, so crop-left 0 and crop-right 1919 give a width of 1920.
        // Likewise, a 1920x1088 decode with crop-bottom 1079 gives a height of 1080.
        if (format.containsKey("crop-right") && format.containsKey("crop-left"))
            mWidth = format.getInteger("crop-right") - format.getInteger("crop-left") + 1;
        if (format.containsKey("crop-bottom") && format.containsKey("crop-top"))
            mHeight = format.getInteger("crop-bottom") - format.getInteger("crop-top") + 1;
    }

    /** Presentation time in microseconds of the frame on screen, -1 when none. */
    public long getCurrentPosition() {
        return mCurrentPositionUs;
    }

    /** Forgets the shown frame (after stop or seek). */
    public void clear() {
        // Setting the position back to -1 also makes captureFrame return null until a new frame is
        // rendered.
        mCurrentPositionUs = -1;
        mTimedTextRenderer.reset();
    }

    public synchronized void release() {
        clear();
        // Detaching the source after clear() leaves the renderer with nothing to show if it is
        // updated again.
        mTimedTextRenderer.setTimedTextSource(null);
        mVideoView = null;
        mSurfaceHolder = null;
        mSurface = null;
    }

    public CLTimedTextRenderer getTimedTextRenderer() {
        return mTimedTextRenderer;
    }

    @Override
    public void showTimedText(CLTimedText text) {
        final CLVideoView view;
        // Only the field read is locked; the overlay call runs outside the lock.
        synchronized (this) {
            view = mVideoView;
        }
        if (view != null)
            view.getOverlayView().showTimedText(text);
    }

    /**
     * Copies the frame on screen from the video view's surface (API 24+); null when there is no
     * view, no frame or the copy fails.
     */
    public Bitmap captureFrame() {
        final CLVideoView view;
        final int width;
        final int height;
        synchronized (this) {
            view = mVideoView;
            width = mWidth;
            height = mHeight;
        }
        // PixelCopy.request for a SurfaceView needs API 24, and a size of 0 or a position of -1
        // means no frame is known to be on screen.
        if (view == null || width <= 0 || height <= 0 || mCurrentPositionUs < 0 || Build.VERSION.SDK_INT < 24)
            return null;
        // The view's first child is taken to be its SurfaceView.
        final SurfaceView surfaceView = (SurfaceView) view.getChildAt(0);
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The copy callback needs a Handler. A thread of its own delivers it while this thread
        // blocks on the latch, even when captureFrame is called on the main thread.
        final HandlerThread thread = new HandlerThread("FrameCapture");
        thread.start();
        try {
            final CountDownLatch done = new CountDownLatch(1);
            final int[] result = {-1};
            // result starts at -1, so a callback that never arrives can't pass for
            // PixelCopy.SUCCESS.
            PixelCopy.request(surfaceView, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public void onPixelCopyFinished(int copyResult) {
                    result[0] = copyResult;
                    done.countDown();
                }
            }, new Handler(thread.getLooper()));
            // Waits at most one second. On a timeout or any result other than SUCCESS, the bitmap
            // is recycled and null is returned.
            if (!done.await(1, TimeUnit.SECONDS) || result[0] != PixelCopy.SUCCESS) {
                bitmap.recycle();
                return null;
            }
            return bitmap;
        } catch (Throwable t) {
            bitmap.recycle();
            return null;
        } finally {
            // The capture thread is quit on every path, including an exception.
            thread.quit();
        }
    }
}
