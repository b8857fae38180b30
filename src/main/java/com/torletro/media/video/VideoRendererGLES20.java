/*
 * Gives the decoder a Surface backed by a SurfaceTexture on an external OES texture, and draws
 * each frame it receives as a full-screen quad into the GLRunner's surface. onSurfaceCreated
 * builds the GL objects and tells the Holder's callbacks the decoder surface exists.
 * onFrameAvailable marks a new frame and asks for a render, and onDrawFrame latches that frame and
 * draws it. A snapshot is taken by calling render(), then waitFrameDrawn(), then captureFrame(),
 * with mFrameLock carrying the frame flags between the frame producer and the GL thread. release()
 * tears everything down on the runner's thread.
 */
package com.torletro.media.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.torletro.media.opengl.GLRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders frames the decoder sends to a SurfaceTexture (external OES texture) into the GL
 * surface of a GLRunner, and reads the result back as a bitmap.
 */
final class VideoRendererGLES20 extends VideoRenderer implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * Texture coordinates go through the SurfaceTexture's transform matrix, which covers whatever
     * flip or crop the producer applied.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  gl_Position = aPosition;\n" +
            "  vTexCoord = (uTexMatrix * vec4(aTexCoord, 0.0, 1.0)).xy;\n" +
            "}\n";
    /**
     * External OES textures need this extension and samplerExternalOES; a plain sampler2D can't
     * read them.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";

    private final GLRunner mRunner;
    /**
     * Exposes the decoder Surface through the SurfaceHolder interface, so callers that take a
     * holder can use it.
     */
    private final Holder mHolder = new Holder();
    /**
     * Updated only when a new frame is latched; draws without a new frame reuse the last matrix.
     */
    private final float[] mTexMatrix = new float[16];
    /**
     * Guards mFrameAvailable and mFrameDrawn, which are set on other threads than the GL thread;
     * its notifyAll wakes waitFrameDrawn.
     */
    private final Object mFrameLock = new Object();
    private boolean mFrameAvailable;
    private boolean mFrameDrawn;
    /**
     * Read on each draw, so a change takes effect on the next rendered frame.
     */
    private boolean mUpsideDown;
    private int mProgram;
    private int mTexture;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private int mWidth;
    private int mHeight;

    private VideoRendererGLES20(GLRunner runner) {
        mRunner = runner;
    }

    static VideoRendererGLES20 getInstance(GLRunner runner, CLVideoView.RenderMode mode) {
        // Any other mode is rejected at creation, so every instance renders external OES textures.
        if (mode != CLVideoView.RenderMode.EGL_IMAGE_EXTERNAL)
            throw new IllegalArgumentException("Only EGL_IMAGE_EXTERNAL is rendered by GLES20: " + mode);
        return new VideoRendererGLES20(runner);
    }

    /** Draws the picture flipped vertically, so pixels read back come top row first. */
    void setUpsideDown(boolean upsideDown) {
        mUpsideDown = upsideDown;
    }

    /** The holder of the surface the decoder renders to. */
    SurfaceHolder getSurfaceHolder() {
        return mHolder;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mProgram = createProgram();
        final int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTexture = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTexture);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // The SurfaceTexture must be created on the GL thread with the texture just generated,
        // since its frames are latched into that texture.
        mSurfaceTexture = new SurfaceTexture(mTexture);
        mSurfaceTexture.setOnFrameAvailableListener(this);
        mSurface = new Surface(mSurfaceTexture);
        // Callbacks hear of the surface only once the Surface exists, so getSurface() is non-null
        // when surfaceCreated runs.
        mHolder.notifyCreated();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mWidth = width;
        mHeight = height;
        // The viewport covers the whole GL surface, and the same size is used by captureFrame and
        // getSurfaceFrame.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        synchronized (mFrameLock) {
            // updateTexImage must run on the thread owning the GL context, so onFrameAvailable
            // only sets this flag and the frame is latched here.
            if (mFrameAvailable) {
                mSurfaceTexture.updateTexImage();
                mSurfaceTexture.getTransformMatrix(mTexMatrix);
                mFrameAvailable = false;
            }
        }
        // The sign of the quad's y flips the picture. With top = 1, texture row v = 0 is at the
        // bottom of the screen; with top = -1, it is at the top.
        final float top = mUpsideDown ? -1f : 1f;
        // 16 floats of 4 bytes: four vertices, each with x, y, u and v.
        final FloatBuffer vertices = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertices.put(new float[] {
                -1f, -top, 0f, 0f,
                1f, -top, 1f, 0f,
                -1f, top, 0f, 1f,
                1f, top, 1f, 1f}).position(0);
        GLES20.glUseProgram(mProgram);
        final int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
        final int texCoord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uTexMatrix"), 1, false, mTexMatrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTexture);
        vertices.position(0);
        // A 16-byte stride steps over one whole vertex; starting at float 0 reads x, y.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(position);
        // Starting at float 2 with the same stride reads u, v.
        vertices.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // glFinish makes sure drawing has completed before mFrameDrawn is set, so a capture after
        // waitFrameDrawn reads the finished picture.
        GLES20.glFinish();
        synchronized (mFrameLock) {
            mFrameDrawn = true;
            // Wakes every thread blocked in waitFrameDrawn.
            mFrameLock.notifyAll();
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (mFrameLock) {
            // The flag is set under the lock so onDrawFrame sees it together with its own reset.
            mFrameAvailable = true;
        }
        // Every new frame triggers a draw on the GL thread.
        mRunner.requestRender();
    }

    @Override
    void render(BufferHolder<?> holder) {
        synchronized (mFrameLock) {
            // The flag is cleared before the frame is handed on, so a later waitFrameDrawn waits
            // for the draw of this frame rather than returning on an older one.
            mFrameDrawn = false;
        }
        holder.render();
    }

    @Override
    void onFormatChanged(MediaFormat format) {
        // Before onSurfaceCreated or after release() there is no SurfaceTexture, and the call does
        // nothing.
        if (mSurfaceTexture != null)
            mSurfaceTexture.setDefaultBufferSize(format.getInteger(MediaFormat.KEY_WIDTH),
                    format.getInteger(MediaFormat.KEY_HEIGHT));
    }

    /** Waits until the frame given to render() has been drawn; false on timeout. */
    boolean waitFrameDrawn(long timeoutMs) {
        // A fixed deadline is kept so that spurious or unrelated wakeups don't extend the total
        // wait beyond timeoutMs.
        final long end = System.currentTimeMillis() + timeoutMs;
        synchronized (mFrameLock) {
            while (!mFrameDrawn) {
                final long left = end - System.currentTimeMillis();
                // The deadline is checked again after every wakeup.
                if (left <= 0)
                    return false;
                try {
                    mFrameLock.wait(left);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored, and the wait is reported as not drawn.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    /** Reads the drawn picture back as a bitmap of the given config. */
    Bitmap captureFrame(final Bitmap.Config config) {
        final Bitmap[] result = new Bitmap[1];
        mRunner.executeNow(new Runnable() {
            @Override
            public void run() {
                // Four RGBA bytes per pixel: a 1280x720 surface needs 3,686,400 bytes.
                final ByteBuffer pixels = ByteBuffer.allocateDirect(mWidth * mHeight * 4).order(ByteOrder.nativeOrder());
                // glReadPixels returns rows bottom first, which is why setUpsideDown(true) is
                // needed to get the top row first in the bitmap.
                GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
                final Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
                pixels.rewind();
                // RGBA byte order matches what ARGB_8888 copyPixelsFromBuffer expects, so the
                // bytes go in unchanged.
                bitmap.copyPixelsFromBuffer(pixels);
                // For any other config, an ARGB_8888 copy is converted and the intermediate bitmap
                // is recycled.
                if (config != Bitmap.Config.ARGB_8888) {
                    result[0] = bitmap.copy(config, false);
                    bitmap.recycle();
                } else {
                    result[0] = bitmap;
                }
            }
        });
        return result[0];
    }

    void release() {
        mRunner.executeNow(new Runnable() {
            @Override
            public void run() {
                // Callbacks hear of the destruction while the surface still exists, before it is
                // released below.
                mHolder.notifyDestroyed();
                if (mSurface != null) {
                    mSurface.release();
                    mSurface = null;
                }
                if (mSurfaceTexture != null) {
                    mSurfaceTexture.release();
                    mSurfaceTexture = null;
                }
                // Zeroed handles let a second release() skip objects already deleted.
                if (mTexture != 0) {
                    GLES20.glDeleteTextures(1, new int[] {mTexture}, 0);
                    mTexture = 0;
                }
                if (mProgram != 0) {
                    GLES20.glDeleteProgram(mProgram);
                    mProgram = 0;
                }
            }
        });
    }

    private static int loadShader(int type, String source) {
        final int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        final int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A failed shader is deleted before throwing, and its info log is put in the message.
        if (status[0] == 0) {
            final String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("Shader compile failed: " + log);
        }
        return shader;
    }

    private static int createProgram() {
        final int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        final int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            final String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("Program link failed: " + log);
        }
        return program;
    }

    /** The SurfaceHolder face of the SurfaceTexture's surface. */
    private final class Holder implements SurfaceHolder {
        /**
         * Guarded by the Holder's own lock through its synchronized methods.
         */
        private final List<Callback> mCallbacks = new ArrayList<Callback>();

        void notifyCreated() {
            for (Callback callback : snapshot())
                callback.surfaceCreated(this);
        }

        void notifyDestroyed() {
            for (Callback callback : snapshot())
                callback.surfaceDestroyed(this);
        }

        /**
         * Notifications iterate over a copy made under the lock, so callbacks may add or remove
         * callbacks while being notified, and no callback runs with the lock held.
         */
        private synchronized List<Callback> snapshot() {
            return new ArrayList<Callback>(mCallbacks);
        }

        @Override
        public synchronized void addCallback(Callback callback) {
            // Adding the same callback twice has no effect, so it is notified only once.
            if (!mCallbacks.contains(callback))
                mCallbacks.add(callback);
        }

        @Override
        public synchronized void removeCallback(Callback callback) {
            mCallbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
            // Only the buffer size of the SurfaceTexture changes; there is no view to lay out.
            if (mSurfaceTexture != null)
                mSurfaceTexture.setDefaultBufferSize(width, height);
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Canvas lockCanvas() {
            return mSurface != null ? mSurface.lockCanvas(null) : null;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return mSurface != null ? mSurface.lockCanvas(dirty) : null;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            if (mSurface != null)
                mSurface.unlockCanvasAndPost(canvas);
        }

        @Override
        public Rect getSurfaceFrame() {
            // This is the GL surface size from onSurfaceChanged, not the decoder's frame size.
            return new Rect(0, 0, mWidth, mHeight);
        }

        @Override
        public Surface getSurface() {
            return mSurface;
        }
    }
}
