/*
 * Maps Bitmap configs to the scaler's output format codes, and converts one YUV sample to a packed
 * opaque ARGB int.
 */
package com.torletro.media.video;

import android.graphics.Bitmap;

/**
 * Output pixel formats of the software scaler.
 */
final class ColorConverter {
    static final int COLOR_FORMAT_ARGB_8888 = 1;
    static final int COLOR_FORMAT_RGB_565 = 2;

    private ColorConverter() {}

    static int getBitmapColorFormat(Bitmap.Config config) {
        // Every config other than RGB_565 maps to ARGB_8888.
        return config == Bitmap.Config.RGB_565 ? COLOR_FORMAT_RGB_565 : COLOR_FORMAT_ARGB_8888;
    }

    /** YUV (BT.601, limited range) to an opaque ARGB colour. */
    static int yuvToArgb(int y, int u, int v) {
        // Fixed point: each constant is a BT.601 factor times 1024, and >> 10 scales the sum back.
        // Example: y 235 with u and v at 128 gives 219 * 1192 = 261048, and >> 10 gives 254 per
        // channel.
        final int c = Math.max(0, y - 16) * 1192;
        final int d = u - 128;
        final int e = v - 128;
        int r = (c + 1634 * e) >> 10;
        int g = (c - 833 * e - 400 * d) >> 10;
        int b = (c + 2066 * d) >> 10;
        r = r < 0 ? 0 : (r > 255 ? 255 : r);
        g = g < 0 ? 0 : (g > 255 ? 255 : g);
        b = b < 0 ? 0 : (b > 255 ? 255 : b);
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }
}
