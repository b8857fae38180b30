/*
 * Plays a data source by pulling samples from a separate extractor per track through MediaCodec
 * decoders, each pipeline driven by its own HandlerThread that re-posts itself every few
 * milliseconds while the PLAYING flag is set. State flags in the shared StateSet are read and
 * changed by the caller's thread, the video thread and the audio thread, while mVideoLock and
 * mAudioLock guard each pipeline's codec, extractor and buffers. Callers set a data source, then
 * prepare or prepareAsync (which runs init on the video thread); start, seekTo and selectTrack
 * require PREPARED. A seek is staged through a SeekCommand: the video thread seeks and decodes a
 * frame near the target, then the audio thread seeks to that frame's time and finishes the seek.
 * Each decoded video frame is held, then rendered, dropped or kept for later by comparing its
 * timestamp with the audio clock or a system clock.
 */
package com.torletro.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.torletro.media.extra.AdvancedPlayer;
import com.torletro.media.utility.FrameCounter;
import com.torletro.media.utility.LimitingCounter;
import com.torletro.media.video.CLVideoView;
import com.torletro.media.video.VideoPresenter;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Two reentrant locks split the work: mVideoLock covers the video codec, extractor and held output
 * buffer, mAudioLock the audio codec, extractor and renderer, so the two event threads decode in
 * parallel.
 */
@TargetApi(16)
class MediaSession extends MediaSessionAdaptor implements AdvancedPlayer {
    /**
     * Each DEBUG_* flag is ANDed with DEBUG, so none can be true unless DEBUG is true.
     */
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_FPS = DEBUG && false;
    private static final boolean DEBUG_NO_AUDIO = DEBUG && false;
    private static final boolean DEBUG_NO_VIDEO = DEBUG && false;
    private static final boolean DEBUG_SEEK = DEBUG && false;
    private static final boolean DEBUG_SYNC = DEBUG && false;
    private static final boolean DEBUG_SEEK_OR_SYNC = DEBUG_SEEK || DEBUG_SYNC;
    private static final String TAG = "MediaSession";
    private static final int VIDEO_DECODE_TIMEOUT = 100;
    /**
     * Shared zero-length array reported before tracks are scanned, after stop, and when building
     * TrackInfo through reflection fails.
     */
    private static final MediaPlayer.TrackInfo[] EMPTY_TRACK_INFO = new MediaPlayer.TrackInfo[0];
    private static final CLVideoView.RenderMode DEFAULT_RENDER_MODE = CLVideoView.RenderMode.EGL_IMAGE_EXTERNAL;

    /**
     * Delay in milliseconds between audio events; postNextAudioEvent uses it to re-post the audio
     * loop.
     */
    public static final int AUDIO_EVENT_INTERVAL = 5;
    /**
     * Delay in milliseconds between video events; onVideoEvent also adds it to mWaitFirstFrameTime
     * once per event while the first frame is pending.
     */
    public static final int VIDEO_EVENT_INTERVAL = 10;
    /**
     * Limit passed to mOutOfSyncCounter; syncAVSample clears that counter each time it renders a
     * frame.
     */
    private static final int THRESHOLD_OUT_OF_SYNC = 5;
    // For detecting the audio/video data is out of sync in seek use.
    private static final long SEEK_WORKAROUND_THRESHOLD_US = 5 * 1000000;
    /**
     * Upper bound on decode attempts in the post-seek loop of onVideoEvent.
     */
    private static final int SEEK_WORKAROUND_ATTEMPTS = 10;

    /**
     * Every track initialization opens its own extractor from this source, so it must be set
     * before prepare.
     */
    protected DataSource mDataSource;

    /**
     * Flags shared by all threads; prepare blocks on it through waitNoneOf, and
     * prepareVideoPresenter and SurfaceCallback use WANT_SURFACE to hand a surface over.
     */
    protected final StateSet mState = new StateSet();
    protected MediaPlayer.TrackInfo[] mTrackInfo = EMPTY_TRACK_INFO;

    private int mAudioStreamType = AudioManager.STREAM_MUSIC;
    private final SystemTimeSource mSystemTimeSource = new SystemTimeSource();
    private final FrameCounter mFrameCounter = new FrameCounter(TAG);

    /**
     * -1 means no active track; onInit and onSelectAudioTrack set these.
     */
    protected int mActiveVideoIndex = -1;
    protected int mActiveAudioIndex = -1;

    /**
     * Index of a decoded video output buffer held but not yet rendered or released, or -1; holding
     * one buffer lets an early frame wait for a later video event.
     */
    private int mLastVideoOutputBufferIndex = -1;
    /**
     * Copy of the held buffer's info, because mVideoBufferInfo is overwritten by each dequeue;
     * reset to zeros whenever the held buffer is given back.
     */
    private final MediaCodec.BufferInfo mLastVideoOutputBufferInfo
            = new MediaCodec.BufferInfo();
    private final LimitingCounter mOutOfSyncCounter = new LimitingCounter(THRESHOLD_OUT_OF_SYNC);

    protected final ReentrantLock mAudioLock = new ReentrantLock();
    protected final ReentrantLock mVideoLock = new ReentrantLock();

    /**
     * Reused by every dequeueOutputBuffer call of each pipeline; the raw audio path fills
     * mAudioBufferInfo by hand.
     */
    private final MediaCodec.BufferInfo mAudioBufferInfo = new MediaCodec.BufferInfo();
    private final MediaCodec.BufferInfo mVideoBufferInfo = new MediaCodec.BufferInfo();

    private boolean mScreenOnWhilePlaying;
    private CLVideoView mVideoView;
    /**
     * Owns the surface the video decoder draws to; its render mode starts as DEFAULT_RENDER_MODE
     * and may switch to GLES20 in checkVideoPresenter.
     */
    protected final VideoPresenter mVideoPresenter = new VideoPresenter();
    protected CLVideoView.RenderMode mRenderMode = DEFAULT_RENDER_MODE;

    /**
     * When the track is raw audio, no decoder is created and extractor samples go straight to the
     * renderer through mAudioRawBuffer.
     */
    private boolean mAudioIsRaw;
    private ByteBuffer mAudioRawBuffer;
    private MediaFormat mVideoInputFormat;
    private MediaFormat mVideoOutputFormat;
    private MediaFormat mAudioOutputFormat;
    /**
     * seekToUs writes only the pending command; an event thread moves it to current when current
     * is null, so a newer request overwrites an older pending one and waits until the current seek
     * finishes.
     */
    private SeekCommand mPendingSeekCmd;
    private SeekCommand mCurrentSeekCmd;
    /**
     * Makes finishSeekIfNecessary send its notification and set FIRST_FRAME once per seekTo call;
     * onSeekTo resets it.
     */
    private boolean mSeekNotificationSent;
    /**
     * Zero leaves the decoder's default; a non-zero mode is applied only when the decoder is
     * configured with a surface.
     */
    private int mVideoScalingMode;

    /**
     * Volatile because the caller's thread writes the seek target here while the event threads
     * reset it to -1; a value of 0 or more is reported as the position until the next rendered
     * frame or audio buffer.
     */
    private volatile long mCurrentPosition = -1;
    /**
     * Milliseconds spent with FIRST_FRAME still set; above 100 onVideoEvent starts audio without
     * waiting for a frame.
     */
    private int mWaitFirstFrameTime;
    /**
     * Frames rendered since the last drop; a frame is dropped only when this is above zero, so two
     * frames in a row are never dropped for lateness.
     */
    private long mSinceLastDropped;
    protected int mVideoWidth;
    protected int mVideoHeight;
    /**
     * Largest duration in milliseconds seen across initialized tracks, kept by
     * updateMediaDuration; stop resets it to 0.
     */
    protected int mDuration;
    /**
     * Timestamp of the last audio buffer handed to the renderer.
     */
    private long mLastAudioTime;

    /**
     * Plays decoded audio and also serves as the TimeSource whenever getTimeSource picks it.
     */
    protected AudioRenderer mAudioRenderer;

    protected CLMediaCodec mAudioCodec;
    protected CLMediaExtractor mAudioSource;
    /**
     * Codec buffer arrays, fetched again after INFO_OUTPUT_BUFFERS_CHANGED and null when the
     * matching codec is absent.
     */
    protected ByteBuffer[] mAudioInputBuffers;
    private ByteBuffer[] mAudioOutputBuffers;
    protected CLMediaCodec mVideoCodec;
    protected CLMediaExtractor mVideoSource;
    protected ByteBuffer[] mVideoInputBuffers;
    private ByteBuffer[] mVideoOutputBuffers;

    /**
     * Posted to the view so setKeepScreenOn runs on the view's thread; the screen stays on only
     * while playing with mScreenOnWhilePlaying set.
     */
    private final Runnable mUpdateSurfaceScreenOnTask = new Runnable() {
        @Override
        public void run() {
            if (mVideoView != null) {
                mVideoView.setKeepScreenOn(mScreenOnWhilePlaying && isPlaying());
            }
        }
    };
    /**
     * Holds the session only weakly, so a registered holder callback does not keep the session
     * alive.
     */
    private final SurfaceCallback mSurfaceCallback = new SurfaceCallback(this);
    private SurfaceHolder mSurfaceHolder;
    /**
     * Each handler runs on its own HandlerThread; initHandlers creates them lazily and
     * releaseTimers quits them and sets them to null.
     */
    private Handler mVideoEventHandler;
    private Handler mAudioEventHandler;

    public Set<StateSet.State> getState() {
        return mState.view();
    }

