/*
 * Plays a data source by reading samples from a CLMediaExtractor and feeding them to separate
 * audio and video CLMediaCodec decoders across three handler threads. The master thread runs init,
 * sample input, seeks, audio track switches and surface restarts; the video thread drains decoded
 * frames and times them against the audio renderer or a system clock; the audio thread drains
 * decoded audio into an AudioRenderer. The threads share the StateSet mState, the extractor and
 * the decoders, guarded by mMainLock, mVideoLock, mAudioLock and the session monitor. A seek is a
 * SeekCommand that the video and audio threads each mark done before the master thread finishes it
 * and reports completion. Callers must prepare() or prepareAsync() until PREPARED is set before
 * start, seek or selectTrack, and stop() quits the threads so the next prepare builds them again.
 */
package com.torletro.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Build;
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
import com.torletro.media.extra.AudioEqualizer;
import com.torletro.media.utility.FrameCounter;
import com.torletro.media.video.CLVideoView;
import com.torletro.media.video.VideoPresenter;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Besides the player methods, the class forwards equalizer calls to the audio renderer's
 * post-processor and exposes playback rate, frame capture and timed text through the renderer and
 * the VideoPresenter.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class MediaSession2 extends MediaSessionAdaptor implements AdvancedPlayer, AudioEqualizer {
    private static final String TAG = "MediaSession2";
    private static final boolean DMP_LOGO_BUILD = false;
    /**
     * Used together with the threshold below in onVideoEvent: during a normal (not fast) seek, a
     * first decoded frame whose time is 5 s or more from the target is passed over, at most 10
     * times per seek. Example: target 60,000,000 us and frame at 12,000,000 us differ by 48 s, so
     * the frame is skipped and the decoder polled again.
     */
    private static final int SEEK_WORKAROUND_ATTEMPTS = 10;
    private static final long SEEK_WORKAROUND_THRESHOLD_US = 5000000;  // 5 seconds

    /**
     * Shared zero-length result used before onInit, after stop, and when building TrackInfo
     * through reflection fails.
     */
    private static final MediaPlayer.TrackInfo[] EMPTY_TRACK_INFO = new MediaPlayer.TrackInfo[0];
    private static final int INVALID_TRACK_INDEX = -1;
    private static final int ANDROID_6_VERSION = 23;
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_NO_AUDIO = false;
    private static final boolean DEBUG_NO_VIDEO = false;
    private static final boolean DEBUG_SEEK = false;
    private static final boolean DEBUG_SEEK_OR_SYNC = false;
    private static final boolean DEBUG_SYNC = false;
    private static final boolean DEBUG_FPS = false;
    private final FrameCounter mFrameCounter = new FrameCounter(TAG);

    // State
    protected final StateSet mState = new StateSet();
    /**
     * Built once by onInit from every track format of the extractor, whether or not the track was
     * selected.
     */
    protected MediaPlayer.TrackInfo[] mTrackInfo = EMPTY_TRACK_INFO;

    // A/V Tracks Selections
    protected int mVideoTrackIndex = INVALID_TRACK_INDEX;
    /**
     * -1 means no track of that kind is selected; the topology checks also require a live decoder,
     * so an index alone does not make a stream active.
     */
    protected int mAudioTrackIndex = INVALID_TRACK_INDEX;

    // Audio
    private static final long AUDIO_EVENT_INTERVAL = 4;  // 4ms
    /**
     * Non-null from the moment onSeekInput flushes the decoders until finishSeekIfNecessary clears
     * it on the master thread; the video and audio threads read it to switch into their seek
     * paths.
     */
    private SeekCommand mCurrentSeekCmd;
    /**
     * Reset by onSeekTo and onFastSeekTo and set by notifySeekComplete, so each caller seek is
     * reported once. Internal seeks through seekToUs alone do not reset it, so they send no report
     * of their own once the flag is set.
     */
    private boolean mSeekNotificationSent;

    private int mAudioStreamType = AudioManager.STREAM_MUSIC;

    // Audio sync sampling
    private final SystemTimeSource mSystemTimeSource = new SystemTimeSource();

    // Private A/V
    private static final long VIDEO_EVENT_INTERVAL = 8;  // 8ms
    private static final CLVideoView.RenderMode DEFAULT_RENDER_MODE = CLVideoView.RenderMode.EGL_IMAGE_EXTERNAL;
    private long mLastAudioTime;
    /**
     * Frames rendered since the last drop; syncAVSample drops a late frame only when this is above
     * zero, and the first frame after a start or seek sets it to zero.
     */
    private long mSinceLastDropped;
    /**
     * Index of a decoded video output buffer that is held but not yet rendered or released;
     * INFO_TRY_AGAIN_LATER means no frame is held. At most one frame is held at a time.
     */
    private int mLastVideoOutputBufferIndex = MediaCodec.INFO_TRY_AGAIN_LATER;
    /**
     * Copy of the held frame's BufferInfo, kept apart from mVideoBufferInfo because the next
     * dequeue overwrites that one.
     */
    private final MediaCodec.BufferInfo mLastVideoOutputBufferInfo = new MediaCodec.BufferInfo();

    /**
     * Each handler runs on its own HandlerThread created by initHandlers; releaseTimers quits the
     * loopers and sets all three fields to null.
     */
    private Handler mMasterHandler;
    private Handler mVideoHandler;
    private Handler mAudioHandler;

    /**
     * Lock order used by onSeekInput is main, then video, then audio; onSelectAudioTrack takes
     * main then audio. New code that nests these locks has to keep the same order.
     */
    protected final Object mMainLock = new Object();
    // synchronize(mVideoLock) inside synchronize(mMainLock)
    protected final Object mAudioLock = new Object();
    protected final Object mVideoLock = new Object();

    // Audio
    protected ByteBuffer[] mAudioInputBuffers;
    private ByteBuffer[] mAudioOutputBuffers;
    private ByteBuffer mAudioRawBuffer;

    private final MediaCodec.BufferInfo mAudioBufferInfo = new MediaCodec.BufferInfo();
    private final MediaCodec.BufferInfo mVideoBufferInfo = new MediaCodec.BufferInfo();

    // Video
    protected final VideoPresenter mVideoPresenter = new VideoPresenter();
    /**
     * EGL_IMAGE_EXTERNAL by default; checkVideoPresenter switches to GLES20 when the video decoder
     * cannot render into the presenter's input surface.
     */
    protected CLVideoView.RenderMode mRenderMode = DEFAULT_RENDER_MODE;

    // Data source
    protected DataSource mDataSource;

    protected CLMediaCodec mAudioDecoder;
    protected CLMediaCodec mVideoDecoder;

    protected ByteBuffer[] mVideoInputBuffers;
    private ByteBuffer[] mVideoOutputBuffers;

    protected AudioRenderer mAudioRenderer;
    private CLVideoView mVideoView;

    /**
     * Holds the seek target in microseconds from seekToUs until an audio output pass or a rendered
     * video frame resets it to -1. Example: seekTo(30000) stores 30,000,000, and
     * getCurrentPosition answers 30000 until output flows again.
     */
    private volatile long mCurrentPosition = -1;

    protected int mVideoWidth;
    protected int mVideoHeight;
    /**
     * Duration in milliseconds; it only grows through updateMediaDuration and stop resets it to 0.
     */
    protected int mDuration;

    /**
     * Zero means no scaling mode was requested; initVideoDecoder applies a non-zero mode only when
     * configuring with a surface.
     */
    private int mVideoScalingMode;

    private boolean mScreenOnWhilePlaying;
    /**
     * Set after a message is placed at the front of the master queue, so the onProcessInput loop,
     * which runs inside a master message, yields and lets that message run.
     */
    private volatile boolean mHasUrgentEvent;

    private SurfaceHolder mSurfaceHolder;
    private MediaFormat mVideoInputFormat;
    private MediaFormat mVideoOutputFormat;
    protected CLMediaExtractor mExtractor;

    /**
     * Runs on the video view's thread; keep-screen-on is true only while the flag is set and
     * PLAYING is in the state.
     */
    private final Runnable mUpdateSurfaceScreenOnTask = new Runnable() {
        @Override
        public void run() {
            if (mVideoView != null) {
                mVideoView.setKeepScreenOn(
                        mScreenOnWhilePlaying && isPlaying());
            }
        }
    };
    /**
     * The callback keeps only a weak reference to this session, so registering it on a
     * SurfaceHolder does not keep the session reachable.
     */
    private final SurfaceCallback mSurfaceCallback = new SurfaceCallback(this);

    /* Handlers */
    static class SeekCommand {
        /**
         * The done flags are written from the audio and video threads and read on the master
         * thread, which is why every accessor below synchronizes on the command.
         */
        private boolean mAudioDone;
        private boolean mVideoDone;
        /**
         * -1 until the video seek stores the time of the first frame it accepts; from then on
         * getTimeUs answers with that time.
         */
        private long mAdjustedTimeUs = -1;
        private final long mRequestedTimeUs;
        private final boolean mFastSeek;
        /**
         * Read and incremented directly by onVideoEvent on the video thread only, without the
         * command's lock.
         */
        private int mSeekWorkaroundAttempts;

        SeekCommand(long requestedTimeUs, boolean fastSeek) {
            mRequestedTimeUs = requestedTimeUs;
            mFastSeek = fastSeek;
        }

        long getRequestedTimeUs() {
            return mRequestedTimeUs;
        }

        /**
         * Lets audio follow where video actually landed. Example: requested 10,000,000 us, first
         * accepted video frame at 9,600,000 us, so the audio renderer seeks to 9,600,000 us.
         */
        synchronized long getTimeUs() {
            if (mAdjustedTimeUs >= 0)
                return mAdjustedTimeUs;
            else
                return getRequestedTimeUs();
        }

        synchronized void setAdjustedTimeUs(long timeUs) {
            mAdjustedTimeUs = timeUs;
        }

        /**
         * Returns true once both flags are set, so the caller whose mark completes the pair posts
         * SEEK_DONE.
         */
        synchronized boolean markAudioDone() {
            mAudioDone = true;
            return isDone();
        }

        synchronized boolean markVideoDone() {
            mVideoDone = true;
            return isDone();
        }

        synchronized boolean isAudioDone() {
            return mAudioDone;
        }

        synchronized boolean isVideoDone() {
            return mVideoDone;
        }

        synchronized boolean isDone() {
            return mAudioDone && mVideoDone;
        }

        synchronized boolean isFastSeek() {
            return mFastSeek;
        }
    }

    /**
     * Chooses which decoder and input buffer array processOneInput uses, and which stream
     * disableTrack tears down.
     */
    enum TrackType {
        Audio,
        Video
    }

    /**
     * Runs each PROCESS_VIDEO message on the video thread; onVideoEvent reposts the next one while
     * playing.
     */
    class VideoHandler implements Handler.Callback {
        private static final int PROCESS_VIDEO = 1;

        private VideoHandler() {
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case PROCESS_VIDEO:
                    onVideoEvent();
                    return true;
            }
            return false;
        }
    }

    /**
     * Runs each PROCESS_AUDIO message on the audio thread; onAudioEvent reposts the next one while
     * playing.
     */
    class AudioHandler implements Handler.Callback {
        private static final int PROCESS_AUDIO = 1;

        private AudioHandler() {
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case PROCESS_AUDIO:
                    onAudioEvent();
                    return true;
            }
            return false;
        }
    }

    /**
     * Dispatches master-thread messages. Messages built with a Runnable, such as the EOS and
     * postSeekToUs tasks, are run by Handler itself and do not reach this callback.
     */
    class MasterHandler implements Handler.Callback {
        private static final int INIT = 1000;
        private static final int PROCESS_INPUT = 1;
        private static final int SEEK = 2;
        private static final int SEEK_DONE = 3;
        private static final int START_VIDEO = 4;
        private static final int START_AUDIO = 5;
        private static final int SELECT_TRACK = 6;
        private static final int CHANGE_STATUS = 7;
        private static final int UPDATE_SURFACE = 8;

        private MasterHandler() {
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Returning false for an unknown code lets Handler fall back to its own handleMessage.
            switch (msg.what) {
                case INIT:
                    init();
                    return true;
                case PROCESS_INPUT:
                    onProcessInput();
                    return true;
                case SEEK:
                    onSeekInput((SeekCommand) msg.obj);
                    return true;
                case SEEK_DONE:
                    finishSeekIfNecessary();
                    return true;
                case START_VIDEO:
                    postNextVideoEvent(0);
                    return true;
                case START_AUDIO:
                    postNextAudioEvent(0);
                    return true;
                case SELECT_TRACK:
                    onSelectAudioTrack(msg.arg1, (MediaFormat) msg.obj);
                    return true;
                case CHANGE_STATUS:
                    onStatusChanged(msg.arg1);
                    return true;
                case UPDATE_SURFACE:
                    onRestartVideoDecoder((Surface) msg.obj);
                    return true;
            }
            return false;
        }
    }

    /* Message handling */

    private void postUrgentMessage(Message msg) {
        // Front-of-queue placement alone is not enough while onProcessInput is looping inside an
        // earlier message, so the flag tells that loop to return.
        mMasterHandler.sendMessageAtFrontOfQueue(msg);
        mHasUrgentEvent = true;
    }

    private void postUrgentMessage(int what) {
        postUrgentMessage(mMasterHandler.obtainMessage(what));
    }

    /**
     * Called from the audio thread and from error paths; with no active seek it does nothing.
     */
    private void postAudioSeekDone() {
        Log.v(TAG, "postAudioSeekDone");
        if (mCurrentSeekCmd != null && mCurrentSeekCmd.markAudioDone())
            postUrgentMessage(MasterHandler.SEEK_DONE);
    }

    private void postVideoSeekDone() {
        Log.v(TAG, "postVideoSeekDone");
        if (mCurrentSeekCmd != null && mCurrentSeekCmd.markVideoDone())
            postUrgentMessage(MasterHandler.SEEK_DONE);
    }

    /* States */

    public Set<StateSet.State> getState() {
        return mState.view();
    }

    @Override
    public boolean isPlaying() {
        return getState().contains(StateSet.State.PLAYING);
    }

    /**
     * A stream without a track and decoder counts as already ended, so for an audio-only file the
     * audio EOS alone completes AT_EOS. Once AT_EOS is set, later calls return at once and the end
     * task is posted only once until a seek clears the flags.
     */
    protected void checkAndNotifyStreamDoneEvent(StateSet.State partialState) {
        Log.d(TAG, "checkAndNotifyStreamDoneEvent " + partialState);
        if (mState.contains(StateSet.State.AT_EOS))
            return;
        mState.add(partialState);
        if (!isAudioTopologyComplete())
            mState.add(StateSet.State.AUDIO_AT_EOS);
        if (!isVideoTopologyComplete())
            mState.add(StateSet.State.VIDEO_AT_EOS);
        if (!mState.contains(StateSet.State.AT_EOS)
                && mState.contains(StateSet.State.AUDIO_AT_EOS)
                && mState.contains(StateSet.State.VIDEO_AT_EOS)
                ) {
            Log.d(TAG, "AT_EOS");
            mState.add(StateSet.State.AT_EOS);
            // Pausing runs on the master thread, which holds no stream lock while taking the
            // session and main lock.
            postUrgentMessage(Message.obtain(mMasterHandler, new Runnable() {
                @Override
                public void run() {
                    finishSeek();
                    pause();
                    mHandler.sendEmptyMessage(2);
                }
            }));
        }
    }

    /**
     * Both a selected track index and a live decoder are needed; disabling a track or a missing
     * surface makes this false.
     */
    private boolean isVideoTopologyComplete() {
        return mVideoTrackIndex >= 0 && mVideoDecoder != null;
    }

    private boolean isAudioTopologyComplete() {
        return mAudioTrackIndex >= 0 && mAudioDecoder != null;
    }

    private boolean needSeekVideo() {
        return mCurrentSeekCmd != null && !mCurrentSeekCmd.isVideoDone();
    }

    private boolean needSeekAudio() {
        return mCurrentSeekCmd != null && !mCurrentSeekCmd.isAudioDone();
    }

    /**
     * True while a SEEK message is queued on the master thread but not yet handled.
     */
    private boolean seekPending() {
        return mMasterHandler.hasMessages(MasterHandler.SEEK);
    }

    /**
     * Audio input is dropped while a newer seek waits, during a seek preview (a seek while
     * paused), and after an audio track switch until processOneInput sees the next video sample.
     */
    private boolean shouldSkipAudio() {
        return seekPending() ||
                mState.contains(StateSet.State.SEEK_PREVIEW) ||
                mState.contains(StateSet.State.SKIP_AUDIO);
    }

    /* Init handlers */

    private static Handler newHandlerThread(String name, Handler.Callback callback, int priority) {
        final HandlerThread thread = new HandlerThread(name);
        thread.setPriority(priority);
        thread.start();
        final Looper looper = thread.getLooper();
        return new Handler(looper, callback);
    }

    /**
     * Only missing handlers are created, so repeated prepareAsync calls reuse the threads; after
     * stop sets them to null, new threads are started.
     */
    private void initHandlers() {
        if (mMasterHandler == null)
            mMasterHandler = newHandlerThread("MediaSession.Master", new MasterHandler(), Thread.MAX_PRIORITY);
        if (mVideoHandler == null)
            mVideoHandler = newHandlerThread("MediaSession.Video", new VideoHandler(), Thread.MAX_PRIORITY);
        if (mAudioHandler == null)
            mAudioHandler = newHandlerThread("MediaSession.Audio", new AudioHandler(), Thread.MAX_PRIORITY);
        onInitHandlers(mMasterHandler.getLooper(), mAudioHandler.getLooper(), mVideoHandler.getLooper());
    }

    /**
     * Posting only while PLAYING is what ends the video loop after pause; startInternal restarts
     * it through START_VIDEO.
     */
    private void postNextVideoEvent(long delay) {
        if (mState.contains(StateSet.State.PLAYING))
            mVideoHandler.sendEmptyMessageDelayed(VideoHandler.PROCESS_VIDEO, delay);
    }

    private void postNextAudioEvent(long delay) {
        if (mState.contains(StateSet.State.PLAYING))
            mAudioHandler.sendEmptyMessageDelayed(AudioHandler.PROCESS_AUDIO, delay);
    }

    /* Initialize */
    private void notifyAudioTrackChanged() {
        // Sends the selected audio index to mHandler; nothing is sent when no audio track is
        // selected.
        if (mAudioTrackIndex < 0)
            return;
        mHandler.sendMessage(mHandler.obtainMessage(200, 5203, mAudioTrackIndex));
    }

    private void notifyCodecInfo(int trackType, String codecName) {
        mHandler.sendMessage(mHandler.obtainMessage(200, 5207, trackType, codecName));
    }

    private boolean isValidSurface() {
        Surface surface = mSurfaceHolder.getSurface();
        return surface != null && surface.isValid();
    }

    /**
     * Runs on the master thread during init. Synchronizing on the session is required because
     * wait() below uses the session monitor.
     */
    private synchronized void prepareVideoPresenter() throws InterruptedException {
        mRenderMode = DEFAULT_RENDER_MODE;
        mVideoPresenter.setRenderMode(mRenderMode);
        setSurfaceHolder(mVideoPresenter.getSurfaceHolder());
        if (mSurfaceHolder != null && !isValidSurface()) {
            Log.w(TAG, "Surface is not avaliable yet!");
            mState.add(StateSet.State.WANT_SURFACE);
            // wait() releases the session monitor, letting SurfaceCallback.onNewSurface enter and
            // call notifyAll; the loop re-checks validity after every wake-up.
            while (!isValidSurface())
                wait();
            Log.i(TAG, "Surface is avaliable now, here we go!");
        }
    }

    /**
     * Called after the decoders exist; when the video decoder cannot render into an input surface,
     * the presenter switches to GLES20 and its new SurfaceHolder replaces the old one.
     */
    private void checkVideoPresenter() {
        if (mVideoDecoder == null || mVideoDecoder.canRenderToInputSurface())
            return;
        mRenderMode = CLVideoView.RenderMode.GLES20;
        mVideoPresenter.setRenderMode(mRenderMode);
        setSurfaceHolder(mVideoPresenter.getSurfaceHolder());
    }

    private void initAudioBuffers() {
        mAudioInputBuffers = mAudioDecoder != null ? mAudioDecoder.getInputBuffers() : null;
        mAudioOutputBuffers = mAudioDecoder != null ? mAudioDecoder.getOutputBuffers() : null;
    }

    private void initVideoBuffers() {
        mVideoInputBuffers = mVideoDecoder != null ? mVideoDecoder.getInputBuffers() : null;
        mVideoOutputBuffers = mVideoDecoder != null ? mVideoDecoder.getOutputBuffers() : null;
    }

    /**
     * Order matters: the presenter surface must exist before onInit, because initVideoStream
     * configures the decoder with the presenter's surface. Any failure marks PREPARE_CANCELLED and
     * reports error code 1.
     */
    private void init() {
        try {
            prepareVideoPresenter();
            onInit();
            checkVideoPresenter();
            // Removing PREPARING is what ends prepare()'s wait; PREPARED then satisfies
            // ensurePrepared.
            mState.remove(StateSet.State.PREPARING);
            mState.add(StateSet.State.PREPARED);
            mHandler.sendEmptyMessage(1);
            notifyAudioTrackChanged();
        } catch (Throwable t) {
            Log.e(TAG, "init", t);
            mState.remove(StateSet.State.PREPARING);
            mState.add(StateSet.State.PREPARE_CANCELLED);
            notifyError();
        }
    }

    protected void onInitHandlers(Looper masterLooper, Looper audioLooper, Looper videoLooper) {
    }

    /**
     * Walks tracks in order and keeps the first audio track and the first video track whose
     * decoder starts, stopping once both are found. Example: tracks [video, audio that fails,
     * audio] select video 0 and audio 2, and track 1 is recorded in failedTrack.
     */
    protected void onInit() {
        Log.d(TAG, "onInit");
        final CLMediaExtractor extractor = CLMediaExtractor.create(mDataSource);
        int selectedIndex;
        mAudioTrackIndex = INVALID_TRACK_INDEX;
        mVideoTrackIndex = INVALID_TRACK_INDEX;
        final List<Integer> failedTrack = new ArrayList<>();
        boolean aborted = false;
        boolean foundVideoTrack = false;
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            selectedIndex = i;
            MediaFormat format = extractor.getTrackFormat(i);
            // Only audio failures are recorded; a video track whose decoder fails is skipped
            // without an entry.
            if (mAudioTrackIndex < 0 && CLMediaFormat.isAudio(format)) {
                try {
                    initAudioStream(format);
                } catch (Throwable t) {
                    failedTrack.add(i);
                    continue;
                }
                extractor.selectTrack(selectedIndex);
                mAudioTrackIndex = selectedIndex;
                Log.d(TAG, "[onInit] mActiveAudioIndex: " + selectedIndex);
            } else if (mVideoTrackIndex < 0 && CLMediaFormat.isVideo(format)) {
                foundVideoTrack = true;
                try {
                    initVideoStream(format);
                } catch (Throwable t) {
                    continue;
                }
                extractor.selectTrack(selectedIndex);
                mVideoTrackIndex = selectedIndex;
                Log.d(TAG, "[onInit] mActiveVideoIndex: " + selectedIndex);
            }
            if (mAudioTrackIndex >= 0 && mVideoTrackIndex >= 0) {
                break;
            }
        }
        // Thrown to init, which turns it into PREPARE_CANCELLED.
        if (mAudioTrackIndex < 0 && mVideoTrackIndex < 0)
            throw new IllegalStateException("No vaild audio and video stream.");
        mExtractor = extractor;
        mTrackInfo = createTrackInfo();
        // A failed audio track whose canonical MIME type has an in-app purchase, while no audio
        // renderer exists, is reported once with its component ordinal; init still sets PREPARED
        // afterwards.
        for (int trackIndex : failedTrack) {
            MediaFormat format = extractor.getTrackFormat(trackIndex);
            String mime = ContentType.getCanonicalType(format.getString(MediaFormat.KEY_MIME));
            if (mAudioRenderer == null && StaticConfig.hasInAppPurchase(mime)) {
                notifyError(5204, InsufficientLicenseException.Component.of(mime).ordinal());
                aborted = true;
                break;
            }
        }
        if (aborted)
            return;
        // Two separate codes: one when the source has no video track at all, the next when video
        // tracks exist but none could be decoded.
        if (!foundVideoTrack) {
            notifyError(5206, 0);
            return;
        }
        if (mVideoTrackIndex < 0) {
            notifyError(5205, 0);
            return;
        }
    }

    private void notifyError() {
        notifyError(1);
    }

    private void notifyError(int errorCode) {
        notifyError(errorCode, 0);
    }

    /**
     * Every error reaches mHandler as message 100 with the error code in arg1 and the info code in
     * arg2.
     */
    private void notifyError(int errorCode, int infoCode) {
        mHandler.sendMessage(mHandler.obtainMessage(100, errorCode, infoCode));
    }

    /**
     * Blocks up to 15 seconds until PREPARING is removed, whether init ended in PREPARED or
     * PREPARE_CANCELLED; only the timeout throws here.
     */
    @Override
    public void prepare() {
        prepareAsync();
        if (!mState.waitNoneOf(15000, StateSet.State.PREPARING))
            throw new IllegalStateException("prepare() timeout!");
    }

    /**
     * Clears the outcome flags of a previous prepare before posting INIT, so waiters observe only
     * this attempt.
     */
    @Override
    public synchronized void prepareAsync() {
        initHandlers();
        mState.add(StateSet.State.PREPARING);
        mState.remove(StateSet.State.PREPARED);
        mState.remove(StateSet.State.PREPARE_CANCELLED);
        mMasterHandler.sendEmptyMessage(MasterHandler.INIT);
    }

    /**
     * Any failure in creating or setting up the decoder yields false; setupAudioDecoder has
     * already released the codec in that case.
     */
    private boolean initAudioDecoder(MediaFormat format) {
        final String mime = format.getString(MediaFormat.KEY_MIME);
        Log.d(TAG, "audio type: " + mime);
        boolean useExtra = false;
        // The extra decoder is requested only when the format carries this codec id key with a
        // value other than -1.
        if(format.containsKey("ffmpeg-codec-id") && format.getLong("ffmpeg-codec-id") != -1) {
            useExtra = true;
        }
        try {
            Log.w(TAG, "audio decoder useExtra:" + useExtra);
            setupAudioDecoder(CLMediaCodec.createDecoderByType(mime, useExtra), format);
        } catch (Throwable t) {
            Log.d(TAG, "Cannot decode " + mime);
            return false;
        }
        if (mAudioDecoder != null)
            notifyCodecInfo(2, mAudioDecoder.getName());
        return true;
    }

    /**
     * The input queue size is 45 by default and 20 for the two named decoders; the name lookup is
     * guarded so a failing getName keeps 45, and the queue size is not set at all for the decoder
     * named CL.FFmpeg.audio.
     */
    private void setupAudioDecoder(CLMediaCodec mediaCodec, MediaFormat format){
        try {
            int inputQueueSize = 45;
            boolean useFFmpeg = mediaCodec.getName().equals("CL.FFmpeg.audio");
            try {
                if (mediaCodec.getName().equals("OMX.CL.AUDIO.DECODER") || mediaCodec.getName().equals("CL.FFmpeg.audio")) {
                    inputQueueSize = 20;
                }
            } catch (Throwable t) { /*ignore*/ }

            if (!useFFmpeg) {
                mediaCodec.setInputQueueSize(inputQueueSize);
            }
            mediaCodec.configure(format, null, null, 0);
            mediaCodec.start();
            // Assigned only after configure and start succeed, so a codec that throws is stopped
            // and released in the catch below and never stored here.
            mAudioDecoder = mediaCodec;
            initAudioBuffers();
            updateMediaDuration(format);
        } catch (RuntimeException e) {
            mediaCodec.stop();
            mediaCodec.release();
            throw e;
        }
    }

    /**
     * Creates the renderer from the decoder's output format, releasing any previous one first; a
     * null result from InitAudioOutput releases the new renderer and throws.
     */
    private void initAudioOutput(MediaFormat format){
        if (mAudioRenderer != null) {
            mAudioRenderer.release();
            mAudioRenderer = null;
        }
        // The second argument passes whether a video track and decoder are active at this moment.
        mAudioRenderer = new AudioRenderer(mAudioStreamType, isVideoTopologyComplete());
        if (mAudioRenderer.InitAudioOutput(format, true) == null) {
            mAudioRenderer.release();
            mAudioRenderer = null;
            throw new RuntimeException("Cannot initialize audio output.");
        }
    }

    /**
     * Tearing down first also unselects the old audio track in the extractor, so a track switch
     * leaves no old decoder running. On failure the partial stream is torn down again and the
     * exception rethrown.
     */
    protected final void initAudioStream(MediaFormat format) {
        synchronized (mAudioLock) {
            try {
                uninitAudioStream();
                if (!initAudioDecoder(format))
                    throw new RuntimeException("Cannot create audio decoder.");
            } catch (RuntimeException e) {
                Log.e(TAG, "uninitAudioStream", e);
                uninitAudioStream();
                throw e;
            }
        }
    }

    /**
     * Order: unselect the track, release the renderer, clear AUDIO_RUNNING, stop and release the
     * decoder; initAudioBuffers then sets both buffer arrays to null because the decoder is gone.
     */
    private void uninitAudioStream() {
        synchronized (mAudioLock) {
            mAudioRawBuffer = null;
            if (mAudioTrackIndex >= 0) {
                if (mExtractor != null)
                    mExtractor.unselectTrack(mAudioTrackIndex);
                mAudioTrackIndex = -1;
            }
            if (mAudioRenderer != null) {
                mAudioRenderer.release();
                mAudioRenderer = null;
            }
            mState.remove(StateSet.State.AUDIO_RUNNING);
            if (mAudioDecoder != null) {
                mAudioDecoder.stop();
                mAudioDecoder.release();
                mAudioDecoder = null;
            }
            initAudioBuffers();
        }
    }

    /**
     * Relies on mVideoInputFormat having been set by the caller. Only an IllegalStateException
     * from decoder creation yields false.
     */
    private boolean initVideoDecoder(Surface surface) {
        Log.d(TAG, "ENTER initVideoDecoder " + surface);
        final String mime = mVideoInputFormat.getString(MediaFormat.KEY_MIME);
        Log.d(TAG, "video type: " + mime);
        try {
            Log.w(TAG, "video decoder");
            mVideoDecoder = CLMediaCodec.createDecoderByType(mime);
        } catch (IllegalStateException e) {
            Log.d(TAG, "Cannot decode " + mime);
            return false;
        }
        notifyCodecInfo(1, mVideoDecoder.getName());
        // Exceptions from configure, setVideoScalingMode or start are not caught here and reach
        // the caller.
        mVideoDecoder.configure(mVideoInputFormat, surface, null, 0);
        if (surface != null && mVideoScalingMode != 0)
            mVideoDecoder.setVideoScalingMode(mVideoScalingMode);
        mVideoDecoder.start();
        initVideoBuffers();
        Log.d(TAG, "LEAVE initVideoDecoder");
        return true;
    }

    /**
     * The held frame belongs to this decoder, so it is released before stop; the output format is
     * also forgotten.
     */
    private void uninitVideoDecoder() {
        if (mVideoDecoder == null)
            return;
        mVideoOutputFormat = null;
        releaseVideoFrame(mLastVideoOutputBufferIndex);
        this.mVideoDecoder.stop();
        this.mVideoDecoder.release();
        this.mVideoDecoder = null;
        initVideoBuffers();
    }

    /**
     * Nothing happens without a video format or when the current decoder renders through GLES20;
     * otherwise the restart is posted urgently to the master thread.
     */
    private void restartVideoDecoder(Surface surface) {
        if (mVideoInputFormat == null || mVideoDecoder != null && !mVideoDecoder.canRenderToInputSurface())
            return;
        mMasterHandler.sendMessageAtFrontOfQueue(mMasterHandler.obtainMessage(MasterHandler.UPDATE_SURFACE, surface));
        mHasUrgentEvent = true;
    }

    /**
     * Repeats the caller's check under the video lock, because the decoder may have changed while
     * the message waited in the queue.
     */
    private void onRestartVideoDecoder(Surface surface) {
        synchronized (mVideoLock) {
            if (mVideoInputFormat == null || mVideoDecoder != null && !mVideoDecoder.canRenderToInputSurface())
                return;
            // With a null surface the method returns here, leaving mVideoDecoder null after the
            // teardown.
            uninitVideoDecoder();
            if (surface == null)
                return;

            initVideoDecoder(surface);
        }
        // Outside the video lock: stop() holds the session first and then each thread's lock.
        seekToUs(new SeekCommand(Math.max(mVideoPresenter.getCurrentPosition(), 0), false));
    }

    /**
     * Duration is taken from the format before the decoder starts, and the size notification uses
     * the input format's width and height.
     */
    protected final void initVideoStream(MediaFormat format) {
        synchronized (mVideoLock) {
            try {
                uninitVideoStream();
                updateMediaDuration(format);
                mVideoInputFormat = format;
                if (!initVideoDecoder(mVideoPresenter.getSurface()))
                    throw new RuntimeException("Cannot create video decoder.");
                notifyVideoSizeChanged(mVideoInputFormat);
            } catch (RuntimeException e) {
                Log.e(TAG, "initVideoStream", e);
                uninitVideoStream();
                throw e;
            }
        }
    }

    private void uninitVideoStream() {
        synchronized (mVideoLock) {
            mVideoWidth = 0;
            mVideoHeight = 0;
            mVideoInputFormat = null;
            if (mVideoTrackIndex >= 0) {
                if (mExtractor != null)
                    mExtractor.unselectTrack(mVideoTrackIndex);
                mVideoTrackIndex = -1;
            }
            uninitVideoDecoder();
        }
    }

    /* Render */

    protected void notifyVideoSizeChanged(MediaFormat format) {
        // Reported to mHandler as message 5 with width in arg1 and height in arg2.
        mVideoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
        mVideoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
        mHandler.sendMessage(mHandler.obtainMessage(5, mVideoWidth, mVideoHeight));
    }

    /**
     * Rendering hands the buffer to the presenter; otherwise the buffer goes back to the decoder
     * without being shown.
     */
    private void renderAndReleaseVideoFrame(int bufferIndex, boolean render, long renderTimeNs) {
        if (render)
            mVideoPresenter.render(mVideoDecoder, mVideoOutputBuffers[bufferIndex], bufferIndex, renderTimeNs);
        else
            mVideoDecoder.releaseOutputBuffer(bufferIndex, false);
    }

    /**
     * Keeps at most one held frame. If the given index is the held one, it is rendered or released
     * and the slot cleared; otherwise the held frame is released unrendered first. Example: held
     * 3, called with 5 and render true, so 3 is dropped and 5 is rendered.
     */
    private void releaseVideoFrame(int bufferIndex, boolean render, long renderTimeNs) {
        synchronized (mVideoLock) {
            if (mVideoDecoder == null || bufferIndex < 0)
                return;
            else if (mLastVideoOutputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER || mLastVideoOutputBufferInfo != null) {
                if (bufferIndex == mLastVideoOutputBufferIndex) {
                    renderAndReleaseVideoFrame(mLastVideoOutputBufferIndex, render, renderTimeNs);
                    mLastVideoOutputBufferIndex = MediaCodec.INFO_TRY_AGAIN_LATER;
                    mLastVideoOutputBufferInfo.set(0, 0, 0, 0);
                } else {
                    mVideoDecoder.releaseOutputBuffer(mLastVideoOutputBufferIndex, false);
                    mLastVideoOutputBufferIndex = MediaCodec.INFO_TRY_AGAIN_LATER;
                    mLastVideoOutputBufferInfo.set(0, 0, 0, 0);
                    renderAndReleaseVideoFrame(bufferIndex, render, renderTimeNs);
                }
            } else {
                renderAndReleaseVideoFrame(bufferIndex, render, renderTimeNs);
            }
        }
    }

    /**
     * Resetting the position makes getCurrentPosition read the presenter again once a frame is
     * shown.
     */
    private void renderVideoFrame(int bufferIndex, long renderTimeNs) {
        mCurrentPosition = -1;
        releaseVideoFrame(bufferIndex, true, renderTimeNs);

    }

    private void releaseVideoFrame(int bufferIndex) {
        releaseVideoFrame(bufferIndex, false, -1);
    }

    /* Master */

    private void onSeekInput(SeekCommand cmd) {
        // A seek arriving while another is active is requeued at the back, unless a newer SEEK is
        // already queued; it then runs after the active seek's SEEK_DONE.
        if (mCurrentSeekCmd != null) {
            synchronized (this) {
                if (!seekPending())
                    mMasterHandler.sendMessage(mMasterHandler.obtainMessage(MasterHandler.SEEK, cmd));
            }
            return;
        }
        synchronized (mMainLock) {
            synchronized (mVideoLock) {
                synchronized (mAudioLock) {
                    if (mVideoDecoder != null) {
                        try {
                            mVideoDecoder.flush();
                        } catch (Throwable t) {
                            Log.e(TAG, "Flushing video decoder failed!", t);
                            disableVideoTrack();
                        }
                        // Flushing invalidates every output buffer index, so the held frame is
                        // forgotten without a release call.
                        mLastVideoOutputBufferIndex = MediaCodec.INFO_TRY_AGAIN_LATER;
                    }
                    if (mAudioDecoder != null) {
                        try {
                            mAudioDecoder.flush();
                            Log.d(TAG,"flush end");
                        } catch (Throwable t) {
                            Log.e(TAG, "Flushing audio decoder failed!", t);
                            disableAudioTrack();
                        }
                    }

                    // Seek mode 2: closest sync sample
                    mExtractor.seekTo(cmd.getRequestedTimeUs(), 2);

                    // Set only after flushing and repositioning, so the stream threads see the
                    // seek only once the decoders hold no old data.
                    mCurrentSeekCmd = cmd;

                    // Without video and while paused, the audio loop is not running, so audio is
                    // marked done here and the seek completes on the master thread.
                    if (!isVideoTopologyComplete() && !mState.contains(StateSet.State.PLAYING)) {
                        postAudioSeekDone();
                        return;
                    }
                }
            }
            // Immediately process input
            onProcessInput();
        }
    }

    private void onProcessInput() {
        // Feeds one sample per iteration under the main lock while PLAYING. The loop ends when an
        // urgent message waits, when the extractor has no sample, or when processOneInput returns
        // false.
        while (mState.contains(StateSet.State.PLAYING)) {
            // A newer SEEK interrupts input only when no seek is active, because onSeekInput would
            // just requeue it otherwise.
            if (mHasUrgentEvent || (seekPending() && mCurrentSeekCmd == null)) {
                // Yield to the pending messages and resume input afterwards
                mHasUrgentEvent = false;
                mMasterHandler.sendEmptyMessage(MasterHandler.PROCESS_INPUT);
                return;
            }
            synchronized (mMainLock) {
                int trackIndex;
                try {
                    // A failing track lookup is treated like running out of samples, which ends
                    // this loop.
                    trackIndex = mExtractor.getSampleTrackIndex();
                } catch (Throwable t) // Safeguard
                {
                    trackIndex = -1;
                }
                TrackType trackType;
                if (trackIndex < 0) {
                    Log.d(TAG, "invalid trackIndex");
                    return;
                } else if (trackIndex == mAudioTrackIndex) {
                    trackType = TrackType.Audio;
                } else if (trackIndex == mVideoTrackIndex) {
                    trackType = TrackType.Video;
                } else {
                    // Samples of unselected tracks are skipped one per message so other queued
                    // messages can run between them.
                    Log.w(TAG, "Got a sample from inactive track #" + trackIndex + ", ignoring ...");
                    mExtractor.advance();
                    mMasterHandler.sendEmptyMessage(MasterHandler.PROCESS_INPUT);
                    return;
                }
                try {
                    if (!processOneInput(trackType))
                        return;
                } catch (Throwable t) {
                    Log.e(TAG, "processOneInput(" + trackType + ") failed.", t);
                    // Disabling the failing track and skipping its sample lets the other stream go
                    // on; the loop then continues with the next sample.
                    try {
                        disableTrack(trackType);
                        mExtractor.advance();
                    } catch (Throwable p) {
                        /* Safe guard */
                    }
                }
            }
        }
    }

    // return true for continue
    private boolean processOneInput(TrackType trackType) {
        ByteBuffer[] inputBuffers;
        CLMediaCodec decoder;
        // Audio samples are skipped while video is still seeking, so audio decoding starts only
        // from where video has landed.
        if (trackType == TrackType.Audio) {
            if (needSeekVideo() || shouldSkipAudio()) {
                return mExtractor.advance();
            }
            decoder = mAudioDecoder;
            inputBuffers = mAudioInputBuffers;
        } else {
            // A video sample ends the skip started by an audio track switch.
            mState.remove(StateSet.State.SKIP_AUDIO);
            // Without a surface there is no video decoder; its samples are dropped until one comes.
            if (mVideoDecoder == null)
                return mExtractor.advance();
            decoder = mVideoDecoder;
            inputBuffers = mVideoInputBuffers;
        }
        // A zero timeout does not block; without a free input buffer input is retried after
        // AUDIO_EVENT_INTERVAL ms and this loop returns.
        final int bufferIndex = decoder.dequeueInputBuffer(0);
        if (bufferIndex < 0) {
            mMasterHandler.sendEmptyMessageDelayed(MasterHandler.PROCESS_INPUT, AUDIO_EVENT_INTERVAL);
            return false;
        } else {
            boolean done;
            int size;
            long pts;
            int flags = 0;
            final ByteBuffer buffer = inputBuffers[bufferIndex];
            // A negative size means no data is left, so an empty buffer with time 0 and the
            // end-of-stream flag is queued.
            size = mExtractor.readSampleData(buffer, 0);
            if (size < 0) {
                size = 0;
                pts = 0;
                done = true;
            } else {
                pts = mExtractor.getSampleTime();
                done = false;
            }
            // Sample flag 1: sync sample
            if ((mExtractor.getSampleFlags() & 1) != 0)
                flags |= MediaCodec.BUFFER_FLAG_SYNC_FRAME;
            if (done)
                flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            // The end-of-stream flag is only set on the empty buffer from a failed read. When the
            // extractor runs out after a good sample, only INPUT_AT_EOS is set, and the output
            // side treats a later empty dequeue as the end.
            decoder.queueInputBuffer(bufferIndex, 0, size, pts, flags);
            if (!done) {
                // Read next sample
                if (mExtractor.advance()) {
                    long sampleTime = mExtractor.getSampleTime();
                    if (sampleTime == -1 || mExtractor.getSampleTrackIndex() == -1) {
                        done = true;
                    }
                } else {
                    done = true;
                }
            }
            // Returning false ends the input loop; nothing repost input until a seek or start
            // does.
            if (done) {
                Log.d(TAG, "INPUT EOS");
                mState.add(StateSet.State.INPUT_AT_EOS);
            }
            return !done;
        }
    }

    /* Audio & Video */

    private void onVideoEvent() {
        // Returning here, outside the finally, is what stops the video loop after pause.
        if (!mState.contains(StateSet.State.PLAYING)) {
            Log.w(TAG, "[onVideoEvent] not playing");
            return;
        }
        synchronized (mVideoLock) {
            boolean seekCompleted = false;
            long nextIntervalMs = VIDEO_EVENT_INTERVAL;
            try {
                if (mVideoDecoder == null) {
                    Log.w(TAG, "[onVideoEvent] Video not ready");
                    return;
                } else if (mCurrentSeekCmd == null && mLastVideoOutputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // A decoded frame is still waiting to be presented
                    nextIntervalMs = syncAVSample(mLastVideoOutputBufferInfo, mLastVideoOutputBufferIndex);
                    return;
                }
                // Seek path: wait up to 2000 us for a frame, accept it as the landing point, and
                // seed the system clock with its time.
                if (needSeekVideo()) {
                    if (fillVideoOutputBuffer(2000) < 0)
                        return;
                    // Example: target 120,000,000 us and frame at 2,000,000 us differ by 118 s, so
                    // the attempt is counted and the decoder polled again at once; the frame stays
                    // held and the next dequeued frame replaces it. After 10 attempts any frame is
                    // accepted.
                    if (!mCurrentSeekCmd.isFastSeek() &&
                            mCurrentSeekCmd.mSeekWorkaroundAttempts < SEEK_WORKAROUND_ATTEMPTS &&
                            Math.abs(mLastVideoOutputBufferInfo.presentationTimeUs - mCurrentSeekCmd.getRequestedTimeUs()) >= SEEK_WORKAROUND_THRESHOLD_US
                            ) {
                        // Frame is far from the seek target; retry a limited number of times
                        Log.w(TAG, "[onVideoEvent] The decoder sent a buffer before seek. presentationTimeUs: " + mLastVideoOutputBufferInfo.presentationTimeUs);
                        ++mCurrentSeekCmd.mSeekWorkaroundAttempts;
                        nextIntervalMs = 0;
                        return;
                    }
                    long requestedTimeUs = mCurrentSeekCmd.getRequestedTimeUs();
                    // Audio later seeks to this time through getTimeUs, so both streams start from
                    // the frame actually shown.
                    mCurrentSeekCmd.setAdjustedTimeUs(mLastVideoOutputBufferInfo.presentationTimeUs);

                    Log.d(TAG, "[onVideoEvent] seek video to " + requestedTimeUs + "us => " + mLastVideoOutputBufferInfo.presentationTimeUs + "us");

                    // Seeding matters when audio is not the clock, so video timing restarts from
                    // the frame time and not from the old position.
                    mSystemTimeSource.seekTo(mLastVideoOutputBufferInfo.presentationTimeUs);
                    seekCompleted = true;
                } else {
                    fillVideoOutputBuffer(2000);
                }

                // With the seek command still set, syncAVSample renders this frame at once without
                // a lateness check.
                nextIntervalMs = syncAVSample(mLastVideoOutputBufferInfo, mLastVideoOutputBufferIndex);
                if (seekCompleted)
                    postVideoSeekDone();
            } catch (Throwable t) {
                // The held frame is dropped and a pending video seek marked done, so one error
                // does not leave the seek waiting for ever.
                Log.e(TAG, "onVideoEvent", t);
                releaseVideoFrame(mLastVideoOutputBufferIndex);
                if (needSeekVideo())
                    postVideoSeekDone();
            } finally {
                // Runs on every path inside the try, so the loop continues at the chosen interval
                // as long as PLAYING is set.
                postNextVideoEvent(nextIntervalMs);
            }
        }
    }

    private void onAudioEvent() {
        if (!mState.contains(StateSet.State.PLAYING)) {
            Log.w(TAG, "[onAudioEvent] not playing");
            return;
        }
        synchronized (mAudioLock) {
            try {
                if (mAudioDecoder == null) {
                    Log.w(TAG, "[onAudioEvent] Audio not ready");
                    return;
                }

                // Starts the renderer once per play session; it returns early once AUDIO_RUNNING
                // is set or while no renderer exists.
                startAudioPlayer();

                if (needSeekAudio()) {
                    if (shouldSkipAudio()) {
                        // A fast seek finishes audio at once. A normal seek waits for video to
                        // land, then moves the renderer to the adjusted time without decoding.
                        if (!mCurrentSeekCmd.isFastSeek()) {
                            if (!mCurrentSeekCmd.isVideoDone())
                                return;
                            if (mAudioRenderer != null) {
                                mAudioRenderer.seekTo(mCurrentSeekCmd.getTimeUs());
                                mAudioRenderer.finishSeeking();
                            }
                        }
                        postAudioSeekDone();
                        return;
                    }

                    // The renderer is moved before decoding so the first output after the flush is
                    // placed at the adjusted time.
                    if (mAudioRenderer != null)
                        mAudioRenderer.seekTo(mCurrentSeekCmd.getTimeUs());

                    // Blocks up to 30 ms; a negative result, including format or buffer change
                    // codes, leaves the seek open for the next pass 4 ms later.
                    if (fillAudioOutputBuffer(30000) < 0)
                        return;

                    Log.d(TAG, "[onAudioEvent] seek audio completed");
                    if (mAudioRenderer != null)
                        mAudioRenderer.finishSeekingAndStart();
                    postAudioSeekDone();
                } else {
                    fillAudioOutputBuffer(0);
                }
            } catch (Throwable t) {
                Log.e(TAG, "onAudioEvent", t);
                if (needSeekAudio())
                    postAudioSeekDone();
            } finally {
                // Reschedules even after an error, but postNextAudioEvent posts only while
                // PLAYING.
                postNextAudioEvent(AUDIO_EVENT_INTERVAL);
            }
        }
    }

    /**
     * Passes the status to the extractor under the main lock; pause sends status 1.
     */
    private void onStatusChanged(int status) {
        synchronized (mMainLock) {
            mExtractor.onStatusChanged(status);
        }
    }

    /**
     * The seek is placed at the front of the master queue, so it runs right after the message
     * currently being handled.
     */
    private void postSeekToUs(final long timeUs) {
        mMasterHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                // stop() may have run since this was posted; its handler fields are then null.
                synchronized (MediaSession2.this) {
                    if (mMasterHandler != null)
                        seekToUs(new SeekCommand(timeUs, false));
                }
            }
        });
    }

    /**
     * Captures the current position, starts the new track's decoder (which tears down the old one
     * and unselects its track), selects the new track, then seeks back to the captured position.
     * On failure an error is reported and the old track is restored the same way.
     */
    private void onSelectAudioTrack(int newTrackIndex, MediaFormat format) {
        Log.d(TAG, "onSelectAudioTrack " + newTrackIndex);
        synchronized (mMainLock) {
            synchronized (mAudioLock) {
                if (newTrackIndex == mAudioTrackIndex)
                    return;

                // Got detached
                if (mExtractor == null)
                    return;

                // Taken before the old stream is torn down, because afterwards the audio renderer
                // can no longer supply a position.
                long seekTimeUs = getCurrentPositionUs();

                final MediaFormat oldFormat;
                if (mAudioTrackIndex != INVALID_TRACK_INDEX)
                    oldFormat = mExtractor.getTrackFormat(mAudioTrackIndex);
                else
                    oldFormat = null;
                final int oldTrackIndex = mAudioTrackIndex;

                // Only with video: processOneInput clears SKIP_AUDIO on the next video sample,
                // which never comes in audio-only playback.
                if (isVideoTopologyComplete())
                    mState.add(StateSet.State.SKIP_AUDIO);

                // postSeekToUs does not reset mSeekNotificationSent, so the switch's seek sends no
                // seek-complete report if one was already sent.
                try {
                    initAudioStream(format);
                    mExtractor.selectTrack(newTrackIndex);
                    mAudioTrackIndex = newTrackIndex;

                    notifyAudioTrackChanged();
                    postSeekToUs(seekTimeUs);
                    Log.d(TAG, "onSelectAudioTrack OK " + newTrackIndex);
                    return;
                } catch (InsufficientLicenseException e) {
                    String mime = ContentType.getCanonicalType(format.getString(MediaFormat.KEY_MIME));
                    if (StaticConfig.hasInAppPurchase(mime))
                        notifyError(5204, e.getComponent().ordinal());
                    else
                        notifyError(5203);
                } catch (Throwable t) {
                    notifyError(5203);
                }

                // Rollback is possible only when an audio track was selected before the switch.
                if (oldFormat != null) {
                    try {
                        Log.d(TAG, "onSelectAudioTrack selecting back ...");
                        initAudioStream(oldFormat);
                        mExtractor.selectTrack(oldTrackIndex);
                        mAudioTrackIndex = oldTrackIndex;
                        notifyAudioTrackChanged();
                        postSeekToUs(seekTimeUs);
                        Log.d(TAG, "onSelectAudioTrack selecting back OK");
                        return;
                    } catch (Throwable t) {
                        // If the old track cannot be restored either, no audio track stays
                        // selected.
                        mAudioTrackIndex = INVALID_TRACK_INDEX;
                        notifyError(5203);
                    }
                }
            }
        }
    }

    /**
     * Returns the raw dequeue result; a non-negative index becomes the held frame, format changes
     * update the presenter and report the new size.
     */
    private int fillVideoOutputBuffer(int timeoutUs) {
        int videoBufferIndex = mVideoDecoder.dequeueOutputBuffer(mVideoBufferInfo, timeoutUs);
        if (videoBufferIndex >= 0) {
            // The newer frame replaces any frame still held, which is released without being
            // shown.
            releaseVideoFrame(mLastVideoOutputBufferIndex);
            mLastVideoOutputBufferIndex = videoBufferIndex;
            CLMediaCodec.copyBufferInfo(mVideoBufferInfo, mLastVideoOutputBufferInfo);
        } else if (videoBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // Nop
        } else if (videoBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            Log.d(TAG, "fillVideoOutputBuffer INFO_OUTPUT_BUFFERS_CHANGED");
            initVideoBuffers();
        } else if (videoBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            Log.d(TAG, "fillVideoOutputBuffer INFO_OUTPUT_FORMAT_CHANGED");
            mVideoOutputFormat = mVideoDecoder.getOutputFormat();
            mVideoPresenter.onFormatChanged(mVideoOutputFormat);
            notifyVideoSizeChanged(mVideoOutputFormat);
        }
        // Video ends on the end-of-stream flag, or when input is exhausted and the decoder gives
        // no more frames.
        if ((mVideoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            checkAndNotifyStreamDoneEvent(StateSet.State.VIDEO_AT_EOS);
        } else if (videoBufferIndex < 0 && mState.contains(StateSet.State.INPUT_AT_EOS)) {
            checkAndNotifyStreamDoneEvent(StateSet.State.VIDEO_AT_EOS);
        }
        return videoBufferIndex;
    }

    /**
     * Empty buffers, such as the bare end-of-stream buffer, and frames arriving with no renderer
     * are not passed on.
     */
    private void renderAudioFrame(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (info.size <= 0 || mAudioRenderer == null)
            return;

        mLastAudioTime = info.presentationTimeUs;
        mAudioRenderer.render(info, buffer);
    }

    /**
     * The renderer is created lazily from the decoder's output format on the first decoded buffer;
     * each decoded buffer is released back to the decoder after rendering.
     */
    private int fillAudioOutputBufferFromDecoder(int timeout) {
        int audioBufferIndex = mAudioDecoder.dequeueOutputBuffer(mAudioBufferInfo, timeout);
        if (audioBufferIndex >= 0) {
            // A failed renderer creation is ignored here, so this frame is dropped and the next
            // buffer tries again.
            if (mAudioRenderer == null) {
                try {
                    initAudioOutput(mAudioDecoder.getOutputFormat());
                } catch (Throwable t) {
                    // Safe guard. Without a renderer the frame is simply dropped.
                }
            }
            renderAudioFrame(mAudioOutputBuffers[audioBufferIndex], mAudioBufferInfo);
            mAudioDecoder.releaseOutputBuffer(audioBufferIndex, false);
        } else if (audioBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // Nop
        } else if (audioBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            Log.d(TAG, "[fillAudioOutputBuffer] INFO_OUTPUT_BUFFERS_CHANGED");
            initAudioBuffers();
        } else if (audioBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            Log.d(TAG, "[fillAudioOutputBuffer] INFO_OUTPUT_FORMAT_CHANGED");
            try {
                // A format change rebuilds the renderer; if that fails, the whole audio stream is
                // torn down and the error reaches onAudioEvent.
                initAudioOutput(mAudioDecoder.getOutputFormat());
            } catch (RuntimeException e) {
                uninitAudioStream();
                throw e;
            }
        }
        return audioBufferIndex;
    }

    /**
     * With video present, audio EOS is reported as soon as the decoder ends; in audio-only
     * playback it is reported only when isCloseToEOS agrees.
     */
    private int fillAudioOutputBuffer(int timeout) {
        mCurrentPosition = -1;
        int audioBufferIndex = fillAudioOutputBufferFromDecoder(timeout);
        if ((mAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 ||
                audioBufferIndex < 0 && mState.contains(StateSet.State.INPUT_AT_EOS)) {
            // This check runs only when the end-of-stream flag is set or input is exhausted with
            // no output.
            if (isVideoTopologyComplete() || isCloseToEOS()) {
                checkAndNotifyStreamDoneEvent(StateSet.State.AUDIO_AT_EOS);
            }
        }
        return audioBufferIndex;
    }

    /**
     * True when the duration is unknown (0 or less) or the position is within 500 ms of the end.
     */
    private boolean isCloseToEOS(){
        Log.d(TAG, "duration:" + mDuration);
        if(mDuration <= 0){
            return true;
        }
        // Example: duration 180000 ms is 180,000,000 us; at position 179,600,000 us the remainder
        // is 400,000 us, which is at most 500,000, so this returns true.
        long dur = mDuration * 1000L;
        long pos = getCurrentPositionUs();

        Log.d(TAG, "Current position:" + pos + "us, Duration:" + dur + "us");
        if(dur - pos <= 500*1000){
            return true;
        } else {
            return false;
        }
    }

    /**
     * The audio renderer is the clock only while it exists, is running and audio has not ended;
     * otherwise the system clock is used.
     */
    private TimeSource getTimeSource() {
        if (mAudioRenderer == null
                || mState.contains(StateSet.State.AUDIO_AT_EOS)
                || !mState.contains(StateSet.State.AUDIO_RUNNING))
            return mSystemTimeSource;
        return mAudioRenderer;
    }

    /* Seek */

    private long syncAVSample(MediaCodec.BufferInfo bufferInfo, int videoBufferIndex) {
        // Returns 0 so the video loop polls again at once when there is no frame to sync.
        if (bufferInfo == null || videoBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            Log.w(TAG, "[syncAVSample] No decoded video frame!");
            return 0;
        }

        long renderTimeNs = bufferInfo.presentationTimeUs;

        // The first frame after a start or seek rebases the system clock on its time and is never
        // dropped, because the drop counter becomes 0.
        if (mState.contains(StateSet.State.FIRST_FRAME)) {
            mState.remove(StateSet.State.FIRST_FRAME);
            mSystemTimeSource.seekTo(bufferInfo.presentationTimeUs);
            mSinceLastDropped = 0;
        }

        TimeSource timeSource = getTimeSource();
        if (mCurrentSeekCmd == null) {
            long nowUs = timeSource.getCurrentPosition();
            // Positive lateness means the clock is past the frame time. Example: clock 10,200,000
            // us and frame 10,000,000 us give 200,000 us, over the 160 ms limit.
            long latenessUs = nowUs - bufferInfo.presentationTimeUs;

            // SystemTimeSource is synchronized only when it is not the active time source.
            if (timeSource != mSystemTimeSource)
                mSystemTimeSource.seekTo(nowUs);

            // NOTE: Never drop two consecutive frames
            if (latenessUs > 160 * 1000 && mSinceLastDropped > 0) {
                // A dropped frame returns 0 so the next frame is taken at once.
                releaseVideoFrame(videoBufferIndex);
                mSinceLastDropped = 0;
                return 0;
            } else if (latenessUs < -10 * 1000) {
                // Early by more than 10 ms: the frame stays held and is checked again after
                // VIDEO_EVENT_INTERVAL >> 1, which is 4 ms.
                return VIDEO_EVENT_INTERVAL >> 1;
            }
        }
        // Reached for frames within the window and for every frame during a seek; the frame is
        // rendered and the next pass comes after 8 ms.
        ++mSinceLastDropped;
        renderVideoFrame(videoBufferIndex, renderTimeNs);
        return VIDEO_EVENT_INTERVAL;
    }

    /**
     * The check and set of the flag happen under the session monitor, so only one caller gets past
     * it per caller seek. FIRST_FRAME makes the next rendered frame rebase the clock; message 4
     * goes to mHandler.
     */
    private void notifySeekComplete() {
        synchronized (this) {
            if (mSeekNotificationSent)
                return;
            mSeekNotificationSent = true;
        }
        mState.add(StateSet.State.FIRST_FRAME);
        mHandler.sendEmptyMessage(4);
    }

    /**
     * Runs on the master thread after both streams marked the seek done; clearing the command
     * switches the video and audio threads back to normal playback.
     */
    private void finishSeekIfNecessary() {
        if (mCurrentSeekCmd != null && mCurrentSeekCmd.isDone()) {
            mCurrentSeekCmd = null;
            // A seek made while paused shows its landing frame and pauses again here.
            if (mState.contains(StateSet.State.SEEK_PREVIEW))
                pause();
            notifySeekComplete();
        }
    }

    /**
     * Marks both streams done even if they have not landed, so the end-of-stream task can pause
     * without an open seek.
     */
    private void finishSeek() {
        if (mCurrentSeekCmd == null)
            return;

        mCurrentSeekCmd.markAudioDone();
        mCurrentSeekCmd.markVideoDone();
        finishSeekIfNecessary();
    }

    /* APIs */

    @Override
    public synchronized void start() {
        // Clearing SEEK_PREVIEW before startInternal keeps playback running instead of pausing
        // when a pending preview seek finishes.
        ensurePrepared();

        Log.d(TAG, "start in");
        mState.remove(StateSet.State.SEEK_PREVIEW);
        startInternal();
        Log.d(TAG, "start out");
    }

    public synchronized void startInternal() {
        ensurePrepared();

        Log.d(TAG, "startInternal in");
        // PLAYING is set before any seek below, so seekToUs does not start a preview and re-enter
        // this method.
        mState.add(StateSet.State.FIRST_FRAME);
        mState.add(StateSet.State.PLAYING);
        updateSurfaceScreenOn();
        // Move back to BEGIN if already AT_EOS
        if (mState.contains(StateSet.State.AT_EOS))
            seekToUs(new SeekCommand(0, false));

        // These messages queue behind the SEEK that seekToUs may have just sent, so a restart
        // after the end begins from the rewound position.
        mMasterHandler.sendEmptyMessage(MasterHandler.PROCESS_INPUT);
        if (isVideoTopologyComplete())
            mMasterHandler.sendEmptyMessage(MasterHandler.START_VIDEO);
        if (isAudioTopologyComplete())
            mMasterHandler.sendEmptyMessage(MasterHandler.START_AUDIO);
        Log.d(TAG, "startInternal out");
    }

    /**
     * Without video there is nothing to preview, so the session stays paused and the seek is
     * handled as a paused seek.
     */
    private synchronized void startSeekPreview() {
        Log.d(TAG, "startSeekPreview in");
        if (!isVideoTopologyComplete())
            return;
        mState.add(StateSet.State.SEEK_PREVIEW);
        startInternal();
        Log.d(TAG, "startSeekPreview out");
    }

    @Override
    public synchronized void pause() {
        Log.d(TAG, "pause in");
        // Pausing twice is harmless; the second call returns here.
        if (!mState.contains(StateSet.State.PLAYING))
            return;

        mState.remove(StateSet.State.PLAYING);
        // PLAYING is removed first so no loop reschedules itself; then every queued master, video
        // and audio message, including a pending SEEK, is dropped.
        clearAVEvents();
        if (mAudioRenderer != null) {
            mAudioRenderer.pause();
            mState.remove(StateSet.State.AUDIO_RUNNING);
        }
        mState.remove(StateSet.State.PLAYING);
        mState.remove(StateSet.State.SEEK_PREVIEW);
        updateSurfaceScreenOn();
        // Sent after the queue is cleared, so this status change is not removed with the other
        // messages.
        mMasterHandler.sendMessage(mMasterHandler.obtainMessage(MasterHandler.CHANGE_STATUS, 1, 0));
        Log.d(TAG, "pause out");
    }

    /**
     * Quits the handler loopers and clears the handler fields, so initHandlers creates new ones
     * on the next prepare.
     */
    @Override
    public synchronized void stop() {
        // Clearing the state also removes PREPARED, so start, seek and selectTrack throw until
        // prepare runs again.
        mState.clear();
        updateSurfaceScreenOn();

        mDuration = 0;
        // The handlers are quit before the streams are torn down, and each quit takes that
        // thread's lock, so it waits for a running event to finish.
        releaseTimers();

        mVideoPresenter.clear();

        uninitVideoStream();
        uninitAudioStream();
        if (mExtractor != null) {
            mExtractor.release();
            mExtractor = null;
        }
        mTrackInfo = EMPTY_TRACK_INFO;
    }

    @Override
    public synchronized void release() {
        Log.d(TAG, "release in");
        stop();
        mVideoPresenter.release();

        // After stop, mVideoInputFormat is null, so the restartVideoDecoder call inside returns
        // before touching the now-null master handler.
        setSurfaceHolder(null);
        mHandler.removeCallbacksAndMessages(null);
        mVideoView = null;
        Log.d(TAG, "release out");
    }

    /**
     * Each queue is cleared under its stream's lock, so a handler event already running finishes
     * before its queue is emptied.
     */
    private void clearAVEvents() {
        synchronized (mMainLock) {
            if (mMasterHandler != null)
                mMasterHandler.removeCallbacksAndMessages(null);
        }
        synchronized (mVideoLock) {
            if (mVideoHandler != null)
                mVideoHandler.removeCallbacksAndMessages(null);
        }
        synchronized (mAudioLock) {
            if (mAudioHandler != null)
                mAudioHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Quitting the loopers ends the threads; nulling the fields makes initHandlers create fresh
     * ones on the next prepare.
     */
    private void releaseTimers() {
        releaseTimer(mMainLock, mMasterHandler);
        releaseTimer(mVideoLock, mVideoHandler);
        releaseTimer(mAudioLock, mAudioHandler);
        mMasterHandler = null;
        mVideoHandler = null;
        mAudioHandler = null;
    }

    private void releaseTimer(Object lockObject, Handler timer) {
        synchronized (lockObject) {
            if (timer != null)
                timer.getLooper().quit();
        }
    }

    /**
     * Tears down the failing stream's decoder and quits its handler thread; the handler field
     * itself stays set.
     */
    private void disableTrack(TrackType trackType) {
        if (trackType == TrackType.Audio)
            disableAudioTrack();
        else
            disableVideoTrack();
    }

    private void disableAudioTrack() {
        Log.w(TAG, "disableAudioTrack");
        uninitAudioStream();
        // After quit, messages posted to this looper are not delivered, so this stream's loop
        // stops.
        releaseTimer(mAudioLock, mAudioHandler);
    }

    private void disableVideoTrack() {
        Log.w(TAG, "disableVideoTrack");
        uninitVideoStream();
        releaseTimer(mVideoLock, mVideoHandler);
    }

    /**
     * Called on each audio pass; it only starts the renderer once, and pause clears AUDIO_RUNNING
     * so the next play session starts it again.
     */
    private void startAudioPlayer() {
        if (mAudioRenderer == null || mState.contains(StateSet.State.AUDIO_RUNNING))
            return;
        mAudioRenderer.start();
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
    public final void fastSeekTo(int msec) {
        // Fast seek skips the frame-distance retries in onVideoEvent and finishes audio without
        // waiting for video when audio input is skipped.
        Log.v(TAG, "fastSseekTo " + msec);
        ensurePrepared();
        onFastSeekTo(msec);
    }

    @Override
    public final void seekTo(int msec) {
        Log.v(TAG, "seekTo " + msec);
        ensurePrepared();
        onSeekTo(msec);
    }

    protected synchronized void onFastSeekTo(int msec) {
        mSeekNotificationSent = false;
        // The multiplication is done in long: 3,000,000 ms times 1000 is 3,000,000,000, which
        // would overflow int.
        seekToUs(new SeekCommand(msec * 1000L, true));
    }

    protected synchronized void onSeekTo(int msec) {
        mSeekNotificationSent = false;
        seekToUs(new SeekCommand(msec * 1000L, false));
    }

    private synchronized void seekToUs(SeekCommand cmd) {
        // Clearing every EOS flag lets playback and the end check run again after seeking back
        // from the end.
        mState.remove(StateSet.State.AT_EOS);
        mState.remove(StateSet.State.AUDIO_AT_EOS);
        mState.remove(StateSet.State.VIDEO_AT_EOS);
        mState.remove(StateSet.State.INPUT_AT_EOS);
        // A seek while paused starts a preview playback, which finishSeekIfNecessary pauses once
        // the seek lands.
        if (!mState.contains(StateSet.State.PLAYING))
            startSeekPreview();
        // A stream that is not active is marked done up front, so the seek completes with only the
        // active streams.
        if (!isVideoTopologyComplete())
            cmd.markVideoDone();
        if (!isAudioTopologyComplete())
            cmd.markAudioDone();
        // Removing queued seeks and input leaves only the newest seek; onSeekInput restarts input
        // after repositioning the extractor.
        mMasterHandler.removeMessages(MasterHandler.SEEK);
        mMasterHandler.removeMessages(MasterHandler.PROCESS_INPUT);
        mMasterHandler.sendMessage(mMasterHandler.obtainMessage(MasterHandler.SEEK, cmd));
        // Reported as the position until real output resets it, so the position jumps to the
        // target at once.
        mCurrentPosition = cmd.getRequestedTimeUs();
    }

    /**
     * Uses the stored seek target when set; otherwise the presenter's position (clamped at 0) with
     * video, else the audio renderer's, else 0.
     */
    private long getCurrentPositionUs() {
        long value = mCurrentPosition;
        if (value < 0) {
            if (isVideoTopologyComplete())
                value = Math.max(mVideoPresenter.getCurrentPosition(), 0);
            else if (mAudioRenderer != null)
                value = mAudioRenderer.getCurrentPosition();
            else
                value = 0;
        }
        return value;
    }

    @Override
    public int getCurrentPosition() {
        // At the end the duration is reported, not the last frame position. Example: a 180500 ms
        // file at AT_EOS answers 180500.
        if (mState.contains(StateSet.State.AT_EOS))
            return mDuration;
        else
            return (int) (getCurrentPositionUs() / 1000);
    }

    /**
     * Keeps the longest duration over all initialized tracks. Example: audio 180,500,000 us gives
     * 180500 ms; a later video of 180,000,000 us leaves 180500.
     */
    private void updateMediaDuration(MediaFormat format) {
        if(!format.containsKey (MediaFormat.KEY_DURATION)) return;
        long durUs = format.getLong(MediaFormat.KEY_DURATION);
        if(durUs < 0) return;
        // Microseconds become milliseconds by integer division, so 1,999 us becomes 1 ms.
        int durMs = (int)(durUs / 1000L);
        if (durMs > mDuration) {
            mDuration = durMs;
        }
    }

    @Override
    public int getDuration() {
        return mDuration;
    }

    /**
     * Lists formats of every track in extractor order; empty when no extractor exists.
     */
    protected List<MediaFormat> getTrackFormat() {
        final List<MediaFormat> mediaFormats = new ArrayList<>();
        if (mExtractor != null) {
            for (int i = 0; i < mExtractor.getTrackCount(); ++i) {
                mediaFormats.add(mExtractor.getTrackFormat(i));
            }
        }
        return mediaFormats;
    }

    @TargetApi(19)
    private MediaPlayer.TrackInfo[] createTrackInfo() {
        // TrackInfo has no accessible constructor; instances are built from a parcel through its CREATOR.

        final MediaPlayer.TrackInfo[] array;

        // TrackInfo instances are made by writing their fields into a parcel and reading the whole
        // array back through the class's CREATOR.
        final Parcel p = Parcel.obtain();
        try {
            p.setDataPosition(0);
            final List<MediaFormat> mediaFormats = getTrackFormat();
            // The count comes first, matching the typed array that createTypedArray reads.
            p.writeInt(mediaFormats.size());
            for (final MediaFormat mediaFormat : mediaFormats) {
                // Per track a field count is written first: 3 on API 23 and later, where the MIME
                // type is added, and 2 before.
                if (Build.VERSION.SDK_INT >= ANDROID_6_VERSION) {
                    p.writeInt(3);
                } else {
                    p.writeInt(2);
                }

                if (CLMediaFormat.isAudio(mediaFormat))
                    p.writeInt(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
                else if (CLMediaFormat.isVideo(mediaFormat))
                    p.writeInt(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO);
                else
                    p.writeInt(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_UNKNOWN);

                if (Build.VERSION.SDK_INT >= ANDROID_6_VERSION) {
                    if (mediaFormat.containsKey(MediaFormat.KEY_MIME))
                        p.writeString(mediaFormat.getString(MediaFormat.KEY_MIME));
                    else
                        p.writeString("und");
                }

                // Writes the language when present on API 16 and below or on KitKat and later; on
                // API 17 and 18 neither branch matches, so "und" is written.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN &&
                        mediaFormat.containsKey(MediaFormat.KEY_LANGUAGE)) {
                    p.writeString(mediaFormat.getString(MediaFormat.KEY_LANGUAGE));
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                        mediaFormat.containsKey(MediaFormat.KEY_LANGUAGE)) {
                    p.writeString(mediaFormat.getString(MediaFormat.KEY_LANGUAGE));
                } else
                    p.writeString("und");
            }
            try {
                // Reflection access
                final Field field = MediaPlayer.TrackInfo.class.getDeclaredField("CREATOR");
                field.setAccessible(true);
                @SuppressWarnings("unchecked")
                final Parcelable.Creator<MediaPlayer.TrackInfo> creator = (Parcelable.Creator<MediaPlayer.TrackInfo>) field.get(null);
                p.setDataPosition(0);
                // The read starts over from position 0, where the count was written.
                array = p.createTypedArray(creator);
            } catch (Throwable t) {
                Log.e(TAG, "Reflection access error", t);
                return EMPTY_TRACK_INFO;
            }
        } finally {
            // Runs on both the success and reflection-failure paths, so the parcel is returned to
            // the pool in every case.
            p.recycle();
        }
        return array;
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
     * Does nothing before an extractor exists; indices at or above the track count throw.
     */
    protected void onSelectTrack(int index) {
        Log.d(TAG, "selectTrack " + index);
        if (mExtractor == null)
            return;
        if (index >= mExtractor.getTrackCount())
            throw new IndexOutOfBoundsException("No such track!");
        MediaFormat format = mExtractor.getTrackFormat(index);
        // Only audio tracks can be switched; other tracks are logged and ignored, and audio
        // switches run urgently on the master thread.
        if (!CLMediaFormat.isAudio(format))
            Log.w(TAG, "selectTrack: Track #" + index + " is not an audio track!");
        else
            postUrgentMessage(mMasterHandler.obtainMessage(MasterHandler.SELECT_TRACK, index, 0, format));
    }

    @Override
    public final void deselectTrack(int index) {
        ensurePrepared();
        onDeselectTrack(index);
    }

    protected void onDeselectTrack(int index) {
        // There is no explicit deselect; selecting another audio track replaces the current one.
        Log.w(TAG, "deselectTrack() is not supported by this backend. Use selectTrack() will deselect current selected track automatically.");
    }

    @Override
    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
    }

    @Override
    public void setAudioStreamType(int type) {
        mAudioStreamType = type;
    }

    @Override
    public void setVideoView(CLVideoView videoView) {
        mVideoView = videoView;
        mVideoPresenter.setVideoView(videoView);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean b) {
        // Setting the same value again does nothing; otherwise the view's keep-screen-on flag is
        // updated.
        if (mScreenOnWhilePlaying == b)
            return;
        if (b && mVideoView == null) {
            Log.w(TAG, "setScreenOnWhilePlaying(true) is ineffective without a VideoView");
        }
        mScreenOnWhilePlaying = b;
        updateSurfaceScreenOn();
    }

    /**
     * Posted to the view's thread, which runs the keep-screen-on update; without a view nothing
     * happens.
     */
    private void updateSurfaceScreenOn() {
        if (mVideoView != null)
            mVideoView.post(mUpdateSurfaceScreenOnTask);
    }

    @Override
    @Deprecated
    public synchronized void setSurface(Surface surface) {
        Log.w(TAG, "setSurface() is called! You must call it again whenever the surface is destroyed and/or created. Otherwise the video will stop!");
        // The presenter takes the surface first, then the decoder restarts onto it.
        mVideoPresenter.setSurface(surface);
        restartVideoDecoder(surface);
    }

    @Override
    public synchronized void setDisplay(SurfaceHolder sh) {
        mVideoPresenter.setSurfaceHolder(sh);
        setSurfaceHolder(sh);
    }

    private void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        // Re-setting the same holder does nothing, so the callback is not added twice and the
        // decoder is not restarted.
        if (mSurfaceHolder == surfaceHolder)
            return;
        if (mSurfaceHolder != null)
            mSurfaceHolder.removeCallback(mSurfaceCallback);
        mSurfaceHolder = surfaceHolder;
        if (mSurfaceHolder != null) {
            mSurfaceHolder.addCallback(mSurfaceCallback);
            // The callback moves to the new holder and the decoder restarts on that holder's
            // surface, or tears down when the holder is null.
            restartVideoDecoder(mSurfaceHolder.getSurface());
        } else {
            restartVideoDecoder(null);
        }
    }

    @Override
    public void setVideoScalingMode(int mode) {
        Log.w(TAG, "setVideoScalingMode() is called, this feature may not play well with CLVideoView.");
        mVideoScalingMode = mode;
    }

    /**
     * Throws unless PREPARED is set, which happens only after init succeeds and until stop clears
     * the state.
     */
    private void ensurePrepared() {
        if (mState.contains(StateSet.State.PREPARED))
            return;
        throw new IllegalStateException("MediaSession has not been prepared yet!");
    }

    public CLTimedTextRenderer getTimedTextRenderer() {
        return mVideoPresenter.getTimedTextRenderer();
    }

    @Override
    public void setPlaybackRate(int rate) {
        // The renderer is created on the first decoded audio buffer, so the rate methods throw
        // before audio output starts and in playback with no audio.
        if (mAudioRenderer == null)
            throw new IllegalStateException();
        mAudioRenderer.setRate(rate);
    }

    @Override
    public int getPlaybackRate() {
        if (mAudioRenderer == null)
            throw new IllegalStateException();
        return mAudioRenderer.getRate();
    }

    @Override
    public int[] getRateChangeCapability() {
        if (mAudioRenderer == null)
            throw new IllegalStateException();
        return mAudioRenderer.getRateChangeCaps();
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        throw new UnsupportedOperationException("setWakeMode() is unsupported!");
    }

    @Override
    public Bitmap captureFrame() {
        // The presenter is a final field set at construction, so frame capture goes straight to
        // it.
        if (mVideoPresenter == null) {
            throw new RuntimeException(new IllegalStateException("VideoPresenter not available"));
        }
        return mVideoPresenter.captureFrame();
    }
    
    private AudioEqualizer ensureEqualizerAvailable() {
        // Both a renderer and an equalizer post-processor are required; otherwise each equalizer
        // method throws.
        if (mAudioRenderer == null)
            throw new RuntimeException(new IllegalStateException("AudioRenderer not available"));
        final AudioEqualizer equalizer =
            mAudioRenderer.getPostProcessorInterface(AudioEqualizer.class);
        if (equalizer == null)
            throw new RuntimeException(new IllegalStateException("AudioEqualizer not available"));
        return equalizer;
    }
    
    @Override
    public void setPreamp(float power) {
        ensureEqualizerAvailable().setPreamp(power);
    }

    @Override
    public void setBandAmp(Map<Long, Float> config) {
        ensureEqualizerAvailable().setBandAmp(config);
    }

    @Override
    public void configureEqualizer(String parameter, String value) {
        ensureEqualizerAvailable().configureEqualizer(parameter, value);
    }

    @Override
    public float getPreamp() {
        return ensureEqualizerAvailable().getPreamp();
    }

    @Override
    public Map<Long, Float> getBands() {
        return ensureEqualizerAvailable().getBands();
    }
    
    @Override
    public void backwardStep() {
    }

    @Override
    public void forwardStep() {
    }

    /**
     * Receives surface lifecycle events for the session's SurfaceHolder and removes itself from
     * the holder once the session has been collected.
     */
    static class SurfaceCallback implements SurfaceHolder.Callback {
        /**
         * Weak, so the holder's callback list does not keep the session alive.
         */
        private final WeakReference<MediaSession2> mSession;

        private SurfaceCallback(MediaSession2 session) {
            mSession = new WeakReference<>(session);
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
            Log.d(TAG, "surfaceChanged format: " + format + " dimension: " + width + "x" + height);
            // Size changes need no action; the callback only checks whether the session is gone.
            if (mSession.get() == null)
                holder.removeCallback(this);
        }

        private void onNewSurface(SurfaceHolder holder, Surface surface) {
            // Hand the new surface over to the session, or detach if the session is gone
            final MediaSession2 session = mSession.get();
            // A surface change after the session is gone just unregisters this callback.
            if (session == null) {
                holder.removeCallback(this);
            } else {
                synchronized (session) {
                    // Synchronized on the session, the monitor prepareVideoPresenter waits on:
                    // while init waits for a surface, a valid surface clears WANT_SURFACE and
                    // wakes it, and a destroyed surface is ignored. Otherwise the decoder
                    // restarts, or is torn down when the surface is null.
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
}
