package com.torletro.media.video;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.util.SparseArray;
import android.view.Surface;

import com.torletro.media.CLMediaCodec;
import com.torletro.media.CLMediaExtractor;
import com.torletro.media.CLMediaFormat;
import com.torletro.media.DataSource;
import com.torletro.media.utility.Bitmaps;

import java.nio.ByteBuffer;

/**
 * {@code VideoFrameFetcher} is an utility to fetch bitmaps from video file.
 *
 */
@TargetApi(16)
public final class VideoFrameFetcher {
    private static final String TAG = "VideoFrameFetcher";
    private static final boolean DEBUG = false;
    private static final int MAX_ATTEMPT_TO_DECODE_TIMES = 8;
    private static final long NEAR_EOS_THRESHOLD = 15000000L; // 15 seconds;
    private static final long NEAR_START_THRESHOLD = 10000000L; // 10 seconds;
    private static final long SKIP_CLOSEST_SEEK_THRESHOLD = 200000L; // 0.2 seconds;
    private static final long SKIP_SEEK_THRESHOLD = 1000000L; // 1 second;
    private static final long EOS_THRESHOLD = 1000L; // 1 millisecond;
    private static final long TRY_SEEK_TO_END_STEP = 1000000L; // 1 second;

    private final int                               mMaxWidth;
    private final int                               mMaxHeight;
    private final Bitmap.Config                     mBitmapConfig;
    private final boolean                           mUseSoftwareDecoder;
    private final boolean                           mPreferHardwareScaler;
    private final SparseArray<MediaFormat>          mTracks = new SparseArray<>();
    private CLMediaExtractor                        mExtractor;
    private CLMediaCodec                            mDecoder;
    private HardwareScalar                          mHwScaler;
    private Scaler                                  mScaler;
    private Bitmaps.Transformer                     mTransformer;
    private Paint                                   mPaint;
    private int                                     mRotation;
    private long                                    mDuration;
    private int                                     mActiveTrack                = -1;
    private BufferHolder<ByteBuffer>                mCurrentBuffer;
    private FrameInfo                               mCurrentFrameInfo;
    private boolean                                 mOutputEOS;
    private boolean                                 mDequeueOutputError         = false;
    private boolean                                 mSignaledEOS;
    private long                                    mCurrentInputPTS            = -1;
    private boolean                                 mSeekable                   = true;
    private long                                    mLastSoughtPTS;

    /**
     * {@code SeekTo} specifies how to select the target video frame
     * when calling {@link VideoFrameFetcher#getFrame(long, SeekTo)} or {@link VideoFrameFetcher#getBitmap(long, SeekTo)}.
     */
    public static enum SeekTo {
        /**
         * Previous sync frame.
         */
        PREVIOUS_SYNC   (MediaExtractor.SEEK_TO_PREVIOUS_SYNC),

        /**
         * Next sync frame.
         */
        NEXT_SYNC       (MediaExtractor.SEEK_TO_NEXT_SYNC),

        /**
         * Closest sync frame.
         */
        CLOSEST_SYNC    (MediaExtractor.SEEK_TO_CLOSEST_SYNC),

        /**
         * Accurate frame with exact timestamp.
         */
        CLOSEST         (4);

        private final int mNativeValue;

        SeekTo(int nativeValue) {
            mNativeValue = nativeValue;
        }
    }

    /**
     * {@code FrameInfo} is a wrapper to hold video frame's info and buffer.
     */
    public static class FrameInfo {
        public final MediaCodec.BufferInfo info;
        public final ByteBuffer buffer;

        public FrameInfo(MediaCodec.BufferInfo info, ByteBuffer buffer) {
            this.info = info;
            this.buffer = buffer;
        }

        public FrameInfo(FrameInfo fi) {
            this.info = fi.info;
            this.buffer = fi.buffer;
        }
    }

