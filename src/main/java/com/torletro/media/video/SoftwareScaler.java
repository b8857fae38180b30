/*
 * Converts YUV 4:2:0 frames, planar or semi-planar, to RGB at a new size by nearest-sample lookup.
 * getInstance accepts only those two color formats. The constructor fixes the source and target
 * sizes and allocates an ARGB array for the target, which every frame reuses. toBitmap runs
 * convert to fill that array and builds a bitmap from it, copying to RGB_565 when that config was
 * chosen. scale(ByteBuffer) copies that bitmap into the output buffer. Because calls share
 * mPixels, one instance must not convert two frames at once.
 */
package com.torletro.media.video;

import android.graphics.Bitmap;
import android.media.MediaCodecInfo;

import java.nio.ByteBuffer;

/**
 * Converts YUV 4:2:0 frames (planar or semi-planar) to RGB and scales them (nearest sample).
 */
final class SoftwareScaler implements Scaler {
    private final int mSrcWidth;
    private final int mSrcHeight;
    private final boolean mSemiPlanar;
    private final int mDstWidth;
    private final int mDstHeight;
    private final Bitmap.Config mConfig;
    private int[] mPixels;

    private SoftwareScaler(int srcWidth, int srcHeight, int colorFormat, int dstWidth, int dstHeight, int bitmapFormat) {
        mSrcWidth = srcWidth;
        mSrcHeight = srcHeight;
        mSemiPlanar = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        mDstWidth = dstWidth;
        mDstHeight = dstHeight;
        mConfig = bitmapFormat == ColorConverter.COLOR_FORMAT_RGB_565 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
        mPixels = new int[dstWidth * dstHeight];
    }

    static SoftwareScaler getInstance(int srcWidth, int srcHeight, int colorFormat, int dstWidth, int dstHeight, int bitmapFormat) {
        if (colorFormat != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                && colorFormat != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
            throw new IllegalArgumentException("Unsupported color format 0x" + Integer.toHexString(colorFormat));
        return new SoftwareScaler(srcWidth, srcHeight, colorFormat, dstWidth, dstHeight, bitmapFormat);
    }

    private void convert(ByteBuffer input) {
        // Absolute reads from the current position leave the buffer's position unchanged. The
        // offsets assume rows of exactly mSrcWidth bytes, with the chroma planes directly after
        // the Y plane.
        final int base = input.position();
        final int ySize = mSrcWidth * mSrcHeight;
        final int cw = mSrcWidth / 2;
        final int cSize = cw * (mSrcHeight / 2);
        for (int dy = 0; dy < mDstHeight; dy++) {
            // Nearest sample: for example, source height 1080 scaled to 360 maps target row 1 to
            // source row 3.
            final int sy = dy * mSrcHeight / mDstHeight;
            for (int dx = 0; dx < mDstWidth; dx++) {
                final int sx = dx * mSrcWidth / mDstWidth;
                final int y = input.get(base + sy * mSrcWidth + sx) & 0xff;
                // Chroma has half resolution in both directions. Semi-planar data interleaves U
                // and V after the Y plane; planar data has a U plane and then a V plane, each
                // cSize bytes.
                final int c = (sy / 2) * cw + sx / 2;
                final int u;
                final int v;
                if (mSemiPlanar) {
                    u = input.get(base + ySize + 2 * c) & 0xff;
                    v = input.get(base + ySize + 2 * c + 1) & 0xff;
                } else {
                    u = input.get(base + ySize + c) & 0xff;
                    v = input.get(base + ySize + cSize + c) & 0xff;
                }
                mPixels[dy * mDstWidth + dx] = ColorConverter.yuvToArgb(y, u, v);
            }
        }
    }

    @Override
    public void scale(ByteBuffer input, ByteBuffer output) {
        final Bitmap bitmap = toBitmap(input);
        bitmap.copyPixelsToBuffer(output);
        // copyPixelsToBuffer writes starting at output's position and advances it; the bitmap is
        // needed only for that copy.
        bitmap.recycle();
    }

    @Override
    public void scale(Bitmap input, ByteBuffer output) {
        final Bitmap scaled = Bitmap.createScaledBitmap(input, mDstWidth, mDstHeight, true);
        scaled.copyPixelsToBuffer(output);
        // createScaledBitmap can return the input itself when the size already matches, and the
        // caller's bitmap must not be recycled.
        if (scaled != input)
            scaled.recycle();
    }

    @Override
    public Bitmap toBitmap(ByteBuffer input) {
        convert(input);
        final Bitmap argb = Bitmap.createBitmap(mPixels, mDstWidth, mDstHeight, Bitmap.Config.ARGB_8888);
        // The caller owns the returned bitmap; for RGB_565 the ARGB intermediate is copied and
        // then recycled.
        if (mConfig == Bitmap.Config.ARGB_8888)
            return argb;
        final Bitmap result = argb.copy(mConfig, false);
        argb.recycle();
        return result;
    }

    @Override
    public void release() {
        mPixels = null;
    }
}
