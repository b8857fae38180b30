/*
 * Lays out a SurfaceView for decoded video and an overlay view for subtitles inside one
 * FrameLayout. In onLayout, the video size and the optional display aspect ratio decide the
 * picture rect through fit. The overlay then takes either the whole view or the part the picture
 * covers. Setters that change these inputs call requestLayout; the video-size and overlay-stretch
 * setters skip it when nothing changed. The engine reaches the surface holder, the render-mode
 * setter and the surface-created flag through the object returned by asInternals. That flag
 * follows the SurfaceHolder callbacks.
 */
package com.torletro.media.video;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.torletro.media.InternalCLVideoView;

/**
 * The video sink: a surface the decoder renders to, laid out at the picture's aspect ratio, with
 * a VideoOverlayView for subtitles on top.
 */
public class CLVideoView extends FrameLayout {
    /** How the engine puts frames on the surface. */
    public enum RenderMode {
        /** The platform player owns the surface. */
        NATIVE,
        /** The engine's decoder renders its output to the surface. */
        EGL_IMAGE_EXTERNAL,
        /** The engine draws converted frames itself. */
        GLES20
    }

    private final SurfaceView mSurfaceView;
    private final VideoOverlayView mOverlayView;
    private final Internals mInternals = new Internals();
    private RenderMode mRenderMode = RenderMode.NATIVE;
    /**
     * True between surfaceCreated and surfaceDestroyed of the SurfaceView's holder.
     */
    private boolean mSurfaceCreated;
    private boolean mOverlayStretched;
    /**
     * 0 means no override, so the picture keeps its own ratio.
     */
    private double mDisplayAspectRatio;
    private int mVideoWidth;
    private int mVideoHeight;

    public CLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        mOverlayView = new VideoOverlayView(context);
        // The surface is added first, so the overlay comes later in child order and sits above it.
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mOverlayView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                mSurfaceCreated = true;
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                mSurfaceCreated = false;
            }
        });
    }

    public InternalCLVideoView asInternals() {
        return mInternals;
    }

    public VideoOverlayView getOverlayView() {
        return mOverlayView;
    }

    /** true: subtitles use the whole view; false: only the picture's area. */
    public void setOverlayStretched(boolean stretched) {
        if (mOverlayStretched == stretched)
            return;
        mOverlayStretched = stretched;
        requestLayout();
    }

    public void setOverlayStyle(VideoOverlayStyle style) {
        mOverlayView.setStyle(style);
    }

    /**
     * 0 shows the whole picture at its own aspect ratio; another value crops the picture to fill
     * a frame of that width/height ratio.
     */
    public void setDisplayAspectRatio(double ratio) {
        mDisplayAspectRatio = ratio;
        requestLayout();
    }

    public double getDisplayAspectRatio() {
        return mDisplayAspectRatio;
    }

    /** The size of the decoded picture, which sets its aspect ratio. */
    public void setVideoSize(int width, int height) {
        if (width == mVideoWidth && height == mVideoHeight)
            return;
        mVideoWidth = width;
        mVideoHeight = height;
        requestLayout();
    }

    public void onResume() {
        mOverlayView.setPaused(false);
    }

    public void onPause() {
        mOverlayView.setPaused(true);
    }

    /** Largest rect of the given aspect ratio centred in w x h (cover: smallest one covering it). */
    private static Rect fit(int left, int top, int w, int h, double aspect, boolean cover) {
        // With aspect 0 or an empty area the rect stays the full w x h, so an unknown video size
        // fills the view.
        int rw = w;
        int rh = h;
        if (aspect > 0 && w > 0 && h > 0) {
            // Example for 1000 x 1000 at 16:9: without cover the aspect is wider, so rh =
            // round(1000 / 1.778) = 563 and the rect is 0, 218, 1000, 781. With cover the other
            // branch sets rw = round(1000 * 1.778) = 1778, and the rect runs from -389 to 1389,
            // past both sides.
            final boolean wider = aspect > (double) w / h;
            if (wider != cover) {
                rh = (int) Math.round(w / aspect);
            } else {
                rw = (int) Math.round(h * aspect);
            }
        }
        final int l = left + (w - rw) / 2;
        final int t = top + (h - rh) / 2;
        return new Rect(l, t, l + rw, t + rh);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int w = right - left;
        final int h = bottom - top;
        final double videoAspect = (mVideoWidth > 0 && mVideoHeight > 0)
                ? (double) mVideoWidth / mVideoHeight : 0;
        final Rect picture;
        // Example in a 1600 x 900 view with ratio 4:3 and 16:9 video: the frame is 1200 x 900 at
        // left 200. Cover then makes the picture 1600 x 900 at left 0, so it fills the frame and
        // reaches past its sides.
        if (mDisplayAspectRatio == 0) {
            picture = fit(0, 0, w, h, videoAspect, false);
        } else {
            final Rect frame = fit(0, 0, w, h, mDisplayAspectRatio, false);
            picture = fit(frame.left, frame.top, frame.width(), frame.height(), videoAspect, true);
        }
        // This onLayout replaces FrameLayout's placement, so each child is measured here with
        // EXACTLY specs matching the rect it is laid out in.
        mSurfaceView.measure(MeasureSpec.makeMeasureSpec(picture.width(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(picture.height(), MeasureSpec.EXACTLY));
        mSurfaceView.layout(picture.left, picture.top, picture.right, picture.bottom);

        final Rect overlay = new Rect(0, 0, w, h);
        // intersect also trims a picture that reaches past the view back to the view's bounds.
        if (!mOverlayStretched)
            overlay.intersect(picture);
        mOverlayView.measure(MeasureSpec.makeMeasureSpec(overlay.width(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(overlay.height(), MeasureSpec.EXACTLY));
        mOverlayView.layout(overlay.left, overlay.top, overlay.right, overlay.bottom);
    }

    /**
     * Implements InternalCLVideoView over the enclosing view's fields; asInternals always returns
     * this one instance.
     */
    private final class Internals implements InternalCLVideoView {
        @Override
        public SurfaceHolder getSurfaceHolder() {
            return mSurfaceView.getHolder();
        }

        @Override
        public void setRenderMode(RenderMode mode) {
            mRenderMode = mode;
        }

        @Override
        public boolean isSurfaceCreated() {
            return mSurfaceCreated;
        }
    }
}