    /**
     * {@code Builder} to build an instance of {@code VideoFrameFetcher}.
     */
    public static class Builder {
        private final DataSource mDataSource;
        private int mMaxWidth                     = Integer.MAX_VALUE;
        private int mMaxHeight                    = Integer.MAX_VALUE;
        private Bitmap.Config mBitmapConfig       = Bitmap.Config.ARGB_8888;
        private boolean mUseSoftwareDecoder;
        private boolean mPreferHardwareScaler;

        /**
         * Construct a {@code VideoFrameFetcher.Builder} with {@link DataSource} to build {@code VideoFrameFetcher}.
         * @param dataSource the input data source
         */
        public Builder(DataSource dataSource) {
            mDataSource = dataSource;
        }

        /**
         * Construct a {@code VideoFrameFetcher.Builder} with file path to build {@code VideoFrameFetcher}.
         * @param path the file path of input video
         */
        public Builder(String path) {
            this(new DataSource.Builder(path).build());
        }

        /**
         * Set the maximum output bitmap width to resize the source video frame.
         * @param w the maximum output bitmap width to resize the source video frame.
         * @return this builder
         */
        public Builder maxWidth(int w) {
            mMaxWidth = w;
            return this;
        }

        /**
         * Set the maximum output bitmap height to resize the source video frame.
         * @param h the maximum output bitmap height to resize the source video frame.
         * @return this builder
         */
        public Builder maxHeight(int h) {
            mMaxHeight = h;
            return this;
        }

        /**
         * Set the target bitmap color depth.
         * @param bpp a pixel format of the {@link android.graphics.Bitmap.Config} enums
         * @return this builder
         * @throws IllegalArgumentException if provided invalid bpp
         */
        public Builder colorDepth(Bitmap.Config bpp) {
            switch (bpp) {
                case ARGB_8888:
                case RGB_565:
                    mBitmapConfig = bpp;
                    break;
                default:
                    throw new IllegalArgumentException(bpp + " is unsupported.");
            }
            return this;
        }

        /**
         * Force {@code VideoFrameFetcher} to use the software decoder.
         * @return this builder
         */
        public Builder withSoftwareDecoder() {
            mUseSoftwareDecoder = true;
            return this;
        }

        Builder preferHardwareScaler() {
            mPreferHardwareScaler = true;
            return this;
        }

        /**
         * Construct a {@code VideoFrameFetcher} instance.
         * @return a {@code VideoFrameFetcher} instance
         */
        public VideoFrameFetcher build() {
            return new VideoFrameFetcher(this);
        }
    }

    private VideoFrameFetcher(Builder b) {
        mMaxWidth             = b.mMaxWidth;
        mMaxHeight            = b.mMaxHeight;
        mBitmapConfig         = b.mBitmapConfig;
        mUseSoftwareDecoder   = b.mUseSoftwareDecoder;
        mPreferHardwareScaler = b.mPreferHardwareScaler;
        mExtractor            = createExtractor(b.mDataSource);
    }

    private CLMediaExtractor createExtractor(DataSource dataSource) {
        CLMediaExtractor extractor;
        // The extras extractor is tried first. Any failure, including finding no video track,
        // falls back to the native extractor.
        try {
            extractor = CLMediaExtractor.createExtras(dataSource);
            parseTracks(extractor);
        } catch (Throwable t) {
            extractor = CLMediaExtractor.createNative(dataSource);
            parseTracks(extractor);
        }
        return extractor;
    }