    @Override
    public boolean isPlaying() {
        return getState().contains(StateSet.State.PLAYING);
    }

    /**
     * Records one stream's end and, when both are at EOS, sets AT_EOS, pauses and posts message 2
     * once; a missing pipeline counts as already ended. Example: for an audio-only source the
     * first AUDIO_AT_EOS also sets VIDEO_AT_EOS and ends playback at once.
     */
    protected void checkAndNotifyStreamDoneEvent(StateSet.State newState) {
        Log.d(TAG, "checkAndNotifyStreamDoneEvent " + newState);

        // Keeps repeated EOS reports from the decode loops from pausing and notifying again.
        if (mState.contains(StateSet.State.AT_EOS)) {
            return;
        }

        mState.add(newState);
        if (!isAudioTopologyComplete()) {
            mState.add(StateSet.State.AUDIO_AT_EOS);
        }
        if (!isVideoTopologyComplete()) {
            mState.add(StateSet.State.VIDEO_AT_EOS);
        }
        if (!mState.contains(StateSet.State.AT_EOS) &&
                mState.contains(StateSet.State.AUDIO_AT_EOS) &&
                mState.contains(StateSet.State.VIDEO_AT_EOS)) {
            Log.d(TAG, "AT_EOS");
            mState.add(StateSet.State.AT_EOS);
            pause();
            mHandler.sendEmptyMessage(2);
        }
    }

    /**
     * The video side counts as present only with a chosen track and a live decoder.
     */
    private boolean isVideoTopologyComplete() {
        return (mActiveVideoIndex >= 0 && mVideoCodec != null);
    }

    /**
     * Raw audio has no codec, so a renderer plus either raw mode or a codec is enough.
     */
    private boolean isAudioTopologyComplete() {
        return (mActiveAudioIndex >= 0 && (mAudioIsRaw || (mAudioCodec != null)) && mAudioRenderer != null);
    }

    /**
     * Any seek whose video stage has not run yet, regardless of type.
     */
    private boolean needSeekVideo() {
        return mCurrentSeekCmd != null &&
                (mCurrentSeekCmd.getProgress() == SeekProgress.INITIAL);
    }

    /**
     * VIDEO_ONLY never seeks audio; other types do so after the video stage, or at once when there
     * is no video pipeline to run it.
     */
    private boolean needSeekAudio() {
        return mCurrentSeekCmd != null &&
                (EnumSet.of(SeekType.VIDEO_AUDIO, SeekType.VIDEO_AUDIO_PREVIOUS_SYNC).contains(mCurrentSeekCmd.getType())) &&
                ((mCurrentSeekCmd.getProgress() == SeekProgress.VIDEO_FRAME_SEEKED) || !isVideoTopologyComplete());
    }

