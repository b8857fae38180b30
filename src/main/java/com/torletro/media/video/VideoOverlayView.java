/*
 * Draws the current subtitle text centered at the bottom of the view, one line per
 * newline-separated piece, with the outline and shadow a VideoOverlayStyle asks for. Text arrives
 * through showTimedText from a CLTimedTextRenderer, possibly off the main thread, which is why
 * mText is volatile and redraws are requested with postInvalidate. For a player without a
 * presenter, bind() returns an OverlayPlayer that reads the wrapper's position on the main looper
 * every 100 ms and feeds it to its own renderer, which targets this view. After each draw, the
 * optional listener is told.
 */
package com.torletro.media.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.torletro.media.CLMediaPlayerWrapper;
import com.torletro.media.CLTimedText;
import com.torletro.media.CLTimedTextRenderer;
import com.torletro.media.InternalVideoOverlayPlayer;

/**
 * Draws subtitle text over the video picture of a CLVideoView.
 */
public class VideoOverlayView extends View implements CLTimedTextRenderer.Target {
    /** Told after the overlay has drawn. */
    public interface OnDrawnListener {
        void OnDrawn(VideoOverlayView view);
    }

    /**
     * Period of OverlayPlayer's position polling; subtitle changes show up to this late.
     */
    private static final long POSITION_POLL_MS = 100;

    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The default style has zero text size, so the size follows the view height until a style with
     * an explicit size is set.
     */
    private VideoOverlayStyle mStyle = new VideoOverlayStyle.Builder().build();
    private volatile String mText = "";
    private OnDrawnListener mOnDrawnListener;
    /**
     * Read by OverlayPlayer.run; while true, polling goes on but the renderer is not updated, so
     * the shown text stays.
     */
    private boolean mPaused;

    public VideoOverlayView(Context context) {
        super(context);
        // Center alignment makes the x passed to drawText the horizontal middle of each line, so
        // onDraw only has to pass half the width.
        mFillPaint.setTextAlign(Paint.Align.CENTER);
        mStrokePaint.setTextAlign(Paint.Align.CENTER);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        // Round joins keep the outline from spiking at sharp glyph corners when the stroke is
        // wide.
        mStrokePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /** Subtitles are drawn on this view, not into the video surface. */
    public boolean isLegacyRendering() {
        return false;
    }

    public void setOnDrawnListener(OnDrawnListener listener) {
        mOnDrawnListener = listener;
    }

    VideoOverlayStyle getStyle() {
        return mStyle;
    }

    void setStyle(VideoOverlayStyle style) {
        mStyle = style;
        invalidate();
    }

    void setPaused(boolean paused) {
        mPaused = paused;
    }

    @Override
    public void showTimedText(CLTimedText text) {
        final String value = text == null || text.getText() == null ? "" : text.getText();
        // Skips the redraw when the text is unchanged. A null CLTimedText and one with null text
        // both become "", which clears the overlay on the next draw.
        if (value.equals(mText))
            return;
        mText = value;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final String text = mText;
        if (!TextUtils.isEmpty(text)) {
            final VideoOverlayStyle s = mStyle;
            // An explicit textSize wins. Otherwise the size is taken from the height: for example,
            // 320 px gives 20.
            final float size = s.textSize > 0 ? s.textSize : Math.max(12f, getHeight() / 16f);
            mFillPaint.setTextSize(size);
            mFillPaint.setColor(s.textColor);
            if (s.shadowRadius > 0)
                mFillPaint.setShadowLayer(s.shadowRadius, s.shadowDx, s.shadowDy, s.shadowColor);
            else
                mFillPaint.clearShadowLayer();
            mStrokePaint.setTextSize(size);
            mStrokePaint.setColor(s.strokeColor);
            mStrokePaint.setStrokeWidth(s.strokeWidth);

            // A trailing newline adds no empty line, because String.split drops trailing empty
            // strings.
            final String[] lines = text.split("\n");
            final float lineHeight = mFillPaint.getFontSpacing();
            final float x = getWidth() / 2f;
            // The baseline of the first line is set so that the last line's descent ends
            // paddingBottom above the bottom. For example, with height 480, padding 20, descent 8,
            // line height 36 and two lines, the first baseline is 416, the second is 452, and 452
            // + 8 = 460 = 480 − 20.
            float y = getHeight() - s.paddingBottom - mFillPaint.descent() - lineHeight * (lines.length - 1);
            for (String line : lines) {
                // The stroke goes first so the fill is painted over its inner half, leaving only
                // the outside edge visible as an outline.
                if (s.strokeWidth > 0)
                    canvas.drawText(line, x, y, mStrokePaint);
                canvas.drawText(line, x, y, mFillPaint);
                y += lineHeight;
            }
        }
        // Called after every draw, including ones with no text.
        if (mOnDrawnListener != null)
            mOnDrawnListener.OnDrawn(this);
    }

    /**
     * Shows the subtitles of a player whose engine has no presenter: the returned player follows
     * the wrapper's position while started.
     */
    public InternalVideoOverlayPlayer bind(final CLMediaPlayerWrapper wrapper) {
        return new OverlayPlayer(wrapper);
    }

    private final class OverlayPlayer implements InternalVideoOverlayPlayer, Runnable {
        private final CLMediaPlayerWrapper mWrapper;
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        /**
         * The renderer targets the enclosing view, so its updates call showTimedText on this
         * overlay.
         */
        private final CLTimedTextRenderer mRenderer = new CLTimedTextRenderer(VideoOverlayView.this);
        private boolean mStarted;

        OverlayPlayer(CLMediaPlayerWrapper wrapper) {
            mWrapper = wrapper;
        }

        @Override
        public CLTimedTextRenderer getTimedTextRenderer() {
            return mRenderer;
        }

        @Override
        public void start() {
            // Resets the renderer so text is chosen afresh, then removes any pending run before
            // posting one, so repeated start() calls never leave two polling loops.
            mStarted = true;
            mRenderer.reset();
            mHandler.removeCallbacks(this);
            mHandler.post(this);
        }

        @Override
        public void stop() {
            mStarted = false;
            mHandler.removeCallbacks(this);
        }

        @Override
        public void release() {
            stop();
            mRenderer.setTimedTextSource(null);
        }

        @Override
        public void run() {
            if (!mStarted)
                return;
            // The position goes to CLTimedTextRenderer.update exactly as getCurrentPosition
            // returns it.
            if (!mPaused)
                mRenderer.update(mWrapper.getCurrentPosition());
            // Re-posts itself, so polling continues until stop() clears mStarted or removes the
            // callback.
            mHandler.postDelayed(this, POSITION_POLL_MS);
        }
    }
}
