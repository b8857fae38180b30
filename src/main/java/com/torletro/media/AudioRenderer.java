/*
 * Plays decoded 16-bit PCM audio through a streaming AudioTrack and acts as a TimeSource that
 * reports the playback clock. InitAudioOutput must run first: it rebuilds the track from a
 * MediaFormat, sizes the buffers and attaches an optional equalizer post-processor. render copies
 * each decoded chunk into a bounded AudioFrameHolder queue and schedules doRenderAudioFrame on a
 * single-thread executor, which equalizes the chunk, writes it and updates frame counters under
 * the object monitor. Periodic callbacks on a dedicated handler thread count played frames, and
 * getCurrentPosition combines the last presentation time, the buffered-but-unplayed latency and
 * elapsed real time. seekTo pauses and flushes, and the seek target is reported until a chunk is
 * rendered after finishSeeking.
 */
package com.torletro.media;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.torletro.media.CLMediaTransformer.Status;
import com.torletro.media.CLMediaTransformer.TransformerModule;
import com.torletro.media.utility.CLUtility;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@TargetApi(16)
final class AudioRenderer implements AudioTrack.OnPlaybackPositionUpdateListener, TimeSource {
    private static final String TAG = "AudioRenderer";
    private static final boolean DEBUG = false;

    // Buffer durations used without and with a video stream respectively.
    static final float BUFFER_DURATION_LARGE_IN_SEC = 1.0f;
    static final float BUFFER_DURATION_SMALL_IN_SEC = 0.1f;

    /**
     * Initial byte capacity of the frame holder; InitAudioOutput replaces it with twice the
     * track's minimum buffer size.
     */
    private final static int DEFAULT_CAPACITY = 8192;
    private AudioTrack mAudioTrack = null;
    private final int mEncodeFormat = AudioFormat.ENCODING_PCM_16BIT;
    private final int mStreamType;
    /**
     * Bytes per frame (channels times bytes per sample, so 4 for 16-bit stereo); 0 until
     * InitAudioOutput and used as a divisor in doRenderAudioFrame.
     */
    private int mFrameSize = 0;
    private int mSampleRate = 0;

    /**
     * Chooses the smaller track buffer in InitAudioOutput and stop() rather than pause() in
     * flushAudioTrack.
     */
    private final boolean mVideoStreamReady;

    private long mNumBufferedFramesSinceLastFlush = 0;
    /**
     * Monotonic time of the last write bookkeeping, or -1 when nothing has been written since the
     * last flush or start; getRealTimeOffset measures elapsed time from it.
     */
    private long mLastBufferedTimeUs = -1;

    /**
     * Set by seekTo; while a seek target is pending, getRealTimeOffset measures from this instant.
     */
    private long mStartSeekingTime;

    /**
     * Advanced only by onPeriodicNotification, one notification period of frames at a time.
     */
    private long mNumPlayedFramesSinceLastFlush = 0;

    /**
     * Divisor for the notification period: sampleRate / 50 frames, e.g. 48000 Hz gives 960 frames,
     * so about 50 callbacks per second.
     */
    private final int mPositionUpdateDuration = 50;
    /**
     * Runs AudioTrack position callbacks on their own thread, so onPeriodicNotification races with
     * the render thread and has to lock this object.
     */
    private final Handler mUpdatePosHandler;
    private long mLatencyUs = 0;
    /**
     * Set by pause to freeze the real-time offset; -1 while playback is running.
     */
    private long mPinnedTimeUs = -1;
    private long mPositionTimeMediaUs = -1;
    private long mPositionTimeRealUs = -1;

    /**
     * While true, doRenderAudioFrame writes audio but leaves every position field untouched.
     */
    private boolean mSeeking = false;
    private long mSeekTimeUs = -1;

    private CLMediaTransformer mPostProcessor;
    /**
     * A single worker thread, so queued chunks are written to the track in the order render
     * received them.
     */
    private final ScheduledExecutorService mExService = Executors.newScheduledThreadPool(1);

    private final Runnable mRenderAudioFrameRunnable = new Runnable() {
        @Override
        public void run() {
            doRenderAudioFrame();
        }
    };

    /**
     * Reused by every poll on the executor thread to receive the dequeued frame's info.
     */
    private final BufferInfo mBufferInfo = new BufferInfo();
    private final AudioFrameHolder mAudioFrameHolder = new AudioFrameHolder(DEFAULT_CAPACITY);

