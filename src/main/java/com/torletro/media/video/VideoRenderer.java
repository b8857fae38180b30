package com.torletro.media.video;

import android.media.MediaFormat;
import android.opengl.GLSurfaceView;

/**
 * Draws decoded frames with OpenGL on a GLRunner thread.
 */
abstract class VideoRenderer implements GLSurfaceView.Renderer {
    /** Shows the frame held by the holder. */
    abstract void render(BufferHolder<?> holder);

    /** The decoder's output format changed. */
    abstract void onFormatChanged(MediaFormat format);
}
