package com.torletro.media.video;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Turns decoded frames into scaled pixels.
 */
public interface Scaler {
    /** Scales the decoded frame input into output pixels. */
    void scale(ByteBuffer input, ByteBuffer output);

    /** Scales the bitmap input into output pixels. */
    void scale(Bitmap input, ByteBuffer output);

    /** The scaled frame as a bitmap. */
    Bitmap toBitmap(ByteBuffer input);

    void release();
}