    AudioRenderer(int streamType, boolean videoStreamReady) {
        mStreamType = streamType;
        mVideoStreamReady = videoStreamReady;

        final HandlerThread thread = new HandlerThread("AudioRenderer.UpdatePosThread");
        thread.start();
        mUpdatePosHandler = new Handler(thread.getLooper());
    }

    /**
     * Releases the track and post-processor and clears format state. mAudioTrack is nulled before
     * flush(), so flushAudioTrack returns at once and only the counters are reset.
     */
    private synchronized void reset() {
        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }

        if (mPostProcessor != null) {
            mPostProcessor.release();
            mPostProcessor = null;
        }

        mFrameSize = 0;
        mSampleRate = 0;
        mSeeking = false;
        mSeekTimeUs = -1;

        flush();
    }

    /**
     * Drops queued frames and restores every clock field to its sentinel, -1 for unknown times and
     * 0 for counts. mSeekTimeUs is left alone so that a pending seek target survives.
     */
    private synchronized void flush() {
        flushAudioTrack();
        mAudioFrameHolder.clear();
        mNumBufferedFramesSinceLastFlush = 0;
        mLastBufferedTimeUs = -1;
        mNumPlayedFramesSinceLastFlush = 0;
        mLatencyUs = 0;
        mPinnedTimeUs = -1;
        mPositionTimeMediaUs = -1;
        mPositionTimeRealUs = -1;
    }

    /**
     * AudioTrack.flush only discards pending data when the track is stopped or paused, so one of
     * those comes first; the listener and notification period are then registered again.
     */
    private synchronized void flushAudioTrack() {
        if (mAudioTrack == null) return;

        if (mVideoStreamReady) {
            mAudioTrack.stop();
        } else {
            mAudioTrack.pause();
        }
        mAudioTrack.flush();
        mAudioTrack.setPlaybackPositionUpdateListener(this, mUpdatePosHandler);
        mAudioTrack.setPositionNotificationPeriod(mSampleRate
                / mPositionUpdateDuration);
    }

    @Override
    public final void onMarkerReached(AudioTrack track) {
    }

    /**
     * Each callback marks one period of frames as played; at 44100 Hz that is 882 frames.
     */
    @Override
    public final void onPeriodicNotification(AudioTrack track) {
        synchronized (this) {
            mNumPlayedFramesSinceLastFlush += (mSampleRate / mPositionUpdateDuration);
        }
    }

    /**
     * Requires an existing track. Clearing the pin lets the offset follow the current time again,
     * and clearing the last write time makes the offset fall back to the seek clock or 0 until the
     * next write.
     */
    public final synchronized void start() {
        Log.d(TAG, "start in");

        mAudioTrack.play();
        mPinnedTimeUs = -1;
        mLastBufferedTimeUs = -1;

        Log.d(TAG, "start out");
    }

    /**
     * Pinning the time stops getCurrentPosition from advancing while paused.
     */
    public final synchronized void pause() {
        Log.d(TAG, "stop in");

        if (mAudioTrack != null) {
            mAudioTrack.pause();
        }
        mPinnedTimeUs = CLUtility.monotonicTimeUS();

        Log.d(TAG, "stop out");
    }

    /**
     * Stops the executor and the callback looper, so the renderer cannot be used afterwards.
     */
    public final synchronized void release() {
        Log.d(TAG, "release in");
        reset();
        mExService.shutdown();
        mUpdatePosHandler.getLooper().quit();
        Log.d(TAG, "release out");
    }

    /**
     * Real time elapsed since the media timestamp was taken. For example, with the last write at
     * 10,000,000 us and now 10,030,000 us it adds 30,000 us; if paused at 10,020,000 us it stays
     * at 20,000 us.
     */
    private long getRealTimeOffset() {
        if (mLastBufferedTimeUs >= 0) {
            return (mPinnedTimeUs >= 0 ? mPinnedTimeUs : CLUtility.monotonicTimeUS())
                    - mLastBufferedTimeUs;
        } else if (mSeekTimeUs >= 0) {
            return CLUtility.monotonicTimeUS() - mStartSeekingTime;
        } else {
            return 0;
        }
    }

    /**
     * Prefers the presentation time of the last written chunk, then a pending seek target, then 0.
     */
    public final synchronized long getMediaTimeUs() {

        if (mPositionTimeMediaUs >= 0 && mPositionTimeRealUs >= 0) {
            return mPositionTimeMediaUs;
        } else if (mSeekTimeUs >= 0) {
            return mSeekTimeUs;
        } else {
            return 0;
        }
    }

    public final synchronized void finishSeekingAndStart() {
        finishSeeking();
        start();
    }

    public final synchronized void finishSeeking() {
        mSeeking = false;
    }

    /**
     * A repeat of the seek already in progress is ignored. flush() resets mPinnedTimeUs after
     * pause() set it, so the seek clock runs from mStartSeekingTime instead.
     */
    @Override
    public final synchronized void seekTo(long seekTimeUs) {
        if (mSeeking && mSeekTimeUs == seekTimeUs)
            return;

        pause();
        flush();

        mSeeking = true;
        mSeekTimeUs = seekTimeUs;
        mStartSeekingTime = CLUtility.monotonicTimeUS();
    }

    /**
     * Example: media 5,000,000 us, latency 200,000 us and offset 30,000 us give 4,830,000 us.
     */
    @Override
    public final synchronized long getCurrentPosition() {
        return getMediaTimeUs() - mLatencyUs + getRealTimeOffset();
    }

    /**
     * Returns the given format on success, or null when the track fails to initialize; every
     * earlier track, processor and counter is discarded first.
     */
    public final synchronized MediaFormat InitAudioOutput(MediaFormat audioFormat,
            boolean startPlayback) {
        reset();

        mFrameSize = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                * CLUtility.AudioBytesPerSample(mEncodeFormat);
        Log.d(TAG, "mFrameSize: " + mFrameSize);

        int channelMask = 0;
        int channelCount = 0;
        if (audioFormat.containsKey(MediaFormat.KEY_CHANNEL_MASK)) {
            channelMask = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_MASK);
            Log.d(TAG, String.format("Has channel mask: 0x%x", channelMask));
        }
        if (audioFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
            channelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            Log.d(TAG, String.format("Has channel count: %d", channelCount));
        }

        // The output configuration comes from the channel mask when the format has one, and from
        // the channel count otherwise.
        int outputConfig = CLUtility.AudioChannelOutConfig(channelMask, channelCount);
        mSampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        final int minBufSize = AudioTrack.getMinBufferSize(mSampleRate, outputConfig,
                mEncodeFormat);

        Log.d(TAG, String.format(
                "Format change! AudioTrack min bufSize: %d, outputConfig: 0x%x, sampleRarte: %d channelCount: %d",
                minBufSize, outputConfig, mSampleRate, audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)));

        // Small buffer when a video stream is present, large one otherwise
        float durationRange = mVideoStreamReady ? BUFFER_DURATION_SMALL_IN_SEC
                : BUFFER_DURATION_LARGE_IN_SEC;

        // Bytes = sampleRate * 2 bytes * channels * seconds: 48000 Hz stereo without video gives
        // 192,000 bytes and with video 19,200, never less than minBufSize.
        final int renderBufferSize = Math.max(minBufSize, (int)(mSampleRate * 2 * audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) * durationRange));
        Log.d(TAG, "renderBufferSize:" + String.valueOf(renderBufferSize));

        mAudioTrack = new AudioTrack(mStreamType,
                                     mSampleRate,
                                     outputConfig,
                                     mEncodeFormat,
                                     renderBufferSize,
                                     AudioTrack.MODE_STREAM);
        // On failure mAudioTrack stays null, and the remaining state is already cleared by
        // reset().
        if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            mAudioTrack.release();
            mAudioTrack = null;
            return null;
        }

        // Optional: playback works without the equalizer.
        initPostProcessor(audioFormat);

        // Setup and start playback
        mAudioTrack.setPlaybackPositionUpdateListener(this, mUpdatePosHandler);
        mAudioTrack.setPositionNotificationPeriod(mSampleRate / mPositionUpdateDuration);

        // Sizing the holder also drops any frames still queued for the old format.
        mAudioFrameHolder.changeCapapcity(minBufSize * 2);

        // Without startPlayback, start() must be called first, because doRenderAudioFrame drops
        // frames while the track is not playing.
        if (startPlayback)
            mAudioTrack.play();

        return audioFormat;
    }

    /**
     * Any Throwable from creation leaves no post-processor, and audio is then written unprocessed.
     */
    public final synchronized void initPostProcessor(MediaFormat format) {
        // Append audio equalizer if it is supported
        try {
            if (mPostProcessor != null)
                mPostProcessor.release();

            mPostProcessor = CLMediaTransformer.create(TransformerModule.CL_AUDIO_EQUALIZER, format);
        } catch (Throwable ex) {
            mPostProcessor = null;
        }
    }

    /**
     * Copies info.size bytes from the buffer's position and blocks the caller while the holder is
     * full; one render task is scheduled per chunk.
     */
    public final void render(final BufferInfo info, ByteBuffer byteBuf) {
        final int pos = byteBuf.position();

        byte[] chunk = new byte[info.size];
        byteBuf.get(chunk);

        byteBuf.position(pos); // original reader should see its position
                               // untouched.

        mAudioFrameHolder.add(info, chunk);
        mExService.submit(mRenderAudioFrameRunnable);
    }

    /**
     * Handles exactly one queued frame per task. The equalizer runs in place on the chunk, and its
     * result only gets logged.
     */
    private void doRenderAudioFrame() {
        byte[] chunk = mAudioFrameHolder.poll(mBufferInfo);
        if (chunk == null || mBufferInfo.size <= 0) {
            return;
        }

        // The frame has already been dequeued, so it is discarded here rather than kept for later.
        if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            Log.d(TAG, "[render] AudioTrack not in PLAYSTATE_PLAYING");
            return;
        }

        synchronized (this) {
            if (mPostProcessor != null) {
                Status result = mPostProcessor.process(mBufferInfo, ByteBuffer.wrap(chunk), null,
                        null);
                if (result != Status.PROCESS_OK) {
                    Log.w(TAG, "[render] post processor not return 0 but return " + result);
                }
            }
        }

        // In stream mode this blocks until the track accepts the data; a negative result is an
        // error code.
        int written = mAudioTrack.write(chunk, 0, chunk.length);
        if (written < 0) {
            mAudioTrack.flush();
            Log.d(TAG, "[render] write error: " + written);
        }

        synchronized (this) {
            if (mSeeking)
                return; // Do not update any position information of media time
                        // after seeking.

            mNumBufferedFramesSinceLastFlush += (chunk.length / mFrameSize);
            mLastBufferedTimeUs = CLUtility.monotonicTimeUS();
            mPositionTimeMediaUs = mBufferInfo.presentationTimeUs;
            mPositionTimeRealUs = (mNumBufferedFramesSinceLastFlush + (chunk.length / mFrameSize))
                    * 1000000L / mSampleRate;
            // Frames written but not yet reported played, converted to microseconds: at 48000 Hz,
            // 14,400 written minus 4,800 played gives 200,000 us.
            mLatencyUs = ((long)mNumBufferedFramesSinceLastFlush - mNumPlayedFramesSinceLastFlush)
                    * 1000000L / mSampleRate;
            // Clearing the seek target lets getMediaTimeUs switch to presentation times.
            mSeekTimeUs = -1;
        }
    }

    private void dump() {
        Log.v(TAG, "[render] mNumBufferedFrames: " + mNumBufferedFramesSinceLastFlush );
        Log.v(TAG, "[render] mLastBufferedTimeUs: " + mLastBufferedTimeUs );
        Log.v(TAG, "[render] mNumPlayedFrames: " + mNumPlayedFramesSinceLastFlush );
        Log.v(TAG, "[render] mLatencyUS: " + mLatencyUs);
        Log.v(TAG, "[render] mPositionTimeMediaUs: " + mPositionTimeMediaUs);
        Log.v(TAG, "[render] mPositionTimeRealUs: " + mPositionTimeRealUs);
    }

    /**
     * rate is in thousandths of normal speed: 1500 on a 48000 Hz track gives 72000 Hz. The result
     * must be positive and at most twice the native output rate.
     */
    public final void setRate(int rate) {
        if (mAudioTrack == null) {
            throw new IllegalStateException();
        }
        if (rate == 0) {
            throw new IllegalArgumentException();
        }
        int sampleRate = mAudioTrack.getSampleRate();
        int newRate = (int) ((float) sampleRate * rate / 1000f);
        if (newRate <= 0 || newRate > (AudioTrack.getNativeOutputSampleRate(mStreamType) * 2)) {
            throw new IllegalArgumentException();
        }
        mAudioTrack.setPlaybackRate(newRate);
        Log.d(TAG, "setRate() sampleRate: " + sampleRate + ", newRate: " + newRate);
    }

    /**
     * Inverse of setRate, truncated by integer division: 72000 * 1000 / 48000 = 1500.
     */
    public final int getRate() {
        if (mAudioTrack == null) {
            throw new IllegalStateException();
        }
        int sampleRate = mAudioTrack.getSampleRate();
        int playbackRate = mAudioTrack.getPlaybackRate();
        int rate = playbackRate * 1000 / sampleRate;
        Log.d(TAG, "getRate() sampleRate: " + sampleRate + ", playbackRate: " + playbackRate);
        return rate;
    }

    /**
     * A fixed range of 100 to 2000 thousandths, i.e. 0.1x to 2x; the track only has to exist.
     */
    public final int[] getRateChangeCaps() {
        if (mAudioTrack == null) {
            throw new IllegalStateException();
        }
        int minRate = 100;
        int maxRate = 2000;
        return new int[] { minRate, maxRate };
    }

    /**
     * Throws when no post-processor exists, and otherwise asks it for the requested interface.
     */
    public final synchronized <T> T getPostProcessorInterface(Class<T> classType) {
        if(mPostProcessor == null) {
            throw new RuntimeException(new IllegalStateException("PostProcessor is not available"));
        }

        return mPostProcessor.getExtraInterface(classType);
    }

    /**
     * An {@link AudioRenderer} internal audio frame holder. It manipulated a
     * {@link Queue} instance to hold audio frames and kept the size of current
     * length of audio chunk, that is, {@link #mDataLength}.
     *
     */
    static class AudioFrameHolder {
        /**
         * Sum of info.size over all queued frames, in bytes. add checks it before adding, so one
         * chunk may push it past mCapacity.
         */
        private int mDataLength = 0;
        private int mCapacity;
        private Queue<AudioFrame> mAudioFrameQueue = new LinkedList<AudioFrame>();

        private Lock mLock = new ReentrantLock();
        private final Condition mNotFullCond = mLock.newCondition(); // Used to
                                                                     // block
                                                                     // queue
                                                                     // adding
                                                                     // if
                                                                     // queue
                                                                     // full
        private final Condition mNotEmptyCond = mLock.newCondition(); // Used to
                                                                      // block
                                                                      // queue
                                                                      // polling
                                                                      // if
                                                                      // queue
                                                                      // empty

        AudioFrameHolder(int capacity) {
            mCapacity = capacity;
        }

        void changeCapapcity(int capacity) {
            mLock.lock();
            try {
                mCapacity = capacity;
                mAudioFrameQueue.clear();
                mDataLength = 0;
            } finally {
                mLock.unlock();
            }
        }

        /**
         * Waits while the queue is full, then queues a copy of the info. Returns false on
         * interrupt without queuing. With capacity 7680, 7000 queued and a 4096-byte chunk, the
         * chunk is added and the next add waits.
         */
        boolean add(BufferInfo bufInfo, byte[] chunk) {
            mLock.lock();
            try {
                while (mDataLength >= mCapacity) {
                    mNotFullCond.await();
                }
                mAudioFrameQueue.add(new AudioFrame(bufInfo, chunk)); // Blocking
                                                                      // operation
                                                                      // free.
                mDataLength += bufInfo.size;
                mNotEmptyCond.signal();

            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            } finally {
                mLock.unlock();
            }
            return true;
        }

        /**
         * Returns null at once on an empty queue, so a render task whose frame was removed by
         * clear() ends without blocking. Otherwise it copies the frame's info into bufInfo and
         * returns the data array.
         */
        byte[] poll(BufferInfo bufInfo) {
            mLock.lock();
            try {
                if (mAudioFrameQueue.size() <= 0) {
                    return null;
                }
                while (mDataLength == 0) {
                    mNotEmptyCond.await();
                }
                AudioFrame frame = mAudioFrameQueue.poll();
                bufInfo.set(frame.info.offset, frame.info.size, frame.info.presentationTimeUs,
                        frame.info.flags);
                mDataLength -= bufInfo.size;
                mNotFullCond.signal(); // Signal blocking add()
                return frame.chunk;

            } catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            } finally {
                mLock.unlock();
            }
        }

        /**
         * Wakes one producer blocked in add, since the queue is now empty.
         */
        void clear() {
            mLock.lock();
            try {
                mAudioFrameQueue.clear();
                mDataLength = 0;
                mNotFullCond.signal(); // Signal blocking add()
            } finally {
                mLock.unlock();
            }
        }

        /**
         * The info is copied, so callers may reuse their BufferInfo; the chunk array is kept as
         * given.
         */
        static class AudioFrame {
            public final BufferInfo info;
            public final byte[] chunk;

            AudioFrame(BufferInfo info, byte[] chunk) {
                this.info = CLMediaCodec.newBufferInfo(info); // Keep a copy of the buffer info
                this.chunk = chunk;
            }
        }
    }
}
