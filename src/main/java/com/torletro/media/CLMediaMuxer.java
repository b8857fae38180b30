package com.torletro.media;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Muxes elementary streams into an output file.
 * 
 * On API level 18 and later the platform MediaMuxer is used when available;
 * otherwise the bundled {@link CLMediaMuxerExtra} implementation is used.
 */
@TargetApi(value = 16)
public final class CLMediaMuxer {

    private static final String TAG = "CLMediaMuxer";

    /**
     * Common surface of the platform-backed muxer and the bundled CLMediaMuxerExtra; CLMediaMuxer
     * forwards every call to one of them.
     */
    @TargetApi(value = 18)
    interface MuxerAPI {
        void setOrientationHint(int degrees);
        void start();
        void stop();
        int addTrack(MediaFormat format);
        void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo);
        void release();
    }

    public static final class OutputFormat {
        /** MPEG_4 media file format*/
        public static final int MUXER_OUTPUT_MPEG_4 = 0;

        private OutputFormat() {
        }
    }

    /**
     * Null only after release; any other call after release throws NullPointerException.
     */
    private MuxerAPI mImpl;

    /**
     * Private, so instances are created only through create or createExtras, which always pass a
     * non-null implementation.
     */
    private CLMediaMuxer(MuxerAPI impl) {
        if (impl == null) {
            throw new IllegalStateException("muxer implementation is null.");
        }

        mImpl = impl;
    }

    /**
     * Creates a media muxer that writes to the specified path.
     * Falls back to {@link #createExtras} if the platform muxer is unavailable or fails.
     * @param path The path of the output media file.
     * @param format The format of the output media file.
     */
    public static CLMediaMuxer create(String path, int format) {
        // The platform muxer path is tried only on API 18 and later. Any Throwable from it,
        // including linkage errors, is logged and falls through to the bundled implementation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                return new CLMediaMuxer(CLMediaMuxerNative.wrap(path, format));
            } catch(Throwable e) {
                Log.e(TAG, "", e);
            }
        }

        return createExtras(path, format);
    }

    /**
     * Creates a media muxer backed by {@link CLMediaMuxerExtra} that writes to the specified path.
     * @param path The path of the output media file.
     * @param format The format of the output media file.
     * @throws IllegalStateException if failed to open the file for write
     */
    public static CLMediaMuxer createExtras(String path, int format) {
        // The IOException from opening the output file is rethrown unchecked, so callers of create
        // do not need to declare it.
        try {
            return new CLMediaMuxer(new CLMediaMuxerExtra(path, format));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets the orientation hint for output video playback.
     * @param degrees the angle to be rotated clockwise in degrees.
     */
    public final void setOrientationHint(int degrees) {
        mImpl.setOrientationHint(degrees);
    }

    /**
     * Sets and stores the geodata (latitude and longitude) of the video.
     * @param latitude latitude.
     * @param longitude longitude.
     * @throws ClassCastException if the underlying implementation does not support locations.
     */
    public final void setLocation(float latitude, float longitude) {
        ((MuxerAPI_19) mImpl).setLocation(latitude, longitude);
    }

    /**
     * Starts the muxer.
     */
    public final void start() {
        mImpl.start();
    }

    /**
     * Stops the muxer.
     */
    public final void stop() {
        mImpl.stop();
    }

    /**
     * Adds a track with the specified format.
     * @param format The media format for the track.
     * @return Returns the index of the new added track.
     */
    public final int addTrack(MediaFormat format) {
        return mImpl.addTrack(format);
    }

    /**
     * Writes an encoded sample into the muxer.
     * 
     * @param trackIndex The track index for this sample.
     * @param byteBuf The encoded sample.
     * @param bufferInfo The buffer information related to this sample.
     */
    public final void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        mImpl.writeSampleData(trackIndex, byteBuf, bufferInfo);
    }

    /**
     * Make sure you call this when you're done to free up any resources instead of relying on the garbage collector to do this for you at some point in the future.
     */
    public final void release() {
        // Calling release more than once does nothing after the first call, because the field is
        // cleared.
        if (mImpl != null) {
            mImpl.release();
            mImpl = null;
        }
    }

    @Override
    public final String toString() {
        return "CLMediaMuxer [" + mImpl + "]";
    }

    /**
     * Optional capability that only some implementations add; setLocation casts to it and does not
     * check first.
     */
    @TargetApi(value = 19)
    interface MuxerAPI_19 {
        void setLocation(float latitude, float longitude);
    }
}
