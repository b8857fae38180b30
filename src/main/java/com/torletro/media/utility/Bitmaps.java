package com.torletro.media.utility;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

/**
 * Provides helper methods for bitmap transformation.
 */
public final class Bitmaps {
    /**
     * Create a {@link Transformer} with the given transformation matrix to transform
     * the entire bitmap.
     * @param width the width of the bitmap to be transformed
     * @param height the height of the bitmap to be transformed
     * @param matrix the transformation matrix
     * @return a {@link Transformer} with the given transformation matrix
     * @throws IllegalArgumentException if {@code width} or {@code height} isn't positive
     */
    public static Transformer getTransformer(int width, int height, Matrix matrix) {
        return getTransformer(0, 0, width, height, matrix);
    }

    /**
     * Create a {@link Transformer} with the given transformation matrix to transform
     * the bitmap specified by the rectangle started at (x, y) with given width and height.
     * @param x the x-coordinate of the upper-left corner of the bitmap to be transformed
     * @param y the y-coordinate of the upper-left corner of the bitmap to be transformed
     * @param width the width of the bitmap to be transformed
     * @param height the height of the bitmap to be transformed
     * @param matrix the transformation matrix
     * @return a {@link Transformer} with the given transformation matrix
     * @throws IllegalArgumentException if {@code x} or {@code y} is negative,
     *                                  or {@code width} or {@code height} isn't positive
     */
    public static Transformer getTransformer(int x, int y, int width, int height, Matrix matrix) {
        return new TransformerImpl(x, y, width, height, matrix);
    }

    /**
     * Returned by {@link #getTransformer(int, int, int, int, Matrix)},
     * enabling transformation on a set of given bitmaps.
     */
    public interface Transformer {
        /**
         * Returns a bitmap after this transformer applied on the given bitmap.
         * @param src the bitmap to be transformed
         * @param config the desired config for the resulting bitmap, or {@code null} to use
         *               the config of {@code src}
         * @param optionalPaint the paint used to draw the bitmap, or {@code null}
         * @return the bitmap after the transformation
         * @throws IllegalArgumentException if dimension of {@code src} is smaller than what
         *                                  the source rectangle is expected to cover
         */
        Bitmap transform(Bitmap src, Bitmap.Config config, Paint optionalPaint);
    }

    /**
     * Creates the transformer returned by {@link #getTransformer}.
     */
    static class TransformerImpl implements Transformer {
        /**
         * Validates before building the rectangles, so a negative origin or a zero or negative
         * size fails here rather than at transform time.
         */
        TransformerImpl(int x, int y, int width, int height, Matrix matrix) {
            checkXYSign(x, y);
            checkWidthHeight(width, height);
            // The source rectangle is absolute; e.g. x=10, y=20, width=100, height=50 covers
            // (10,20)-(110,70).
            mSrcR = new Rect(x, y, x + width, y + height);
            mDstR = new RectF(0, 0, width, height);
            if (matrix != null && !matrix.isIdentity()) {
                // shift the transformed bounds so their top-left lands on (0, 0), or
                // part of the source bitmap will be clipped.
                RectF check = new RectF();
                // Maps the destination bounds through the matrix; e.g. a 90 degree rotation of
                // 100x50 gives left=-50, top=0, right=0, bottom=100.
                matrix.mapRect(check, mDstR);
                // Copies the caller's matrix so the translation added next never changes the
                // caller's object.
                mMatrix = new Matrix(matrix);
                mMatrix.postTranslate(-check.left, -check.top);
                // The output size is the rounded size of the transformed bounds, so the rotated
                // 100x50 example yields a 50x100 bitmap.
                mWidth = Math.round(check.width());
                mHeight = Math.round(check.height());
            } else {
                // A null matrix leaves the canvas untransformed, so identity and null both draw
                // the source rectangle straight into a bitmap of the same size.
                mMatrix = null;
                mWidth = width;
                mHeight = height;
            }
        }

        @Override
        public Bitmap transform(Bitmap src, Bitmap.Config config, Paint paint) {
            // Only the right and bottom edges need checking against the source, because the
            // constructor already rejected a negative x or y.
            if (mSrcR.right > src.getWidth()) {
                throw new IllegalArgumentException("The width of source bitmap is too small.");
            }
            if (mSrcR.bottom > src.getHeight()) {
                throw new IllegalArgumentException("The height of source bitmap is too small.");
            }
            Bitmap dst = Bitmap.createBitmap(mWidth, mHeight,
                    config == null? src.getConfig() : config);
            // Copies the alpha flag, so an opaque source stays opaque even when a different config
            // is requested.
            setHasAlpha(dst, src.hasAlpha());
            dst.setDensity(src.getDensity());
            Canvas can = new Canvas(dst);
            // Must be set before drawing; the matrix already holds the shift that moves the
            // transformed bounds to (0, 0).
            can.setMatrix(mMatrix);
            can.drawBitmap(src, mSrcR, mDstR, paint);
            return dst;
        }

