/*
 * Wraps one platform MediaCodec decoder, adding a licence check at creation and an optional cap on
 * how many input buffers may be queued before any output appears. createDecoderByType checks the
 * licence, then uses a software decoder found by NativeCodecs when asked and one exists, else the
 * platform default. Callers run configure, start, then the dequeue and queue loop, with flush or
 * stop and finally release. start, flush and every output buffer reset the pending-input count.
 */
package com.torletro.media;

import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * A decoder with the MediaCodec API over the platform MediaCodec. Licensed formats are refused
 * with {@link InsufficientLicenseException} when their licence is not held.
 */
public class CLMediaCodec {
    private static final String TAG = "CLMediaCodec";

    private final MediaCodec mCodec;
    private final String mName;
    private final String mMime;
    /** Most input buffers that may wait in the decoder; 0 means no limit. */
    private int mInputQueueSize;
    /** Input buffers queued since the decoder last gave an output buffer. */
    private int mPendingInputs;

    private CLMediaCodec(MediaCodec codec, String mime) {
        mCodec = codec;
        // The name is read once here, so getName() needs no call into the codec later.
        mName = codec.getName();
        mMime = mime;
    }

    public static CLMediaCodec createDecoderByType(String mime) {
        return createDecoderByType(mime, false);
    }

    /**
     * Creates a decoder for the MIME type; preferSoftware picks a software decoder when the
     * device has one. Throws IllegalStateException when no decoder can be created.
     */
    public static CLMediaCodec createDecoderByType(String mime, boolean preferSoftware) {
        final InsufficientLicenseException.Component component =
                InsufficientLicenseException.Component.of(mime);
        // The licence is checked before any codec is created, so a refused type never allocates a
        // decoder.
        if (!component.isLicensed())
            throw new InsufficientLicenseException(component);

        MediaCodec codec = null;
        try {
            // A null name, from preferSoftware being false or no software decoder being listed,
            // falls back to the platform's choice.
            final String softwareName = preferSoftware ? NativeCodecs.findSoftwareDecoder(mime) : null;
            codec = softwareName != null ? MediaCodec.createByCodecName(softwareName)
                    : MediaCodec.createDecoderByType(mime);
        } catch (Throwable t) {
            Log.w(TAG, "No decoder for " + mime, t);
        }
        if (codec == null)
            throw new IllegalStateException("Cannot create decoder for " + mime);
        return new CLMediaCodec(codec, mime);
    }

    public static void copyBufferInfo(BufferInfo src, BufferInfo dst) {
        // Copies all four fields through set(), leaving dst unaffected by later changes to src.
        dst.set(src.offset, src.size, src.presentationTimeUs, src.flags);
    }

    public static BufferInfo newBufferInfo(BufferInfo src) {
        final BufferInfo info = new BufferInfo();
        copyBufferInfo(src, info);
        return info;
    }

    public String getName() {
        return mName;
    }

    /** Platform decoders can render straight to the surface given to configure. */
    public boolean canRenderToInputSurface() {
        return true;
    }

    /**
     * True when the decoder can output a YUV layout the software converter knows (planar or
     * semi-planar 4:2:0).
     */
    public boolean decoderUsingKnownColorFormat() {
        try {
            // One 4:2:0 planar or semi-planar entry in the list is enough. An error reading the
            // capabilities counts as no known format.
            for (int color : mCodec.getCodecInfo().getCapabilitiesForType(mMime).colorFormats) {
                if (color == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                        || color == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                    return true;
            }
        } catch (Throwable t) {
            Log.w(TAG, "decoderUsingKnownColorFormat", t);
        }
        return false;
    }

    public void setInputQueueSize(int size) {
        mInputQueueSize = size;
    }

    public void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        mCodec.configure(format, surface, crypto, flags);
    }

    public void start() {
        // Reset because inputs queued before start or flush are no longer in the decoder.
        mPendingInputs = 0;
        mCodec.start();
    }

    public void stop() {
        mCodec.stop();
    }

    public void release() {
        mCodec.release();
    }

    public void flush() {
        mPendingInputs = 0;
        mCodec.flush();
    }

    @SuppressWarnings("deprecation")
    public ByteBuffer[] getInputBuffers() {
        return mCodec.getInputBuffers();
    }

    @SuppressWarnings("deprecation")
    public ByteBuffer[] getOutputBuffers() {
        return mCodec.getOutputBuffers();
    }

    /** Returns INFO_TRY_AGAIN_LATER while the input queue limit is reached. */
    public int dequeueInputBuffer(long timeoutUs) {
        // Example: with a size of 4 and four inputs queued since the last output, callers get
        // INFO_TRY_AGAIN_LATER without the codec being asked, until dequeueOutputBuffer returns a
        // buffer.
        if (mInputQueueSize > 0 && mPendingInputs >= mInputQueueSize)
            return MediaCodec.INFO_TRY_AGAIN_LATER;
        return mCodec.dequeueInputBuffer(timeoutUs);
    }

    public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        mCodec.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
        // Counted after the codec accepts the buffer, so a queue call that throws does not raise
        // the count.
        ++mPendingInputs;
    }

    public int dequeueOutputBuffer(BufferInfo info, long timeoutUs) {
        final int index = mCodec.dequeueOutputBuffer(info, timeoutUs);
        // Only real buffer indexes reset the count. INFO_ results such as a format or buffer
        // change are negative and leave it as it is.
        if (index >= 0)
            mPendingInputs = 0;
        return index;
    }

    public void releaseOutputBuffer(int index, boolean render) {
        mCodec.releaseOutputBuffer(index, render);
    }

    public MediaFormat getOutputFormat() {
        return mCodec.getOutputFormat();
    }

    public void setVideoScalingMode(int mode) {
        mCodec.setVideoScalingMode(mode);
    }

    /**
     * What the platform decoders of this device can decode.
     */
    public static final class NativeCodecs {
        private NativeCodecs() {}

        @SuppressWarnings("deprecation")
        private static MediaCodecInfo[] decoders() {
            // REGULAR_CODECS is used on API 21 and above. Older releases walk the index-based
            // codec list instead.
            if (Build.VERSION.SDK_INT >= 21)
                return new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
            final MediaCodecInfo[] infos = new MediaCodecInfo[MediaCodecList.getCodecCount()];
            for (int i = 0; i < infos.length; i++)
                infos[i] = MediaCodecList.getCodecInfoAt(i);
            return infos;
        }

        private static boolean supports(MediaCodecInfo info, String mime) {
            // Encoders never count. Supported types are compared ignoring case.
            if (info.isEncoder())
                return false;
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime))
                    return true;
            }
            return false;
        }

        /** True when a platform decoder for the MIME type exists. */
        public static boolean canDecode(String mime) {
            if (mime == null)
                return false;
            // Errors while listing codecs are logged and reported as false.
            try {
                for (MediaCodecInfo info : decoders()) {
                    if (supports(info, mime))
                        return true;
                }
            } catch (Throwable t) {
                Log.w(TAG, "canDecode " + mime, t);
            }
            return false;
        }

        /** The name of a software decoder for the MIME type, or null. */
        static String findSoftwareDecoder(String mime) {
            // Returns the first match in list order. There is no try here, so listing errors reach
            // the catch in createDecoderByType.
            for (MediaCodecInfo info : decoders()) {
                final String name = info.getName();
                // Software decoders are recognised only by these two name prefixes.
                if (supports(info, mime) && (name.startsWith("OMX.google.") || name.startsWith("c2.android.")))
                    return name;
            }
            return null;
        }
    }
}