    /**
     * Starts a named HandlerThread and binds a handler on its looper to the callback; the thread
     * ends only when its looper is quit.
     */
    private static Handler newHandlerThread(String name, Handler.Callback callback) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return new Handler(thread.getLooper(), callback);
    }

    /**
     * Safe to call again after stop, because releaseTimers nulls the handlers; onInitHandlers runs
     * on every call with both loopers.
     */
    private void initHandlers() {
        if (mVideoEventHandler == null) {
            mVideoEventHandler = newHandlerThread(TAG + ".Video", new VideoEventHandler());
        }

        if (mAudioEventHandler == null) {
            mAudioEventHandler = newHandlerThread(TAG + ".Audio", new AudioEventHandler());
        }

        onInitHandlers(mAudioEventHandler.getLooper(), mVideoEventHandler.getLooper());
    }

    /**
     * Posts only while PLAYING, so the video loop stops on its own once pause clears that flag.
     */
    private void postNextVideoEvent(int delayMillis) {
        if (mState.contains(StateSet.State.PLAYING)) {
            mVideoEventHandler.sendEmptyMessageDelayed(VideoEventHandler.PROCESS_VIDEO, delayMillis);
        }
    }

    /**
     * Same self-stopping rule as the video loop, with its own interval.
     */
    private void postNextAudioEvent(int delayMillis) {
        if (mState.contains(StateSet.State.PLAYING)) {
            mAudioEventHandler.sendEmptyMessageDelayed(AudioEventHandler.PROCESS_AUDIO, delayMillis);
        }
    }

    /**
     * Callers must ensure mSurfaceHolder is non-null.
     */
    private boolean isValidSurface() {
        Surface s = mSurfaceHolder.getSurface();
        return s != null && s.isValid();
    }

    /**
     * Runs on the video thread during init and blocks, holding this object's monitor only while
     * waiting, until SurfaceCallback removes WANT_SURFACE and calls notifyAll; the loop re-checks
     * the surface after every wakeup. Without a holder it returns at once. An interrupt propagates
     * to init, which cancels preparation.
     */
    private synchronized void prepareVideoPresenter() throws InterruptedException {
        mRenderMode = DEFAULT_RENDER_MODE;
        mVideoPresenter.setRenderMode(mRenderMode);
        setSurfaceHolder(mVideoPresenter.getSurfaceHolder());

        if (mSurfaceHolder != null && !isValidSurface()) {
            Log.w(TAG, "Surface is not avaliable yet!");
            mState.add(StateSet.State.WANT_SURFACE);
            while (!isValidSurface()) {
                wait();
            }
            Log.i(TAG, "Surface is avaliable now, here we go!");
        }
    }

    /**
     * Runs after onInit has created the decoder, since only then is it known whether the codec can
     * render to the input surface.
     */
    private void checkVideoPresenter() {
        // Fall back to GLES20 rendering of RGB frames when the codec cannot render to the input surface.
        if (mVideoCodec != null && !mVideoCodec.canRenderToInputSurface()) {
            mRenderMode = CLVideoView.RenderMode.GLES20;
            mVideoPresenter.setRenderMode(mRenderMode);
            setSurfaceHolder(mVideoPresenter.getSurfaceHolder());
        }
    }

    /**
     * Both arrays become null when the codec is gone, which uninitAudioStream relies on.
     */
    private void initAudioBuffers() {
        mAudioInputBuffers = (mAudioCodec == null) ? null : mAudioCodec.getInputBuffers();
        mAudioOutputBuffers = (mAudioCodec == null) ? null : mAudioCodec.getOutputBuffers();
    }

    private void initVideoBuffers() {
        mVideoInputBuffers = (mVideoCodec == null) ? null : mVideoCodec.getInputBuffers();
        mVideoOutputBuffers = (mVideoCodec == null) ? null : mVideoCodec.getOutputBuffers();
    }

    /**
     * Runs on the video thread from the INIT message. On success it moves PREPARING to PREPARED,
     * posts message 1 and, when an audio track is active, message 200 with 5203 and the track
     * index; any throwable instead moves PREPARING to PREPARE_CANCELLED and posts message 100.
     * Both paths clear PREPARING, which releases a blocked prepare().
     */
    private void init() {
        try {
            prepareVideoPresenter();

            // At this point, mVideoPresenter holds a valid Surface -- except when we have no video at all.

            // Initialize internal components here if necessary
            onInit();

            checkVideoPresenter();

            mState.remove(StateSet.State.PREPARING);
            mState.add(StateSet.State.PREPARED);
            mHandler.sendEmptyMessage(1);
            if (mActiveAudioIndex >= 0)
                mHandler.sendMessage(mHandler.obtainMessage(200, 5203, mActiveAudioIndex));

        } catch (Throwable t) {
            Log.e(TAG, "init", t);
            mState.remove(StateSet.State.PREPARING);
            mState.add(StateSet.State.PREPARE_CANCELLED);

            mHandler.sendEmptyMessage(100);
        }
    }

    /**
     * Scans a throwaway extractor's tracks in order, trying audio tracks while mAudioRenderer is
     * null and video tracks until one initializes; failed indices are kept for logging and the
     * license check. It throws when neither audio nor video came up, or when audio is present but
     * a video track failed, yet accepts a source with audio and no video track at all.
     */
    protected void onInit() {
        Log.v(TAG, "onInit");

        CLMediaExtractor testExtractor = CLMediaExtractor.create(mDataSource);
        List<Integer> audioFailed = new ArrayList<Integer>();
        List<Integer> videoFailed = new ArrayList<Integer>();
        boolean hasVideoStream = false;
        for (int i = 0; i < testExtractor.getTrackCount(); i++) {
            MediaFormat format = testExtractor.getTrackFormat(i);

            if (mAudioRenderer == null && CLMediaFormat.isAudio(format)) {
                if (!initAudioStream(i, format)) {
                    audioFailed.add(i);
                    // A track is either audio or video, so after a failed audio attempt the video
                    // check for the same index is skipped.
                    continue;
                } else {
                    mActiveAudioIndex = i;
                    Log.d(TAG, "[onInit] mActiveAudioIndex: " + i);
                }
            }

            if (!hasVideoStream && CLMediaFormat.isVideo(format)) {
                if (!initVideoStream(i, format)) {
                    videoFailed.add(i);
                    continue;
                } else {
                    mActiveVideoIndex = i;
                    hasVideoStream = true;
                    Log.d(TAG, "[onInit] mActiveVideoIndex: " + i);
                }
            }

            // Stops scanning early once both pipelines are set up.
            if (mAudioRenderer != null && hasVideoStream) {
                //Both suitable audio and video tracks were found or set already -- stop searching
                break;
            }
        }

        Log.w(TAG, "init fail tracks A = " + audioFailed + ", V = " + videoFailed);
        if (!hasVideoStream) {
            // We can still work without a video stream
            if (mAudioRenderer == null) {
                // If both audio and video stream is missing, it's really an internal error.
                throw new IllegalStateException("No vaild audio and video stream.");
            } else if (!videoFailed.isEmpty()) {
                throw new IllegalStateException("No vaild video stream.");
            }
        }

        // Scanning track information
        mTrackInfo = createTrackInfo();

        // Only while no audio renderer exists, the first failed audio track whose canonical type
        // is gated by in-app purchase posts message 100 with 5204 and the component ordinal; the
        // break limits this to one message.
        for (int audioFailedTrack : audioFailed) {
            String mime = ContentType.getCanonicalType(testExtractor.getTrackFormat(audioFailedTrack).getString(MediaFormat.KEY_MIME));

            if (mAudioRenderer == null && StaticConfig.hasInAppPurchase(mime)) {
                mHandler.sendMessage(mHandler.obtainMessage(100,
                        5204,
                        InsufficientLicenseException.Component.of(mime).ordinal()));
                break;
            }
        }
        testExtractor.release();
        dumpTopologyInfo("onInit done");
    }

    /**
     * Logs the current pipelines; the catch keeps any failure of these lookups, such as a null
     * codec for raw audio, from reaching the caller, and skips the remaining lines.
     */
    private void dumpTopologyInfo(String prefix) {
        try {
            Log.d(TAG, "==========" + prefix + "==========");
            if (mActiveVideoIndex != -1) {
                Log.d(TAG, "[Video] Track index: " + mActiveVideoIndex);
                Log.d(TAG, "[Video] Extractor: " + mVideoSource.toString());
                Log.d(TAG, "[Video] Codec: " + mVideoCodec.toString());
                if (mVideoInputFormat != null)
                    Log.d(TAG, "[Video] Input Format: " + mVideoInputFormat.toString());
                if (mVideoOutputFormat != null)
                    Log.d(TAG, "[Video] Output Format: " + mVideoOutputFormat.toString());
            }
            if (mActiveAudioIndex != -1) {
                Log.d(TAG, "[Audio] Track index: " + mActiveAudioIndex);
                Log.d(TAG, "[Audio] Extractor: " + mAudioSource.toString());
                Log.d(TAG, "[Audio] Codec: " + mAudioCodec.toString());
                if (mAudioOutputFormat != null)
                    Log.d(TAG, "[Audio] Output Format:" + mAudioOutputFormat.toString());
            }
            Log.d(TAG, "=================================");
        } catch (Throwable t) {
            // diagnostics only; failures are ignored
        }
    }

    /**
     * Blocks up to 15,000 ms until PREPARING is cleared, which happens on both success and
     * failure, so returning does not prove PREPARED; calling it on the video event thread would
     * block the INIT message it waits for.
     */
    @Override
    public void prepare() {
        prepareAsync();
        if (!mState.waitNoneOf(15000L, StateSet.State.PREPARING)) {
            throw new IllegalStateException("prepare() timeout!");
        }
    }

    /**
     * Resets the preparation flags before queuing INIT, so a repeat call after a cancelled prepare
     * starts clean.
     */
    @Override
    public synchronized void prepareAsync() {
        initHandlers();

        mState.add(StateSet.State.PREPARING);
        mState.remove(StateSet.State.PREPARED);
        mState.remove(StateSet.State.PREPARE_CANCELLED);
        mVideoEventHandler.sendEmptyMessage(VideoEventHandler.INIT);
    }

    /**
     * Raw audio allocates an 8192-byte direct buffer and no codec; other types create a decoder,
     * returning false only if creation throws IllegalStateException, then configure it without a
     * surface and start it. Other exceptions propagate to the caller's catch.
     */
    private boolean initAudioDecoder(MediaFormat audioFormat) {
        String mime = audioFormat.getString(MediaFormat.KEY_MIME);
        Log.d(TAG, String.format("MIME TYPE: %s", mime));
        if (MediaFormat.MIMETYPE_AUDIO_RAW.equals(mime)) {
            mAudioIsRaw = true;
            final int AUDIO_RAW_BUFFER_SIZE = 8192;
            mAudioRawBuffer = ByteBuffer.allocateDirect(AUDIO_RAW_BUFFER_SIZE);
        } else {
            mAudioIsRaw = false;
            try {
                mAudioCodec = CLMediaCodec.createDecoderByType(mime);
            } catch (IllegalStateException ex) {
                Log.d(TAG, "Cannot decode " + mime);
                return false;
            }
            updateMediaDuration(audioFormat);

            mAudioCodec.configure(audioFormat, null, null, 0);
            mAudioCodec.start();

            initAudioBuffers();
        }
        return true;
    }

    /**
     * Opens a dedicated extractor with only this track selected, so audio reads never interleave
     * with video samples.
     */
    private boolean initAudioStream(int index, MediaFormat audioFormat) {
        CLMediaExtractor extractor = CLMediaExtractor.create(mDataSource);
        extractor.selectTrack(index);

        return initAudioStream(extractor, audioFormat);
    }

    /**
     * Tears down the current audio pipeline under the lock and builds a new one from the extractor
     * and format. Failures after PREPARED are reported through mHandler (message 100 with 5203 for
     * a decoder failure, with 5204 and the component ordinal for a license failure); before
     * PREPARED they only return false so onInit can collect them.
     */
    protected final boolean initAudioStream(CLMediaExtractor extractor, MediaFormat audioFormat) {
        mAudioLock.lock();
        try {
            uninitAudioStream();

            if (!initAudioDecoder(audioFormat) && mState.contains(StateSet.State.PREPARED)) {
                mHandler.sendMessage(mHandler.obtainMessage(100, 5203, 0));

                uninitAudioStream();
                return false;
            }

            mAudioSource = extractor;
            mAudioRenderer = new AudioRenderer(mAudioStreamType, isVideoTopologyComplete());
            // A null output format means the renderer cannot play this format, so the renderer is
            // released and the track rejected.
            mAudioOutputFormat = mAudioRenderer.InitAudioOutput(audioFormat, false);
            if (mAudioOutputFormat == null) {
                mAudioRenderer.release();
                mAudioRenderer = null;
                return false;
            }
        } catch (InsufficientLicenseException e) {
            if (mState.contains(StateSet.State.PREPARED)) {
                mHandler.sendMessage(mHandler.obtainMessage(100, 5204, e.getComponent().ordinal()));
            }
            return false;
        } catch (Throwable t) {
            Log.e(TAG, "initAudioStream catch Throwable: ", t);
            return false;
        } finally {
            uninitAudioStream();
            mAudioLock.unlock();
        }
        return true;
    }

    /**
     * Releases extractor, renderer and codec in that order, stopping the codec before release;
     * each step is skipped when already null, so calling it with nothing set up is harmless.
     */
    private void uninitAudioStream() {
        mAudioLock.lock();
        try {
            mAudioOutputFormat = null;
            mAudioIsRaw = false;
            mAudioRawBuffer = null;
            if (mAudioSource != null) {
                mAudioSource.release();
                mAudioSource = null;
            }

            if (mAudioRenderer != null) {
                mAudioRenderer.release();
                mAudioRenderer = null;
            }

            if (mAudioCodec != null) {
                mAudioCodec.stop();
                mAudioCodec.release();
                mAudioCodec = null;
            }
            // With mAudioCodec now null this nulls both buffer arrays.
            initAudioBuffers();
        } finally {
            mAudioLock.unlock();
        }
    }

    /**
     * Needs mVideoInputFormat set first. A null surface configures the decoder for ByteBuffer
     * output; the scaling mode only applies when drawing to a surface.
     */
    private boolean initVideoDecoder(Surface surface) {
        Log.d(TAG, "ENTER initVideoDecoder " + surface);

        String mime = mVideoInputFormat.getString(MediaFormat.KEY_MIME);
        Log.d(TAG, String.format("MIME TYPE: %s", mime));
        try {
            mVideoCodec = CLMediaCodec.createDecoderByType(mime);
        } catch (IllegalStateException ex) {
            Log.d(TAG, "Cannot decode " + mime);
            return false;
        }

        mVideoCodec.configure(mVideoInputFormat, surface, null, 0);
        if (surface != null && mVideoScalingMode != 0) {
            mVideoCodec.setVideoScalingMode(mVideoScalingMode);
        }
        mVideoCodec.start();

        initVideoBuffers();

        Log.d(TAG, "LEAVE initVideoDecoder");
        return true;
    }

    /**
     * The held output buffer is given back before stop and release, since a buffer can only be
     * returned to a live codec; afterwards releaseVideoFrame ignores calls because the codec is
     * null.
     */
    private void uninitVideoDecoder() {
        if (mVideoCodec == null) {
            return;
        }
        mVideoOutputFormat = null;
        releaseVideoFrame(mLastVideoOutputBufferIndex);
        mVideoCodec.stop();
        mVideoCodec.release();
        mVideoCodec = null;
        initVideoBuffers();
    }

    /**
     * Rebuilds the video decoder for a new surface and seeks to the presenter's position, clamped
     * to 0, so decoding restarts from a sync frame; it does nothing without a video format or when
     * the codec cannot render to its input surface. A null surface only tears the decoder down.
     */
    private void restartVideoDecoder(Surface surface) {
        mVideoLock.lock();
        try {
            if (mVideoInputFormat == null || !mVideoCodec.canRenderToInputSurface()) {
                return;
            }

            uninitVideoDecoder();

            if (surface == null) {
                return;
            }

            initVideoDecoder(surface);

            seekToUs(Math.max(mVideoPresenter.getCurrentPosition(), 0), SeekType.VIDEO_AUDIO);
        } finally {
            mVideoLock.unlock();
        }
    }

    /**
     * Opens a dedicated extractor with only this video track selected.
     */
    private boolean initVideoStream(int index, MediaFormat format) {
        CLMediaExtractor extractor = CLMediaExtractor.create(mDataSource);
        extractor.selectTrack(index);

        return initVideoStream(extractor, format);
    }

    /**
     * Builds the video pipeline under the lock, updating the duration and reporting the input
     * format's size once the decoder is running on the presenter's current surface, which may be
     * null.
     */
    protected final boolean initVideoStream(CLMediaExtractor extractor, MediaFormat format) {
        mVideoLock.lock();
        try {
            uninitVideoStream();

            mVideoSource = extractor;
            updateMediaDuration(format);
            mVideoInputFormat = format;

            if (!initVideoDecoder(mVideoPresenter.getSurface())) {
                return false;
            }

            notifyVideoSizeChanged(mVideoInputFormat);
        } catch (Throwable t) {
            Log.e(TAG, "initVideoStream", t);
            return false;
        } finally {
            uninitVideoStream();
            mVideoLock.unlock();
        }
        return true;
    }

    /**
     * Also zeroes the reported video size and clears the input format, so restartVideoDecoder does
     * nothing afterwards.
     */
    private void uninitVideoStream() {
        mVideoLock.lock();
        try {
            mVideoWidth = 0;
            mVideoHeight = 0;
            mVideoInputFormat = null;
            uninitVideoDecoder();

            if (mVideoSource != null) {
                mVideoSource.release();
                mVideoSource = null;
            }
        } finally {
            mVideoLock.unlock();
        }
    }

    /**
     * Called with the input format at setup and the output format when the decoder reports a
     * change; posts message 5 with width and height.
     */
    protected void notifyVideoSizeChanged(MediaFormat format) {
        mVideoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
        mVideoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
        mHandler.sendMessage(mHandler.obtainMessage(5, mVideoWidth, mVideoHeight));
    }

    /**
     * Rendering hands the codec, buffer and index to the presenter with the target time; otherwise
     * the buffer goes back to the codec without display.
     */
    private void renderAndReleaseVideoFrame(int index, boolean render, long systemTime) {
        if (render) {
            mVideoPresenter.render(mVideoCodec, mVideoOutputBuffers[index],
                                   index, systemTime);
        } else {
            mVideoCodec.releaseOutputBuffer(index, false);
        }
    }

    /**
     * Gives back one decoded buffer and keeps at most one held. With none held the index is
     * handled directly; if it is the held one that buffer is handled and the hold cleared;
     * otherwise the held buffer is released unrendered first. Example: held 3, call with 5: buffer
     * 3 is discarded, then 5 is rendered or released. A negative index or missing codec does
     * nothing.
     */
    private void releaseVideoFrame(int index, boolean render, long systemTime) {
        mVideoLock.lock();
        try {
            if (mVideoCodec == null || index < 0)
                return;

            if (mLastVideoOutputBufferIndex == -1) {
                renderAndReleaseVideoFrame(index, render, systemTime);
            } else if (index == mLastVideoOutputBufferIndex) {
                renderAndReleaseVideoFrame(mLastVideoOutputBufferIndex, render, systemTime);
                mLastVideoOutputBufferIndex = -1;
                mLastVideoOutputBufferInfo.set(0, 0, 0 , 0);
            } else {
                mVideoCodec.releaseOutputBuffer(mLastVideoOutputBufferIndex, false);
                mLastVideoOutputBufferIndex = -1;
                mLastVideoOutputBufferInfo.set(0, 0, 0 , 0);

                renderAndReleaseVideoFrame(index, render, systemTime);
            }
        } finally {
            mVideoLock.unlock();

        }
    }

    /**
     * Clearing mCurrentPosition makes position queries follow the presenter again instead of a
     * seek target.
     */
    private void renderVideoFrame(int index, long presentationTimeUs) {
        mCurrentPosition = -1;
        releaseVideoFrame(index, true, presentationTimeUs);
    }

    private void releaseVideoFrame(int index) {
        releaseVideoFrame(index, false, -1);
    }

    /**
     * One video tick on the video thread: adopts a pending seek, then either presents the held
     * frame or seeks/decodes to get one, and starts audio if no frame has appeared for over 100
     * ms. A return before the try skips the re-post, so a paused session stops ticking; every path
     * inside the try re-posts after VIDEO_EVENT_INTERVAL while PLAYING.
     */
    private void onVideoEvent() {
        if (!mState.contains(StateSet.State.PLAYING)) {
            Log.w(TAG, "[onVideoEvent] not playing");
            return;
        }

        mVideoLock.lock();
        try {
            if (mVideoSource == null || mVideoCodec == null) {
                Log.w(TAG, "[onVideoEvent] Video not ready");
                return;
            }

            // The video thread adopts seeks whenever a video pipeline exists; onAudioEvent adopts
            // them only when there is none.
            if (mCurrentSeekCmd == null) {
                mCurrentSeekCmd = mPendingSeekCmd;
                mPendingSeekCmd = null;
            }

            /**
             * Present the held frame unless a seek is still in progress or no output frame is held;
             * in that case seek first or decode more.
             */
            if ((mCurrentSeekCmd == null ||
                    mCurrentSeekCmd.getProgress() == SeekProgress.VIDEO_FRAME_SEEKED) &&
                    mLastVideoOutputBufferIndex != -1) {

                syncAVSample(mLastVideoOutputBufferInfo, mLastVideoOutputBufferIndex);
                return;
            } else {
                boolean onlyVideo = false;
                // Extractor mode by type: VIDEO_ONLY uses the next sync frame,
                // VIDEO_AUDIO_PREVIOUS_SYNC the previous one, VIDEO_AUDIO the closest.
                if (needSeekVideo()) {
                    onlyVideo = true;
                    final int seekMode;
                    switch (mCurrentSeekCmd.getType()) {
                        case VIDEO_ONLY:
                            seekMode = MediaExtractor.SEEK_TO_NEXT_SYNC;
                            break;
                        case VIDEO_AUDIO_PREVIOUS_SYNC:
                            seekMode = MediaExtractor.SEEK_TO_PREVIOUS_SYNC;
                            break;
                        default:
                            seekMode = MediaExtractor.SEEK_TO_CLOSEST_SYNC;
                    }
                    // The held buffer must go back before flush, which invalidates all of the
                    // codec's buffer indices.
                    releaseVideoFrame(mLastVideoOutputBufferIndex);
                    mVideoCodec.flush();
                    long seekTo = mCurrentSeekCmd.getTargetTimeUs();
                    Log.d(TAG, "[onVideoEvent] seek video to " + seekTo + " us");
                    mVideoSource.seekTo(seekTo, seekMode);
                    // This is a workaround solution that the input buffer from video
                    // source is out of sync with the target timestamp.
                    for (int i = 0; i < SEEK_WORKAROUND_ATTEMPTS; i++) {
                        releaseVideoFrame(mLastVideoOutputBufferIndex);

                        // Each attempt first queues one sample and polls without waiting; if no
                        // frame comes, it queues every free input buffer and waits up to 500 ms. A
                        // frame within SEEK_WORKAROUND_THRESHOLD_US of the target, or
                        // VIDEO_AT_EOS, ends the loop; a miss retries, up to 10 times.
                        drainVideoInputBuffer(false);
                        int outIndex = fillVideoOutputBuffer(0);
                        if (outIndex < 0) {
                            drainVideoInputBuffer(true);
                            outIndex = fillVideoOutputBuffer(500000);
                        }

                        if (outIndex < 0) {
                            Log.w(TAG, "[onVideoEvent] The decoder can not decode new frame");
                            continue;
                        }

                        if (mState.contains(StateSet.State.VIDEO_AT_EOS)
                                || (Math.abs(mLastVideoOutputBufferInfo.presentationTimeUs - seekTo) < SEEK_WORKAROUND_THRESHOLD_US))
                            break;

                        Log.w(TAG, "[onVideoEvent] The decoder sent a buffer before seek. presentationTimeUs: " + mLastVideoOutputBufferInfo.presentationTimeUs);
                    }

                    // Both clocks move to the frame actually found, and recording its time makes
                    // getTargetTimeUs give that time to the audio seek.
                    if (mLastVideoOutputBufferIndex >= 0) {
                        mSystemTimeSource.seekTo(mLastVideoOutputBufferInfo.presentationTimeUs);
                        if (mAudioRenderer != null)
                            mAudioRenderer.seekTo(mLastVideoOutputBufferInfo.presentationTimeUs);
                        mCurrentSeekCmd.setSeekedVideoTimeUs(mLastVideoOutputBufferInfo.presentationTimeUs);
                        Log.d(TAG, "[onVideoEvent] seek video completed at " + mCurrentSeekCmd.getSeekedVideoTimeUs());
                    } else {
                        Log.w(TAG, "[onVideoEvent] decoding timed out after seek video!");
                    }

                    // When audio must follow, the audio thread calls finishSeekIfNecessary after
                    // its own seek; otherwise this thread finishes the seek.
                    if ((mCurrentSeekCmd.getType() != SeekType.VIDEO_ONLY) && (mAudioRenderer != null)) {
                        // The audio thread finishes the seek once audio has been seeked too.
                        onlyVideo = false;
                    }

                    mCurrentSeekCmd.setProgress(SeekProgress.VIDEO_FRAME_SEEKED);
                } else {
                    // Normal tick: queue one sample and poll one frame without blocking, so a tick
                    // never waits on the decoder.
                    drainVideoInputBuffer(false);
                    fillVideoOutputBuffer(0);
                }

                syncAVSample(mLastVideoOutputBufferInfo, mLastVideoOutputBufferIndex);
                if (onlyVideo)
                    finishSeekIfNecessary();
            }

            // FIRST_FRAME is removed by syncAVSample once a frame is synced, so the wait counter
            // grows only while no frame has been shown: 10, 20 ... 110, starting audio on the
            // eleventh tick.
            if (mState.contains(StateSet.State.FIRST_FRAME)) {
                mWaitFirstFrameTime += VIDEO_EVENT_INTERVAL;
            } else {
                mWaitFirstFrameTime = 0;
            }

            if (!mState.contains(StateSet.State.AUDIO_RUNNING) && (mWaitFirstFrameTime > 100)) {
                startAudioPlayer();
            }
        } catch (Throwable t) {
            Log.e(TAG, "onVideoEvent", t);
            releaseVideoFrame(mLastVideoOutputBufferIndex);
            if (needSeekVideo())
                finishSeekIfNecessary();

            if (!mState.contains(StateSet.State.AUDIO_RUNNING)) {
                startAudioPlayer();
            }

            // Report the decode error on the video thread.
            mVideoEventHandler.sendEmptyMessageDelayed(VideoEventHandler.VIDEO_DECODE_ERROR, 0);

        } finally {
            postNextVideoEvent(VIDEO_EVENT_INTERVAL);
            mVideoLock.unlock();
        }
    }

    /**
     * One audio tick on the audio thread: seeks audio when the seek's video stage is done (or
     * there is no video), otherwise feeds all free input and plays one decoded buffer. Like the
     * video loop it re-posts after AUDIO_EVENT_INTERVAL while PLAYING, even after "Audio not
     * ready" or an error.
     */
    private void onAudioEvent() {
        if (!mState.contains(StateSet.State.PLAYING)) {
            Log.w(TAG, "[onAudioEvent] not playing");
            return;
        }

        mAudioLock.lock();
        try {
            if (mAudioSource == null || (!mAudioIsRaw && (mAudioCodec == null))) {
                Log.w(TAG, "[onAudioEvent] Audio not ready");
                return;
            }

            if (!isVideoTopologyComplete() && (mCurrentSeekCmd == null)) {
                mCurrentSeekCmd = mPendingSeekCmd;
                mPendingSeekCmd = null;
            }

            // The target is the video frame's time when the video stage recorded one, so audio
            // resumes where the picture did.
            if (needSeekAudio()) {
                if (mAudioCodec != null) mAudioCodec.flush();
                long seekTo = mCurrentSeekCmd.getTargetTimeUs();
                if (mAudioRenderer != null)
                    mAudioRenderer.seekTo(seekTo);

                Log.d(TAG, "[onAudioEvent] seek audio to " + seekTo + " us");
                mAudioSource.seekTo(seekTo, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                /*
                input buffer (i)
                timeout (j)
                output buffer (k)

                     -----------------------------------------------------------------
                    | i | j | k
                    |---|---|---|
                    | V | V | V | Normal operation
                    |   |   |   | (decoder is caching output buffer, waiting for us to pick it up)
                    |---|---|---|
                    | V | V | X | need to wait for next output buffer anyway..
                    |---|---|---|
                    | V | X | V | Possible to return to this state if
                    |   |   |   | decoder get to hold an input buffer for too long
                    |---|---|---|
                    | V | X | X | can happen
                    |---|---|---|
                    | X | V | V | can not happen
                    |---|---|---|
                    | X | V | X | can happen when audio stream ends
                    |---|---|---|
                    | X | X | V | can not happen (becuase if there isn't aavailable input buffers,
                    |---|---|---|  then it won't fill output buffer either)
                    | X | X | X | can happen. need to wait for next output buffer anyway..
                    |---|---|---|

                    |   |   |   | DeadLock!
                */
                // Note down that the code here is alraedy called from Event handler thread.

                if (!mState.contains(StateSet.State.SEEK_PREVIEW)) {
                    // Feeding every free input buffer before each 30 ms wait keeps the decoder
                    // supplied; the loop ends on the first output or on AUDIO_AT_EOS. Raw audio
                    // returns 0 at once, so it leaves after one read. During SEEK_PREVIEW audio is
                    // not decoded at all.
                    drainAudioInputBuffer(true);
                    do {
                        int outIndex = fillAudioOutputBuffer(30000);
                        if (outIndex >= 0) break;
                        drainAudioInputBuffer(true);
                    } while (!mState.contains(StateSet.State.AUDIO_AT_EOS));
                }
                Log.d(TAG, "[onAudioEvent] seek audio completed");

                mCurrentSeekCmd.setProgress(SeekProgress.AUDIO_FRAME_SEEKED);

                finishSeekIfNecessary();
            } else {
                if (!mState.contains(StateSet.State.SEEK_PREVIEW)) {
                    drainAudioInputBuffer(true);
                    fillAudioOutputBuffer(0);
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "onAudioEvent catch exception", t);

            // Finishing here keeps a failed audio seek from blocking later seeks, because
            // finishSeekIfNecessary always clears mCurrentSeekCmd.
            if (needSeekAudio()) {
                finishSeekIfNecessary();
            }

            // Drop the audio stream on the audio thread.
            mAudioEventHandler.sendEmptyMessageDelayed(AudioEventHandler.AUDIO_DECODE_ERROR, 0);

        } finally {
            postNextAudioEvent(AUDIO_EVENT_INTERVAL);
            mAudioLock.unlock();
        }
    }

    /**
     * Runs on the audio thread from SELECT_TRACK. It saves the position, tries the new track,
     * falls back to the previous track's format, and on total failure posts message 100 with 5203
     * and sets the index to -1; on success it seeks the audio extractor to the saved position and
     * posts message 200 with 5203 and the index.
     */
    private void onSelectAudioTrack(int index, MediaFormat format) {
        Log.d(TAG, "onSelectAudioTrack " + index);
        // The old format is read from the current extractor before it is torn down, so the
        // fallback can rebuild the previous track.
        MediaFormat prevFormat = mAudioSource.getTrackFormat(mActiveAudioIndex);

        mAudioLock.lock();
        try {
            if (index == mActiveAudioIndex) return;

            long curr = getCurrentPositionUs();
            boolean rval = initAudioStream(index, format);
            if (!rval) {
                rval = initAudioStream(mActiveAudioIndex, prevFormat);
            } else {
                mActiveAudioIndex = index;
            }

            if (!rval) {
                mHandler.sendMessage(mHandler.obtainMessage(100, 5203, 0));
                mActiveAudioIndex = -1;
            } else {
                mAudioSource.seekTo(curr, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                if (mActiveAudioIndex >= 0)
                    mHandler.sendMessage(mHandler.obtainMessage(200, 5203, mActiveAudioIndex));
            }

        } finally {
            // It's possible that neither initAudioStream finishes successfully, causing the audio
            // output format becomes null.  Caller must check this situation.
            dumpTopologyInfo("onSelectAudioTrack");
            mAudioLock.unlock();
        }
    }

    /**
     * Drops the whole audio pipeline; onAudioEvent then reports audio not ready, and getTimeSource
     * falls back to the system clock, so video keeps playing.
     */
    private void onAudioDecodeError() {
        //At this point, there's nothing we can do but just uninit to prevent job aborting.
        Log.w(TAG, "onAudioDecodeError need to uninit audio stream!");
        mVideoLock.lock();
        try {
            uninitAudioStream();
        } finally {
            mVideoLock.unlock();
        }
    }

    /**
     * Only reports the error through message 100; the video loop itself keeps running.
     */
    private void onVideoDecodeError() {
        Log.w(TAG, "onVideoDecodeError");
        mHandler.sendEmptyMessage(100);
    }

    /**
     * A sample track index of -1 means the extractor has no more samples, which marks video EOS
     * without touching the decoder.
     */
    protected void drainVideoInputBuffer(boolean forceWrite) {
        if (mVideoSource.getSampleTrackIndex() == -1) {
            Log.d(TAG, "[drainVideoInputBuffer] VIDEO_AT_EOS");
            checkAndNotifyStreamDoneEvent(StateSet.State.VIDEO_AT_EOS);
            return;
        }
        drainInputBuffer(mVideoSource, mVideoCodec, forceWrite);
    }

    /**
     * The EOS check runs before the raw check, so raw audio still ends; raw audio has no decoder
     * to feed.
     */
    protected void drainAudioInputBuffer(boolean forceWrite) {
        if (mAudioSource.getSampleTrackIndex() == -1) {
            Log.d(TAG, "[drainAudioInputBuffer] AUDIO_AT_EOS");
            checkAndNotifyStreamDoneEvent(StateSet.State.AUDIO_AT_EOS);
            return;
        }
        if (mAudioIsRaw) {
            return;
        }
        drainInputBuffer(mAudioSource, mAudioCodec, forceWrite);
    }

    /**
     * Moves samples from the extractor into free decoder input buffers, choosing the buffer array
     * by comparing the codec with mAudioCodec. With forceWrite false it queues at most one buffer;
     * with true it continues until no input buffer is free.
     */
    protected void drainInputBuffer(CLMediaExtractor source, CLMediaCodec codec, boolean forceWrite) {
        boolean audio = (codec == mAudioCodec);
        ByteBuffer[] buffers = audio ? mAudioInputBuffers : mVideoInputBuffers;
        boolean eos = false;
        while (true) {
            int index = codec.dequeueInputBuffer(0);
            if (index < 0) {
                // Decoder not ready.
                break;
            }

            ByteBuffer buffer = buffers[index];
            int size = source.readSampleData(buffer, 0);
            long timestampUs = 0;
            // A negative read means no more data, so an empty buffer flagged END_OF_STREAM is
            // queued instead of a sample.
            if (size < 0) {
                Log.d(TAG, "INPUT EOS");
                eos = true;
                size = 0;
            } else {
                timestampUs = source.getSampleTime();
            }

            int flags = 0;
            if ((source.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0)
                flags |= MediaCodec.BUFFER_FLAG_SYNC_FRAME;
            if (eos)
                flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            codec.queueInputBuffer(index, 0, size, timestampUs, flags);
            // Advancing only after real data keeps the extractor at the end once reached.
            if (!eos) {
                source.advance();
            }
            if (!forceWrite)
                break;
        }
    }

    /**
     * Polls one decoded frame for up to timeoutUs microseconds; a new frame replaces the held one,
     * which is released unrendered, so at most one stays held. Buffer and format changes refresh
     * state, a format change also updating the presenter and reported size. The raw codec result
     * is returned so callers can test for a frame.
     */
    private int fillVideoOutputBuffer(int timeoutUs) {
        int index = mVideoCodec.dequeueOutputBuffer(mVideoBufferInfo, timeoutUs);
        if (index >= 0) {
            releaseVideoFrame(mLastVideoOutputBufferIndex);
            mLastVideoOutputBufferIndex = index;
            CLMediaCodec.copyBufferInfo(mVideoBufferInfo, mLastVideoOutputBufferInfo);

        } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // no output yet
        } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            Log.d(TAG, "fillVideoOutputBuffer INFO_OUTPUT_BUFFERS_CHANGED");
            initVideoBuffers();

        } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            Log.d(TAG, "fillVideoOutputBuffer INFO_OUTPUT_FORMAT_CHANGED");
            mVideoOutputFormat = mVideoCodec.getOutputFormat();
            mVideoPresenter.onFormatChanged(mVideoOutputFormat);
            notifyVideoSizeChanged(mVideoOutputFormat);
            dumpTopologyInfo("INFO_OUTPUT_FORMAT_CHANGED");
        }

        if ((mVideoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            checkAndNotifyStreamDoneEvent(StateSet.State.VIDEO_AT_EOS);
        }

        return index;
    }

    /**
     * Empty buffers, such as one carrying only an EOS flag, and a missing renderer are skipped.
     */
    private void renderAudioFrame(ByteBuffer buf, MediaCodec.BufferInfo info) {
        if (info.size <= 0 || mAudioRenderer == null) return; //empty buffer

        mLastAudioTime = info.presentationTimeUs;
        mAudioRenderer.render(info, buf);
    }

    /**
     * A decoded buffer is rendered and given straight back to the codec. On a format change the
     * renderer output is rebuilt; if that fails the renderer is dropped and later buffers are
     * decoded but skipped by renderAudioFrame.
     */
    private int fillAudioOutputBufferFromDecoder(int timeoutUs) {
        int index = mAudioCodec.dequeueOutputBuffer(mAudioBufferInfo, timeoutUs);

        if (index >= 0) {
            ByteBuffer outputBuffer = mAudioOutputBuffers[index];
            renderAudioFrame(outputBuffer, mAudioBufferInfo);

            mAudioCodec.releaseOutputBuffer(index, false);

        } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // no output yet
        } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            Log.d(TAG, "[fillAudioOutputBuffer] INFO_OUTPUT_BUFFERS_CHANGED");
            initAudioBuffers();
        } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            Log.d(TAG, "[fillAudioOutputBuffer] INFO_OUTPUT_FORMAT_CHANGED");
            if (mAudioRenderer != null) {
                mAudioOutputFormat = mAudioRenderer.InitAudioOutput(mAudioCodec.getOutputFormat(), true);
                if (mAudioOutputFormat == null) {
                    mAudioRenderer.release();
                    mAudioRenderer = null;
                }
            }
        }

        return index;
    }

    /**
     * Raw path: reads one sample into mAudioRawBuffer, flags END_OF_STREAM on a negative size, and
     * advances after a successful read so the next call gets the next sample.
     */
    private void fillAudioOutputBufferFromExtractor() {
        mAudioBufferInfo.flags = 0;
        mAudioBufferInfo.offset = 0;
        mAudioBufferInfo.size = mAudioSource.readSampleData(mAudioRawBuffer, 0);
        if (mAudioBufferInfo.size < 0) {
            mAudioBufferInfo.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            return;
        }

        mAudioBufferInfo.presentationTimeUs = mAudioSource.getSampleTime();
        mAudioSource.advance(); //important!

        renderAudioFrame(mAudioRawBuffer, mAudioBufferInfo);
    }

    /**
     * Clears any seek target held in mCurrentPosition, since audio is now moving; the raw path
     * always returns 0, which callers treat as output produced.
     */
    private int fillAudioOutputBuffer(int timeoutUs) {
        mCurrentPosition = -1;
        int result = 0;
        if (mAudioIsRaw) {
            fillAudioOutputBufferFromExtractor();
        } else {
            result = fillAudioOutputBufferFromDecoder(timeoutUs);
        }

        if ((mAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            checkAndNotifyStreamDoneEvent(StateSet.State.AUDIO_AT_EOS);
        }

        return result;
    }

    /**
     * The audio renderer drives timing only while it exists, is started and its stream has not
     * ended; otherwise the system clock does.
     */
    private TimeSource getTimeSource() {
        if (mAudioRenderer == null ||
                mState.contains(StateSet.State.AUDIO_AT_EOS) ||
                !mState.contains(StateSet.State.AUDIOPLAYER_STARTED)) {
            return mSystemTimeSource;
        }

        return mAudioRenderer;
    }

    /**
     * Decides the fate of the held frame. lateBy is clock minus frame time: above 40,000 us (with
     * at least one frame rendered since the last drop) the frame is dropped; below -10,000 us it
     * stays held for a later tick; otherwise it is rendered. Example: clock 1,050,000, frame
     * 1,000,000 gives 50,000, dropped; clock 1,000,000, frame 1,020,000 gives -20,000, kept.
     */
    private void syncAVSample(MediaCodec.BufferInfo info, int index) {
        if (info == null || index == -1) {
            return;
        }

        if (!mState.contains(StateSet.State.AUDIO_RUNNING)) {
            startAudioPlayer();
        }

        long presentationTimeUs = info.presentationTimeUs;

        // The first frame after start or a seek sets the system clock to its own timestamp, so it
        // is never judged late.
        if (mState.contains(StateSet.State.FIRST_FRAME)) {
            mState.remove(StateSet.State.FIRST_FRAME);
            mSystemTimeSource.seekTo(info.presentationTimeUs);
            mSinceLastDropped = 0;
        }

        TimeSource currentTimeSource = getTimeSource();
        long systemTimeUs = currentTimeSource.getCurrentPosition();
        long lateByUs = systemTimeUs - info.presentationTimeUs;

        // The system clock follows the audio clock, so falling back to it later continues from the
        // same time.
        if (currentTimeSource != mSystemTimeSource) {
            mSystemTimeSource.seekTo(systemTimeUs);
        }

        if (lateByUs > 40000 && mSinceLastDropped > 0) {
            // comparison  of usec
            Log.w(TAG, "[syncAVSample] we're late by " + lateByUs + " us, dropping one after " + mSinceLastDropped + " frames");
            releaseVideoFrame(index);
            mSinceLastDropped = 0;
            return;
        } else if (lateByUs < -10000) {
            // too early: keep the frame for a later event
            return;
        }

        mOutOfSyncCounter.clear();
        mSinceLastDropped++;
        renderVideoFrame(index, presentationTimeUs);
    }

    /**
     * Ends the current seek; the finally clears mCurrentSeekCmd on every path. VIDEO_ONLY seeks
     * end silently; others finish the renderer seek, pause after a preview seek so one frame is
     * shown, and once per seekTo set FIRST_FRAME and post message 4.
     */
    private void finishSeekIfNecessary() {
        if (mCurrentSeekCmd == null) return;

        try {
            if (mCurrentSeekCmd.getType() == SeekType.VIDEO_ONLY) {
                // Video seek only does not have either audio or video being stop.
                // Don't care the previous seek state now.
                return;
            }
            if (mAudioRenderer != null) mAudioRenderer.finishSeeking();
            if (mState.contains(StateSet.State.SEEK_PREVIEW)) {
                pause();
            }

            if (!mSeekNotificationSent) {
                mSeekNotificationSent = true;
                mState.add(StateSet.State.FIRST_FRAME);
                mHandler.sendEmptyMessage(4);
            }
        } finally {
            mCurrentSeekCmd = null;
        }
    }

    /**
     * Requires PREPARED. Sets FIRST_FRAME so the first frame re-anchors the clock and kicks the
     * video loop at once; audio starts here only without video, otherwise the video path starts
     * it. A start at the end replays from 0, and since PLAYING is already set that seek does not
     * start a preview.
     */
    @Override
    public synchronized void start() {
        ensurePrepared();
        Log.d(TAG, "start in");
        mState.add(StateSet.State.FIRST_FRAME);
        mState.add(StateSet.State.PLAYING);

        updateSurfaceScreenOn();
        postNextVideoEvent(0);
        if (!isVideoTopologyComplete()) {
            startAudioPlayer();
        }

        if (mState.contains(StateSet.State.AT_EOS)) {
            seekToUs(0, SeekType.VIDEO_AUDIO);
        }
        Log.d(TAG, "start out");
    }

    /**
     * Only with video: SEEK_PREVIEW suppresses audio decoding and makes finishSeekIfNecessary
     * pause after the seek frame.
     */
    private synchronized void startSeekPreview() {
        if (!isVideoTopologyComplete()) return;
        mState.add(StateSet.State.SEEK_PREVIEW);
        start();
    }

    /**
     * Does nothing unless playing. Queued events are cleared before PLAYING is removed; a pending
     * seek stays in its fields and runs on the next start or preview.
     */
    @Override
    public synchronized void pause() {
        Log.d(TAG, "pause in");
        if (!mState.contains(StateSet.State.PLAYING)) return;
        clearAVEvents();

        if (mAudioRenderer != null) {
            mAudioRenderer.pause();
            mState.remove(StateSet.State.AUDIO_RUNNING);
        }
        mState.remove(StateSet.State.PLAYING);
        mState.remove(StateSet.State.SEEK_PREVIEW);

        updateSurfaceScreenOn();
        Log.d(TAG, "pause out");
    }

    /**
     * Clears every flag and quits both handler threads, so a later prepareAsync builds new ones;
     * both pipelines are torn down and track info reset.
     */
    @Override
    public synchronized void stop() {
        mState.clear();
        updateSurfaceScreenOn();
        mDuration = 0;
        releaseTimers();

        mVideoPresenter.clear();
        uninitVideoStream();
        uninitAudioStream();

        mTrackInfo = EMPTY_TRACK_INFO;
    }

    /**
     * Setting the holder to null also removes the surface callback and tears down the video
     * decoder.
     */
    @Override
    public synchronized void release() {
        Log.d(TAG, "release in");
        stop();
        mVideoPresenter.release();
        setSurfaceHolder(null);
        mHandler.removeCallbacksAndMessages(null);
        mVideoView = null;
        Log.d(TAG, "release out");
    }

    /**
     * Taking each lock waits for an event already running, whose finally block may re-post;
     * clearing afterwards removes that re-post as well.
     */
    private void clearAVEvents() {
        mVideoLock.lock();
        try {
            if (mVideoEventHandler != null) {
                mVideoEventHandler.removeCallbacksAndMessages(null);
            }
        } finally {
            mVideoLock.unlock();
        }

        mAudioLock.lock();
        try {
            if (mAudioEventHandler != null) {
                mAudioEventHandler.removeCallbacksAndMessages(null);
            }
        } finally {
            mAudioLock.unlock();
        }
    }

    /**
     * Quitting a looper discards its queued messages; nulling the handlers lets initHandlers
     * create new threads.
     */
    private void releaseTimers() {
        mVideoLock.lock();
        try {
            if (mVideoEventHandler != null) {
                mVideoEventHandler.getLooper().quit();
                mVideoEventHandler = null;
            }
        } finally {
            mVideoLock.unlock();
        }

        mAudioLock.lock();
        try {
            if (mAudioEventHandler != null) {
                mAudioEventHandler.getLooper().quit();
                mAudioEventHandler = null;
            }
        } finally {
            mAudioLock.unlock();
        }
    }

    /**
     * Both branches start the renderer; the first start also sets AUDIOPLAYER_STARTED, which
     * getTimeSource needs before using the audio clock. The audio loop is kicked at once.
     */
    private void startAudioPlayer() {
        if (mAudioRenderer == null) {
            return;
        }
        if (!mState.contains(StateSet.State.AUDIOPLAYER_STARTED)) {
            mAudioRenderer.start();
            mState.add(StateSet.State.AUDIOPLAYER_STARTED);
        } else {
            mAudioRenderer.start();
        }

        postNextAudioEvent(0);
        mState.add(StateSet.State.AUDIO_RUNNING);
    }

    @Override
    public int getVideoWidth() {
        return mVideoWidth;
    }

    @Override
    public int getVideoHeight() {
        return mVideoHeight;
    }

    @Override
    public final void seekTo(int timeMs) {
        ensurePrepared();
        onSeekTo(timeMs);
    }

    /**
     * The long cast comes before multiplying, so large times do not overflow int: 3,000,000 ms
     * becomes 3,000,000,000 us, above the int range.
     */
    protected void onSeekTo(int timeMs) {
        mSeekNotificationSent = false;
        seekToUs((long) timeMs * 1000L, SeekType.VIDEO_AUDIO);
    }

    /**
     * Clears all EOS flags so the decode loops run again, and while paused starts a preview so the
     * new frame appears; an audio-only session has no preview, so its seek waits for start. Until
     * a frame or audio buffer is produced, position queries report timeUs.
     */
    private synchronized void seekToUs(long timeUs, SeekType type) {
        mPendingSeekCmd = new SeekCommand(timeUs, type);
        mState.remove(StateSet.State.AT_EOS);
        mState.remove(StateSet.State.AUDIO_AT_EOS);
        mState.remove(StateSet.State.VIDEO_AT_EOS);

        if (!mState.contains(StateSet.State.PLAYING)) {
            startSeekPreview();
        }
        mCurrentPosition = timeUs;
    }

    /**
     * A pending seek target wins; otherwise the presenter's position (clamped to 0) with video,
     * the renderer's with audio only, else 0.
     */
    private long getCurrentPositionUs() {
        if (mCurrentPosition >= 0) {
            return mCurrentPosition;
        }

        long result = 0;
        if (isVideoTopologyComplete()) {
            result = Math.max(mVideoPresenter.getCurrentPosition(), 0);
        } else if (mAudioRenderer != null) {
            result = mAudioRenderer.getCurrentPosition();
        }

        return result;
    }

    /**
     * Integer division truncates microseconds to whole milliseconds.
     */
    @Override
    public int getCurrentPosition() {
        return (int) (getCurrentPositionUs() / 1000);
    }

    /**
     * Ignores a missing or negative duration and keeps the largest seen. Example: a track of
     * 61,500,000 us gives 61,500 ms; a later track of 61,480 ms leaves it at 61,500.
     */
    private void updateMediaDuration(MediaFormat audioFormat) {
        if (!audioFormat.containsKey(MediaFormat.KEY_DURATION)) {
            return;
        }
        long durUs = audioFormat.getLong(MediaFormat.KEY_DURATION);
        if (durUs < 0) {
            return;
        }
        int durMs = (int) (durUs / 1000);
        if (durMs > mDuration) {
            mDuration = durMs;
        }
    }

    @Override
    public int getDuration() {
        return mDuration;
    }

    /**
     * Both extractors open the same data source, so either one yields the full track list; the
     * video extractor is preferred.
     */
    protected List<MediaFormat> getTrackFormat() {
        List<MediaFormat> trackFormats = new ArrayList<MediaFormat>();
        CLMediaExtractor source = (mVideoSource != null ? mVideoSource : mAudioSource);
        if (source != null) {
            for (int i = 0; i < source.getTrackCount(); i++) {
                trackFormats.add(source.getTrackFormat(i));
            }
        }
        return trackFormats;
    }

    /**
     * Builds TrackInfo objects by writing a Parcel (count, then per track a non-null marker, the
     * track type and the language, "und" when absent) and reading it back through TrackInfo's
     * CREATOR obtained by reflection. A reflection failure yields the empty array; the parcel is
     * recycled either way.
     */
    private MediaPlayer.TrackInfo[] createTrackInfo() {
        // Seems there's no way to do this reasonably other than through hacks.
        Parcel p = Parcel.obtain();
        MediaPlayer.TrackInfo[] result = null;
        try {
            p.setDataPosition(0);

            List<MediaFormat> formats = getTrackFormat();
            p.writeInt(formats.size()); //write size

            for (MediaFormat format : formats) {
                // Write track header
                p.writeInt(2); // non-zero marks a non-null element for createTypedArray()

                if (CLMediaFormat.isAudio(format)) {
                    p.writeInt(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
                } else if (CLMediaFormat.isVideo(format)) {
                    p.writeInt(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO);
                } else {
                    p.writeInt(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_UNKNOWN);
                }

                if (format.containsKey(MediaFormat.KEY_LANGUAGE)) {
                    p.writeString(format.getString(MediaFormat.KEY_LANGUAGE));
                } else {
                    p.writeString("und");
                }

            }

            Field f;
            try {
                f = MediaPlayer.TrackInfo.class.getDeclaredField("CREATOR");
                f.setAccessible(true);
                Parcelable.Creator<MediaPlayer.TrackInfo> creator = (Parcelable.Creator<MediaPlayer.TrackInfo>) f.get(null);
                // Writing advanced the position, so it is rewound before the array is read back.
                p.setDataPosition(0);
                result = p.createTypedArray(creator);
            } catch (Throwable t) {
                Log.e(TAG, "Reflection access error", t);
                result = EMPTY_TRACK_INFO;
            }
        } finally {
            p.recycle();
        }
        return result;
    }

    @Override
    public MediaPlayer.TrackInfo[] getTrackInfo() {
        return mTrackInfo;
    }

    @Override
    public final synchronized void selectTrack(int index) {
        ensurePrepared();
        onSelectTrack(index);
    }

    /**
     * Ignored when there is no audio extractor or the track is not audio; an index past the track
     * count throws. The request goes to the front of the audio queue, so it runs before pending
     * audio ticks.
     */
    protected void onSelectTrack(int index) {
        Log.d(TAG, "selectTrack " + index);
        if (mAudioSource == null) {
            return;
        }
        if (index >= mAudioSource.getTrackCount()) {
            throw new IndexOutOfBoundsException("No such track!");
        }

        MediaFormat format = mAudioSource.getTrackFormat(index);

        if (!CLMediaFormat.isAudio(format)) {
            Log.w(TAG, "selectTrack: Track #" + index + " is not an audio track!");
            return;
        }
        mAudioEventHandler.sendMessageAtFrontOfQueue(mAudioEventHandler.obtainMessage(AudioEventHandler.SELECT_TRACK, index, 0, format));
    }

    @Override
    public final void deselectTrack(int index) {
        ensurePrepared();
        onDeselectTrack(index);
    }

    protected void onDeselectTrack(int index) {
        Log.w(TAG, "deselectTrack() is not supported by this backend. Use selectTrack() will deselect current selected track automatically.");
    }

    @Override
    public void setDataSource(DataSource source) {
        mDataSource = source;
    }

    /**
     * Read when an audio renderer is created, so a change takes effect on the next audio stream
     * setup.
     */
    @Override
    public void setAudioStreamType(int audioStreamType) {
        mAudioStreamType = audioStreamType;
    }

    @Override
    public void setVideoView(CLVideoView videoView) {
        mVideoView = videoView;
        mVideoPresenter.setVideoView(videoView);
    }

    /**
     * Only a change triggers an update; without a view the setting has no visible effect.
     */
    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        if (mScreenOnWhilePlaying != screenOn) {
            if (screenOn && mVideoView == null) {
                Log.w(TAG, "setScreenOnWhilePlaying(true) is ineffective without a VideoView");
            }
            mScreenOnWhilePlaying = screenOn;

            updateSurfaceScreenOn();
        }
    }

    /**
     * Without a view nothing is posted.
     */
    private void updateSurfaceScreenOn() {
        if (mVideoView != null) {
            mVideoView.post(mUpdateSurfaceScreenOnTask);
        }
    }


    /**
     * The presenter gets the surface first, then the decoder is rebuilt against it; a null surface
     * just stops video decoding.
     */
    @Override
    @Deprecated
    public synchronized void setSurface(Surface surface) {
        Log.w(TAG, "setSurface() is called! You must call it again whenever the surface is destroyed and/or created. Otherwise the video will stop!");
        // surface can be null.  This will serve as a signal for video decoder to stop.
        mVideoPresenter.setSurface(surface);
        restartVideoDecoder(surface);
    }

    @Override
    public synchronized void setDisplay(SurfaceHolder holder) {
        mVideoPresenter.setSurfaceHolder(holder);
        setSurfaceHolder(holder);
    }

    /**
     * The same holder is ignored. The surface callback moves to the new holder and the decoder
     * restarts on its current surface, or is torn down when the holder is null.
     */
    private void setSurfaceHolder(SurfaceHolder holder) {
        if (mSurfaceHolder == holder) {
            return;
        }

        if (mSurfaceHolder != null) {
            mSurfaceHolder.removeCallback(mSurfaceCallback);
        }

        mSurfaceHolder = holder;
        if (mSurfaceHolder != null) {
            mSurfaceHolder.addCallback(mSurfaceCallback);
            restartVideoDecoder(mSurfaceHolder.getSurface());

        } else {
            restartVideoDecoder(null);
        }
    }

    @Override
    public void setVideoScalingMode(int videoScalingMode) {
        Log.w(TAG, "setVideoScalingMode() is called, this feature may not play well with CLVideoView.");
        mVideoScalingMode = videoScalingMode;
    }

    /**
     * Guards the public calls that need decoders and tracks in place.
     */
    private void ensurePrepared() {
        if (!mState.contains(StateSet.State.PREPARED)) {
            throw new IllegalStateException("MediaSession has not been prepared yet!");
        }
    }

    public CLTimedTextRenderer getTimedTextRenderer() {
        return mVideoPresenter.getTimedTextRenderer();
    }

    /**
     * Rate control lives in the audio renderer, so a session without audio throws.
     */
    @Override
    public void setPlaybackRate(int rate) {
        if (mAudioRenderer == null) throw new IllegalStateException();
        mAudioRenderer.setRate(rate);
    }

    @Override
    public int getPlaybackRate() {
        if (mAudioRenderer == null) throw new IllegalStateException();
        return mAudioRenderer.getRate();
    }

    @Override
    public int[] getRateChangeCapability() {
        if (mAudioRenderer == null) throw new IllegalStateException();
        return mAudioRenderer.getRateChangeCaps();
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        throw new UnsupportedOperationException("setWakeMode() is unsupported!");
    }

    @Override
    public Bitmap captureFrame() {
        if (mVideoPresenter == null) {
            throw new RuntimeException(new IllegalStateException("VideoPresenter not available"));
        }
        return mVideoPresenter.captureFrame();
    }

    /**
     * Hook run on every initHandlers call with both event loopers; empty here.
     */
    protected void onInitHandlers(Looper audioLooper, Looper videoLooper) { }

    @Override
    public void fastSeekTo(int msec) {
        seekTo(msec);
    }

    @Override
    public void backwardStep() {
    }

    @Override
    public void forwardStep() {
    }

    /**
     * Runs on the audio event thread, so track switches and error teardown never overlap an audio
     * tick; unknown messages return false.
     */
    class AudioEventHandler implements Handler.Callback {
        private static final int PROCESS_AUDIO = 1;
        private static final int SELECT_TRACK = 2;
        private static final int AUDIO_DECODE_ERROR = 3;

        private AudioEventHandler() {
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case PROCESS_AUDIO:
                    onAudioEvent();
                    return true;
                case SELECT_TRACK:
                    onSelectAudioTrack(msg.arg1, (MediaFormat) msg.obj);
                    return true;
                case AUDIO_DECODE_ERROR:
                    onAudioDecodeError();
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * INIT runs on this thread too, so preparation finishes before the first video tick is
     * processed.
     */
    class VideoEventHandler implements Handler.Callback {
        private static final int PROCESS_VIDEO = 1;
        private static final int INIT = 2;
        private static final int VIDEO_DECODE_ERROR = 3;

        private VideoEventHandler() {
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case PROCESS_VIDEO:
                    onVideoEvent();
                    return true;
                case INIT:
                    init();
                    return true;
                case VIDEO_DECODE_ERROR:
                    onVideoDecodeError();
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Shared by the caller's thread and both event threads, so progress and times are read and
     * written under the command's monitor; the type is fixed at creation.
     */
    static class SeekCommand {
        private long mTargetTimeUs = -1L;
        private long mSeekedVideoTimeUs = -1L;
        private SeekProgress mProgress = SeekProgress.INITIAL;
        private final SeekType mType;

        public SeekCommand(long targetTimeUs, SeekType type) {
            this.mTargetTimeUs = targetTimeUs;
            this.mType = type;
        }

        synchronized void setProgress(SeekProgress progress) {
            mProgress = progress;
        }

        synchronized SeekProgress getProgress() {
            return mProgress;
        }

        SeekType getType() {
            return mType;
        }

        /**
         * Once the video stage records a frame time, that time replaces the request. Example:
         * target 10,000,000 us with the video landing on a sync frame at 9,600,000 makes audio
         * seek to 9,600,000.
         */
        synchronized long getTargetTimeUs() {
            return (mSeekedVideoTimeUs >= 0) ? mSeekedVideoTimeUs : mTargetTimeUs;
        }

        synchronized long getSeekedVideoTimeUs() {
            return mSeekedVideoTimeUs;
        }

        synchronized void setSeekedVideoTimeUs(long timeUs) {
            mSeekedVideoTimeUs = timeUs;
        }
    }

    /**
     * Picks the extractor seek mode for video in onVideoEvent and whether audio is seeked as well.
     */
    enum SeekType {
        VIDEO_AUDIO,

        // If a seek is necessary, find I-frame previous to the target timestamp.
        VIDEO_AUDIO_PREVIOUS_SYNC,

        VIDEO_ONLY,
    }

    /**
     * Stages move forward only: INITIAL, then the video stage, then the audio stage for types that
     * include audio.
     */
    enum SeekProgress {
        INITIAL,
        VIDEO_FRAME_SEEKED,
        AUDIO_FRAME_SEEKED,
    }

    /**
     * Forwards surface lifecycle events to the session; when the session has been collected it
     * removes itself from the holder.
     */
    static class SurfaceCallback implements SurfaceHolder.Callback {
        private final WeakReference<MediaSession> mSession;

        private SurfaceCallback(MediaSession session) {
            mSession = new WeakReference<MediaSession>(session);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d(TAG, "surfaceCreated");
            onNewSurface(holder, holder.getSurface());
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d(TAG, "surfaceDestroyed");
            onNewSurface(holder, null);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.d(TAG, "surfaceChanged format: " + format + " dimension: "+ width + "x" + height);
            if (mSession.get() == null) {
                holder.removeCallback(this);
            }
        }

        /**
         * Holds the session's monitor, the same one prepareVideoPresenter waits on. While
         * WANT_SURFACE is set a non-null surface wakes preparation; otherwise the decoder is
         * restarted on the new surface, or torn down when it is destroyed.
         */
        private void onNewSurface(SurfaceHolder holder, Surface surface) {
            MediaSession session = mSession.get();
            if (session == null) {
                holder.removeCallback(this);
                return;
            }

            synchronized (session) {
                if (session.mState.contains(StateSet.State.WANT_SURFACE)) {
                    if (surface != null) {
                        Log.d(TAG, "Got a surface!");
                        session.mState.remove(StateSet.State.WANT_SURFACE);
                        session.notifyAll();
                    }
                } else {
                    session.restartVideoDecoder(surface);
                }
            }
        }

    }

}