        final Rect mSrcR;
        final RectF mDstR;
        final Matrix mMatrix;
        final int mWidth, mHeight;
    }

    /**
     * Equals to {@code Bitmap.createBitmap(src, x, y, width, height, matrix, filter)}
     * if {@code config} is {@code null} or already equals to {@code source.getConfig()},
     * else it creates a new bitmap with {@code config} and render the {@code source} rectangle
     * specified by {@code source}, {@code x}, {@code y}, {@code width}, and {@code height}
     * into the new bitmap with {@code config}, and optionally using the transformation
     * matrix {@code matrix} if be passed.
     */
    public static Bitmap createBitmap(
            Bitmap src, int x, int y, int width, int height, final Matrix matrix,
            final Bitmap.Config config, final Paint paint) {
        // Comparing against the source config routes a null config, or one equal to the source's,
        // to the platform method, which keeps the source config.
        if (config != null && config != src.getConfig()) {
            return getTransformer(x, y, width, height, matrix).transform(src, config, paint);
        } else {
            return Bitmap.createBitmap(src, x, y, width, height, matrix,
                    paint != null? paint.isFilterBitmap() : false);
        }
    }

    /**
     * Returns a new paint prepared by {@link #makeIdealPaint(Matrix, Paint)} for the
     * specified {@code matrix}.
     * @param matrix The matrix to be used
     * @return A paint with antialias and bilinear filter turned off if {@code matrix} is
     *         {@code null} or identity, with both enabled if it doesn't keep rectangles
     *         as rectangles, and with only bilinear filter enabled if it just scales.
     */
    public static Paint getIdealPaint(final Matrix matrix) {
        final Paint paint = new Paint();
        makeIdealPaint(matrix, paint);
        return paint;
    }

    /**
     * For some kind of transformations (which can be retrieved from
     * {@link Matrix#rectStaysRect()}), the rendered bitmap would have aligned edges, but that's
     * not true for other kind of transformation.
     * This method turns on antialias and bilinear filter of the paint if the specified
     * {@code matrix} be considered as doing transformation on bitmap which cannot guarantee
     * the edges of the drawn bitmap are aligned, turns on only bilinear filter if the
     * matrix scales, else keeps the original antialias and bilinear state.
     *
     * @param matrix The matrix to be used
     * @param inOutPaint The paint to be modified
     */
    public static void makeIdealPaint(Matrix matrix, final Paint inOutPaint) {
        // Only ever turns flags on, never off, so settings the paint already had are kept.
        if (matrix != null && !matrix.isIdentity()) {
            if (matrix.rectStaysRect()) {
                // The rendered bitmap has aligned edges, only filtering is needed when scaled.
                if (isScaled(matrix)) {
                    inOutPaint.setFilterBitmap(true);
                }
            } else {
                inOutPaint.setAntiAlias(true);
                inOutPaint.setFilterBitmap(true);
            }
        }
    }

    /**
     * Maps the unit vectors (1,0) and (0,1) and treats a length change beyond 0.001 as scaling; a
     * pure rotation or translation keeps both lengths at 1.
     */
    private static boolean isScaled(Matrix m) {
        // mapVectors ignores translation, so a translate-only matrix is never reported as scaled.
        float[] values = new float[4];
        m.mapVectors(values, new float[]{
            1, 0, 0, 1,
        });
        return Math.abs(PointF.length(values[0], values[1]) - 1) > 0.001f ||
               Math.abs(PointF.length(values[2], values[3]) - 1) > 0.001f;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private static void setHasAlpha(Bitmap bitmap, boolean hasAlpha) {
        // setHasAlpha is called only on API 12 and later, so on older versions the new bitmap
        // keeps whatever alpha flag createBitmap gave it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            bitmap.setHasAlpha(hasAlpha);
        }
    }

    private static void checkXYSign(int x, int y) {
        if (x < 0) {
            throw new IllegalArgumentException("x must be >= 0");
        }
        if (y < 0) {
            throw new IllegalArgumentException("y must be >= 0");
        }
    }

    private static void checkWidthHeight(int width, int height) {
        if (width <= 0) {
            throw new IllegalArgumentException("width must be > 0");
        }
        if (height <= 0) {
            throw new IllegalArgumentException("height must be > 0");
        }
    }

    private Bitmaps() {}
}