    private void parseTracks(CLMediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); ++i) {
            MediaFormat format = extractor.getTrackFormat(i);
            if (isValidTrack(format)) {
                mTracks.put(i, format);
            }
        }
        if (mTracks.size() == 0)
            throw new IllegalStateException("Input media does not contain any video track.");
    }

    private boolean isValidTrack(MediaFormat format) {
        if (CLMediaFormat.isVideo(format)) {
            // Tracks without a positive duration are excluded, because the duration drives
            // end-of-stream detection.
            return format.containsKey(MediaFormat.KEY_DURATION) && format.getLong(MediaFormat.KEY_DURATION) > 0;
        }
        return false;
    }

    /**
     * Retrieve the number of available video tracks.
     * @return the number of video tracks
     */
    public final int getTrackCount() {
        return mTracks.size();
    }

    /**
     * Retrieve the format of specified video track.
     * @param idx the index of video track
     * @return the format of specified video track
     */
    public final MediaFormat getTrackFormat(int idx) {
        return mTracks.valueAt(idx);
    }

    /**
     * Retrieve the format of the current video track.
     * @return the format of the current video track
     * @throws IllegalStateException If {@code start} is not invoked.
     */
    public final MediaFormat getTrackFormat() {
        ensureStarted();
        return mTracks.get(mActiveTrack);
    }

    /**
     * Retrieve the current scaler.
     * The outcome is unavailable if neither {@link #getFrame} nor {@link #next} is invoked.
     * @return the current scaler
     * @throws IllegalStateException If {@code start} is not invoked.
     */
    public final Scaler getScaler() {
        ensureStarted();
        return mScaler;
    }

    /**
     * Retrieve the rotation degrees of the current video.
     * @return the rotation degrees of the current video
     * @throws IllegalStateException If {@code start} is not invoked.
     */
    public final int getRotation() {
        ensureStarted();
        return mRotation;
    }

    /**
     * Retrieve the duration in microseconds of the current video.
     * @return the duration in microseconds of the current video.
     * @throws IllegalStateException If {@code start} is not invoked.
     */
    public final long getDuration() {
        ensureStarted();
        return mDuration;
    }

    /**
     * Retrieve the output format of the current video decoder.
     * @return the output format of the current video decoder
     * @throws IllegalStateException If {@code start} is not invoked.
     */
    public final MediaFormat getOutputFormat() {
        ensureStarted();
        return mDecoder.getOutputFormat();
    }

    /**
     * Retrieve the target bitmap color depth.
     * @return the target bitmap color depth
     */
    public final Bitmap.Config getColorDepth() {
        return mBitmapConfig;
    }

    /**
     * Start fetching for specified track.
     * @param idx Which track to fetch.
     * @see #release
     * @see android.media.MediaCodec#configure
     * @see android.media.MediaCodec#start
     * @throws IllegalStateException if this method is invoked more than once
     */
    public final void start(int idx) {
        if (mActiveTrack >= 0)
            throw new IllegalStateException("Already started!");

        // idx indexes only the valid video tracks. keyAt maps it to the extractor's own track
        // number.
        int trackIdx = mTracks.keyAt(idx);
        MediaFormat fmt = getTrackFormat(idx);
        CLMediaCodec decoder = null;
        try {
            mExtractor.selectTrack(trackIdx);
            if (isInputAtEOS())
                throw new IllegalArgumentException("No sample in specified track.");
            decoder = CLMediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME), mUseSoftwareDecoder);
            Surface surface = null;
            // The GPU path is used when it is requested or when the decoder's color format is not
            // one the software converter knows.
            boolean renderToInputSurface = decoder.canRenderToInputSurface() && (mPreferHardwareScaler || !decoder.decoderUsingKnownColorFormat());
            if (renderToInputSurface) { // use hardware scaler
                mHwScaler = new HardwareScalar(fmt.getInteger(MediaFormat.KEY_WIDTH), fmt.getInteger(MediaFormat.KEY_HEIGHT));
                mScaler = mHwScaler;
                surface = mHwScaler.getSurface();
            }
            decoder.configure(fmt, surface, null, 0);
            decoder.start();
        } catch (RuntimeException e) {
            // On failure, the decoder, hardware scaler and track selection are undone, so start()
            // can be called again on another track.
            if (decoder != null)
                decoder.release();
            if (mHwScaler != null) {
                mHwScaler.release();
                mHwScaler = null;
                mScaler = null;
            }
            mExtractor.unselectTrack(trackIdx);
            throw e;
        }

        mDuration = fmt.getLong(MediaFormat.KEY_DURATION);
        if (fmt.containsKey("rotation")) {
            mRotation = fmt.getInteger("rotation");
            // Only multiples of 90 are kept. Other values are logged and treated as 0.
            if (mRotation % 90 != 0) {
                Log.w(TAG, "Rotate the video by " + mRotation + " degrees is unsupported.");
                mRotation = 0;
            }
        }

        mActiveTrack = trackIdx;
        mDecoder = decoder;
    }

    /**
     * Retrieve a frame from video according to the specified timestamp.
     * This method will search the frame that matched {@link android.media.MediaCodec.BufferInfo#presentationTimeUs} via its timestamp
     * and then convert to a {@code Bitmap}.
     * @param timeUs the timestamp, in microseconds, at video frame
     * @return a {@code Bitmap}
     * @throws IllegalStateException If {@code start} is not invoked.
     */
    public final Bitmap getBitmap(long timeUs) {
        return getBitmap(timeUs, SeekTo.CLOSEST_SYNC);
    }

    /**
     * Retrieve a frame from video according to the specified timestamp and seek mode.
     * This method will search the frame that matched {@link android.media.MediaCodec.BufferInfo#presentationTimeUs} via its seek mode and timestamp
     * and then convert to a {@code Bitmap}.
     * @param timeUs the timestamp, in microseconds, at video frame
     * @param seekTo seek mode for finding the video frame
     * @return a {@code Bitmap}
     * @throws IllegalStateException If {@code start} is not invoked.
     */
    public final Bitmap getBitmap(long timeUs, SeekTo seekTo) {
        try {
            getFrame(timeUs, seekTo);
            return getBitmap();
        } finally {
            releaseOutputBuffer();
        }
    }

    /**
     * Retrieve the {@code Bitmap} of the current frame.
     * @return a {@code Bitmap}
     * @throws IllegalStateException If invalid state
     */
    public final Bitmap getBitmap() {
        if (mCurrentBuffer == null)
            throw new IllegalStateException(
                    "The video frame is unavailable. getBitmap() should be called upon getFrame() or next() returns.");
        // scale and update the image to bitmap
        ByteBuffer roBuffer = mCurrentBuffer.getBuffer();
        // With the hardware scaler, the buffer holder is consumed by rendering and cleared here.
        // The later release therefore does not free it a second time.
        if (mHwScaler != null) {
            mHwScaler.getVideoRenderer().render(mCurrentBuffer);
            mCurrentBuffer = null;
        }
        Bitmap result = mScaler.toBitmap(roBuffer);
        result.setHasAlpha(false); // make sure the result is opaque
        if (mTransformer == null) {
            return result;
        } else {
            try {
                return mTransformer.transform(result, mBitmapConfig, mPaint);
            } finally {
                // The intermediate bitmap is always recycled, even when the transform throws.
                result.recycle();
            }
        }
    }

    /**
     * Retrieve a frame from video according to the specified timestamp and seek mode.
     * This method will search the frame that matched {@link android.media.MediaCodec.BufferInfo#presentationTimeUs} via its seek mode and timestamp
     * and then notify client to use {@link #getBitmap()} to retrieve the converted {@code Bitmap}.
     * @param timeUs the timestamp, in microseconds, at video frame
     * @param seekTo seek mode for finding the video frame
     * @return
     *  A frame with its buffer and {@link android.media.MediaCodec.BufferInfo}
     * @throws IllegalStateException If {@code start} is not invoked.
     * @see #getBitmap()
     */
    public final FrameInfo getFrame(long timeUs, SeekTo seekTo) {
        ensureStarted();

        // Requests near the frame already held are served by decoding forward instead of seeking.
        // A seek plus flush costs far more than decoding up to 1 second of frames.
        if (mCurrentFrameInfo != null) {
            long frameTime = mCurrentFrameInfo.info.presentationTimeUs;
            if (frameTime == timeUs)
                return new FrameInfo(mCurrentFrameInfo);
            else if (frameTime < timeUs) {
                // The target lies ahead by no more than SKIP_SEEK_THRESHOLD. For these modes, the
                // very next decoded frame is accepted as the answer.
                if ((seekTo == SeekTo.PREVIOUS_SYNC || seekTo == SeekTo.CLOSEST_SYNC)
                        && (timeUs - frameTime <= SKIP_SEEK_THRESHOLD))
                    return next();
                // For accurate seeks, forward decoding is used only within 0.2 s of the current
                // frame. Beyond that, a fresh seek to the previous sync frame is assumed cheaper.
                if (seekTo == SeekTo.CLOSEST && frameTime + SKIP_CLOSEST_SEEK_THRESHOLD >= timeUs)
                    return skipToFrame(mCurrentFrameInfo, timeUs);
            } else {
                // The target lies behind, but within 1 s. The next frame is still accepted for
                // NEXT_SYNC and CLOSEST_SYNC, since the extractor cannot move backwards without a
                // seek.
                if ((seekTo == SeekTo.NEXT_SYNC || seekTo == SeekTo.CLOSEST_SYNC)
                        && (frameTime - timeUs <= SKIP_SEEK_THRESHOLD))
                    return next();
            }
        }

        return _getFrame(timeUs, seekTo);
    }

    private FrameInfo _getFrame(long timeUs, SeekTo origSeekTo) {
        // Targets within 1 ms of the duration, or negative ones, are treated as requests for the
        // last frame. With a 10,000,000 us duration, any timeUs of 9,999,000 or more takes the
        // end-of-stream path.
        boolean isEOS = (timeUs < 0 || timeUs + EOS_THRESHOLD >= mDuration);
        // CLOSEST becomes null, meaning accurate decoding, only for timestamps strictly inside the
        // stream. At 0 or near the end it falls back to CLOSEST_SYNC. PREVIOUS_SYNC at 0 also
        // becomes CLOSEST_SYNC, because there is no earlier sync frame to land on.
        SeekTo seekTo = (origSeekTo == SeekTo.CLOSEST) ?
                (!isEOS && timeUs > 0) ? null : SeekTo.CLOSEST_SYNC :
                (timeUs == 0 && origSeekTo == SeekTo.PREVIOUS_SYNC) ? SeekTo.CLOSEST_SYNC
                : origSeekTo;

        SeekResult result;
        if (isEOS)
            result = seekToEOS();
        else if (seekTo == null)
            return getAccurateFrame(timeUs);
        else
            result = seekTo(timeUs, seekTo.mNativeValue);
        // A SKIPPED seek leaves the extractor and decoder positioned at the frames already queued,
        // so flushing would throw that progress away. The flush happens before the FAILED check,
        // so even a failed seek leaves the decoder flushed and the output buffer released.
        if (result != SeekResult.SKIPPED)
            flushForSeeking();
        switch (result) {
        case FAILED:
            throw new IllegalArgumentException("Could not seek to " + timeUs);
        }

        if (isEOS)
            return fetchLastWithRetry();
        else
            return next();
    }

    private void flushForSeeking() {
        mSignaledEOS = false;
        mOutputEOS = false;
        mCurrentInputPTS = -1;
        releaseOutputBuffer();
        mDecoder.flush();
    }

    private SeekResult seekToEOS() {
        // The search walks back from the duration in 1 s steps, over a window of at most 20 s,
        // until a seek yields a sample inside the duration.
        long baseTimeUs = Math.max(mDuration - 20000000L, 0);
        long timeUs = mDuration;
        while (timeUs >= baseTimeUs) {
            mExtractor.seekTo(timeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            long sampleTime = mExtractor.getSampleTime();
            if (sampleTime >= 0 && sampleTime <= mDuration) {
                mLastSoughtPTS = sampleTime;
                return SeekResult.OK;
            }

            // The last step is clamped to 0 so that time 0 is tried before timeUs drops below
            // baseTimeUs. For example, from 500,000 the next value is 0, not -500,000.
            if (timeUs > 0 && timeUs < TRY_SEEK_TO_END_STEP)
                timeUs = 0;
            else
                timeUs -= TRY_SEEK_TO_END_STEP;
        }

        return SeekResult.FAILED;
    }

    private SeekResult seekTo(long timeUs, int rawSeekTo) {
        // 1. Do not try to seek if the content has been detected as unseekable.
        if (!mSeekable && timeUs > 0) {
            // Before any frame has been decoded, mCurrentInputPTS is -1, so every positive target
            // counts as ahead.
            long currentTimeUs = (mCurrentFrameInfo != null) ? mCurrentFrameInfo.info.presentationTimeUs : mCurrentInputPTS;
            if (timeUs > currentTimeUs && timeUs - currentTimeUs < NEAR_EOS_THRESHOLD) {
                return SeekResult.SKIPPED;
            } else if (timeUs <= NEAR_START_THRESHOLD) {
                timeUs = 0;
                rawSeekTo = MediaExtractor.SEEK_TO_CLOSEST_SYNC;
            } else {
                return SeekResult.FAILED;
            }
        }

        // 2. Try to seek to the specific timestamp.
        mExtractor.seekTo(timeUs, rawSeekTo);
        long sampleTimeUs = mExtractor.getSampleTime();

        // 3. Once seeking is failed, Try to seek at the front or the end of the timeline
        // to retrieve the frame.
        if (sampleTimeUs < 0) {
            // A failed seek marks the content unseekable only when the target is not near either
            // end. For example, with a 60 s duration, the limit is max(10 s, 45 s) = 45 s, so
            // failures at or after 45 s do not mark it.
            if (mSeekable && timeUs < Math.max(NEAR_START_THRESHOLD, mDuration - NEAR_EOS_THRESHOLD)) {
                Log.w(TAG, "Detected unseekable content.");
                mSeekable = false;
            }
            // Fallback order: first the last successful seek position if the target is within 15 s
            // after it, then time 0 for early targets, then the stream end for late targets.
            if (rawSeekTo != MediaExtractor.SEEK_TO_NEXT_SYNC && timeUs >= mLastSoughtPTS
                    && timeUs - mLastSoughtPTS < NEAR_EOS_THRESHOLD) {
                // NEXT_SYNC is excluded here because landing on an earlier sync frame would
                // contradict the requested direction.
                timeUs = mLastSoughtPTS;
            } else if (timeUs > 0 && timeUs <= NEAR_START_THRESHOLD) {
                timeUs = 0;
            } else if (!mSeekable || timeUs + NEAR_EOS_THRESHOLD < mDuration) {
                return SeekResult.FAILED;
            } else {
                return seekToEOS();
            }
            mExtractor.seekTo(timeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            sampleTimeUs = mExtractor.getSampleTime();
            if (sampleTimeUs < 0)
                return SeekResult.FAILED;
            // After any fallback, the mode becomes CLOSEST_SYNC so that the re-seek in step 5 uses
            // a mode known to have produced a sample.
            rawSeekTo = MediaExtractor.SEEK_TO_CLOSEST_SYNC;
        }
        mLastSoughtPTS = sampleTimeUs;

        // 4. Check whether the specific timestamp has been skipped.
        if (sampleTimeUs <= mCurrentInputPTS && mCurrentInputPTS < timeUs) {
            while (sampleTimeUs != mCurrentInputPTS) {
                if (!mExtractor.advance())
                    return SeekResult.FAILED;
                sampleTimeUs = mExtractor.getSampleTime();
                if (sampleTimeUs < 0) {
                    return SeekResult.FAILED;
                }

                // 5. Check the extractor whether its time is 'stable'.
                // Need to seek according to the specific rawSeekTo when the output timestamp is wrong.
                if (sampleTimeUs - mCurrentInputPTS > SKIP_SEEK_THRESHOLD * 2) {
                    Log.w(TAG, "The timestamp of this extractor is not stable!");
                    mExtractor.seekTo(timeUs, rawSeekTo);
                    return isInputAtEOS() ? SeekResult.FAILED : SeekResult.OK;
                }
            }
            // The extractor now sits on the sample after the last one queued, so the decoder state
            // can be kept. If nothing follows it, the seek fails.
            return (mExtractor.advance() && !isInputAtEOS()) ? SeekResult.SKIPPED : SeekResult.FAILED;
        }
        return SeekResult.OK;
    }

    private FrameInfo getAccurateFrame(long timeUs) {
        return skipToFrame(_getFrame(timeUs, SeekTo.PREVIOUS_SYNC), timeUs);
    }

    private FrameInfo skipToFrame(FrameInfo fi, long timeUs) {
        while (fi.info.presentationTimeUs < timeUs && (fi.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0)
            fi = next();
        return fi;
    }

    enum SeekResult {
        OK,
        FAILED,
        SKIPPED
    }

    /**
     * Retrieve the next frame.
     * @return
     *  A frame with its buffer and {@link android.media.MediaCodec.BufferInfo}
     * @throws IllegalStateException If {@code start} is not invoked or there is no more frame to retrieve.
     * @see #getBitmap()
     */
    public final FrameInfo next() {
        releaseOutputBuffer();
        if (mOutputEOS)
            throw new IllegalStateException("End of stream.");
        MediaCodec.BufferInfo outInfo = new MediaCodec.BufferInfo();
        // Each of the 8 attempts waits up to 0.5 s, so a stalled decoder raises
        // DecoderTimeoutException after about 4 s.
        for (int i = 0; i < MAX_ATTEMPT_TO_DECODE_TIMES; ++i) {
            fillDecoderInput();
            // wait at most 0.5 second for dequeue output
            try {
                int result = mDecoder.dequeueOutputBuffer(outInfo, 500 * 1000L);
                if (result >= 0) {
                    // mark output EOS as input stream EOS
                    if (outInfo.presentationTimeUs >= mCurrentInputPTS && isInputAtEOS())
                        outInfo.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                    mOutputEOS = (outInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    // The FrameInfo shares this codec-owned buffer. It stays valid only until
                    // releaseOutputBuffer hands the buffer back to the decoder.
                    ByteBuffer buffer = mDecoder.getOutputBuffers()[result];
                    mCurrentBuffer = new CodecBufferHolder(mDecoder, buffer, result);
                    mCurrentFrameInfo = new FrameInfo(outInfo, buffer);
                    return new FrameInfo(mCurrentFrameInfo);
                } else if (result == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The scaler and transformer are built only here, so getBitmap depends on the
                    // decoder reporting its output format before the first frame.
                    initScaler();
                }
            } catch (IllegalStateException e) {
                // This flag makes release() skip stop() on a decoder that has already thrown.
                mDequeueOutputError = true;
                throw e;
            }
        }
        throw new DecoderTimeoutException();
    }

    public static class DecoderTimeoutException extends RuntimeException {
    }

    private FrameInfo fetchLastWithRetry() {
        try {
            return fetchLast();
        } catch (DecoderTimeoutException e) {
            // A retry is attempted only when the extractor has reached the end and an earlier
            // sought position exists. It re-seeks to the sync frame before that position, then
            // drains to EOS again.
            if (mLastSoughtPTS <= 0 || !isInputAtEOS()) {
                throw e;
            }
            try {
                if ((seekToEOS() != SeekResult.OK) || (seekTo(mLastSoughtPTS - 1, MediaExtractor.SEEK_TO_PREVIOUS_SYNC) != SeekResult.OK)) {
                    throw e;
                }
            } finally {
                // The flush runs even when the retry seek fails, so the decoder is never left
                // holding input from the timed-out attempt.
                flushForSeeking();
            }
            return fetchLast();
        }
    }

    private FrameInfo fetchLast() {
        FrameInfo lastFrameInfo;
        do {
            // This drains frames until the output EOS flag is set. Each call to next() releases
            // the previous buffer, so only the last frame stays held.
            lastFrameInfo = next();
        } while (!mOutputEOS);

        return lastFrameInfo;
    }

    private void releaseOutputBuffer() {
        if (mCurrentBuffer != null) {
            mCurrentBuffer.release();
            mCurrentBuffer = null;
        }
        mCurrentFrameInfo = null;
    }

    private void fillDecoderInput() {
        while (!mSignaledEOS) {
            int index = mDecoder.dequeueInputBuffer(0);
            if (index < 0)
                break;
            int sampleSize = mExtractor.readSampleData(mDecoder.getInputBuffers()[index], 0);
            mCurrentInputPTS = mExtractor.getSampleTime();
            int flags = ((mExtractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) ? MediaCodec.BUFFER_FLAG_SYNC_FRAME : 0;
            // EOS is flagged on the final sample itself rather than sent as an empty buffer
            // afterwards. After that, no more input is queued until a flush clears mSignaledEOS.
            if (!mExtractor.advance() || isInputAtEOS()) {
                flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                mSignaledEOS = true;
            }
            mDecoder.queueInputBuffer(index, 0, sampleSize, mCurrentInputPTS, flags);
        }
    }

    private void initScaler() {
        MediaFormat fmt = getOutputFormat();
        int finalWidth = fmt.getInteger(MediaFormat.KEY_WIDTH),
            finalHeight = fmt.getInteger(MediaFormat.KEY_HEIGHT);
        double aspectRatio = (double)finalWidth / finalHeight;
        boolean noRotation = (mRotation % 180 == 0);
        // For 90 or 270 degree rotation, the limits are swapped because the bitmap is rotated
        // after scaling.
        int maxWidth = (noRotation) ? mMaxWidth : mMaxHeight;
        int maxHeight = (noRotation) ? mMaxHeight : mMaxWidth;
        // Both clamps keep the aspect ratio. For example, 1920x1080 with a maximum width of 640
        // gives 640x360. If that height still exceeds the limit, the width is recomputed from the
        // clamped height.
        if (finalWidth > maxWidth) {
            finalWidth = maxWidth;
            finalHeight = (int)Math.round(finalWidth / aspectRatio);
        }
        if (finalHeight > maxHeight) {
            finalHeight = maxHeight;
            finalWidth = (int)Math.round(finalHeight * aspectRatio);
        }

        if (mHwScaler != null) {
            mHwScaler.getVideoRenderer().onFormatChanged(fmt);
            mHwScaler.setScaledSize(finalWidth, finalHeight);
        } else {
            mScaler = SoftwareScaler.getInstance(fmt.getInteger(MediaFormat.KEY_WIDTH), fmt.getInteger(MediaFormat.KEY_HEIGHT),
                    fmt.getInteger(MediaFormat.KEY_COLOR_FORMAT), finalWidth, finalHeight, ColorConverter.getBitmapColorFormat(mBitmapConfig));
        }

        Matrix transformMatrix = null;
        if (mRotation != 0) {
            transformMatrix = new Matrix();
            transformMatrix.postRotate(mRotation);
        }

        // The hardware scaler output is re-drawn with dithering when the target is RGB_565.
        boolean postDither = mHwScaler != null && mBitmapConfig != Bitmap.Config.ARGB_8888;
        if (transformMatrix != null || postDither) {
            mTransformer = Bitmaps.getTransformer(finalWidth, finalHeight, transformMatrix);
            mPaint = Bitmaps.getIdealPaint(transformMatrix);
            mPaint.setDither(postDither);
        }
    }

    private boolean isInputAtEOS() {
        return mExtractor.getSampleTrackIndex() < 0;
    }

    /**
     * Release internal resource used by {@code VideoFrameFetcher}.
     * @see #start
     * @see android.media.MediaCodec#stop
     * @see android.media.MediaCodec#release
     */
    public final void release() {
        if (mDecoder != null) {
            releaseOutputBuffer();
            // skip stop() once dequeueOutputBuffer has failed with an IllegalStateException.
            if (!mDequeueOutputError)
                mDecoder.stop();
            mDecoder.release();
            mDecoder = null;
        }
        if (mExtractor != null) {
            mExtractor.release();
            mExtractor = null;
        }
        if (mScaler != null) {
            mScaler.release();
            mScaler = null;
            mHwScaler = null;
        }
    }

    private void ensureStarted() {
        if (mDecoder == null)
            throw new IllegalStateException("VideoFrameFetcher is not started.");
    }
}
