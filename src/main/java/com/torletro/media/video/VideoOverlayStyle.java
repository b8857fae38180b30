/*
 * Holds the nine settings a VideoOverlayView draws subtitles with, as package-visible final
 * fields, so a built style never changes and the view reads it directly on every draw. The Builder
 * starts either from defaults or from a view's current style. The defaults are white text, black
 * shadow and outline colors, and every size at zero. Setters change only what they name, and
 * build() copies the builder's fields into a new style.
 */
package com.torletro.media.video;

import android.graphics.Color;

/**
 * How a VideoOverlayView draws subtitle text.
 */
public final class VideoOverlayStyle {
    /**
     * A value of 0 or less lets the view choose the size from its own height as max(12, height /
     * 16). A 480 px tall view gets 30 px text; a 160 px view gets 12 px, the floor.
     */
    final float textSize;
    final int textColor;
    final float paddingBottom;
    /**
     * A shadow is only drawn when this is above 0. Otherwise the view clears the fill paint's
     * shadow layer, and the offsets and color are ignored.
     */
    final float shadowRadius;
    final float shadowDx;
    final float shadowDy;
    final int shadowColor;
    /**
     * The outline pass is only drawn when this is above 0, and it is drawn before the fill.
     */
    final float strokeWidth;
    final int strokeColor;

    private VideoOverlayStyle(Builder b) {
        textSize = b.mTextSize;
        textColor = b.mTextColor;
        paddingBottom = b.mPaddingBottom;
        shadowRadius = b.mShadowRadius;
        shadowDx = b.mShadowDx;
        shadowDy = b.mShadowDy;
        shadowColor = b.mShadowColor;
        strokeWidth = b.mStrokeWidth;
        strokeColor = b.mStrokeColor;
    }

    public static final class Builder {
        private float mTextSize = 0f;
        private int mTextColor = Color.WHITE;
        private float mPaddingBottom;
        private float mShadowRadius;
        private float mShadowDx;
        private float mShadowDy;
        private int mShadowColor = Color.BLACK;
        private float mStrokeWidth;
        private int mStrokeColor = Color.BLACK;

        /** Starts from the style the view uses now. */
        public Builder inheritViewStyles(VideoOverlayView view) {
            // Copies all nine values, so setters called after this change only what they name and
            // everything else keeps the view's current look.
            final VideoOverlayStyle s = view.getStyle();
            mTextSize = s.textSize;
            mTextColor = s.textColor;
            mPaddingBottom = s.paddingBottom;
            mShadowRadius = s.shadowRadius;
            mShadowDx = s.shadowDx;
            mShadowDy = s.shadowDy;
            mShadowColor = s.shadowColor;
            mStrokeWidth = s.strokeWidth;
            mStrokeColor = s.strokeColor;
            return this;
        }

        /** Space in pixels between the text's last line and the bottom of the overlay. */
        public Builder setPaddingBottom(float px) {
            mPaddingBottom = px;
            return this;
        }

        /**
         * Sets the four shadow values together; a radius of 0 turns the shadow off whatever the
         * other three are.
         */
        public Builder setShadowLayer(float radius, float dx, float dy, int color) {
            mShadowRadius = radius;
            mShadowDx = dx;
            mShadowDy = dy;
            mShadowColor = color;
            return this;
        }

        /** Width in pixels of the outline drawn around the glyphs; 0 draws none. */
        public Builder setStrokeWidth(float px) {
            mStrokeWidth = px;
            return this;
        }

        public VideoOverlayStyle build() {
            return new VideoOverlayStyle(this);
        }
    }
}
