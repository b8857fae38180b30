package com.torletro.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.torletro.media.extra.AdvancedPlayer;
import com.torletro.media.utility.CLUtility;
import com.torletro.media.video.CLVideoView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * {@link CLMediaPlayerWrapper} uses either Android's native {@link MediaPlayer} or one of the
 * built-in playback engines, so developers can choose a playback mode suited to the media file being
 * played. {@link CLMediaPlayerWrapper} provides callback listeners to get state change
 * from playback engine. Moreover, {@link CLMediaPlayerWrapper} supports
 * {@link CLTimedText}, a subtitle system. When a subtitle file is added by
 * {@link #addTimedTextSource(String, Charset)} and selected by
 * {@link #selectTimedTextTrack(int, boolean)}, the subtitle will be displayed if it is
 * within the playback time period.
 *
 * <p>The intended usage is to specify the playback engine by using
 * {@link #init(Engine, String)}
 * It is also possible to use {@link #init(ICLPlayer)} to specify an
 * user-implemented playback engine.
 * <blockquote><pre>
 *     CLMediaPlayerWrapper.getInstance().init(Engine.AUTO, path);
 *     CLMediaPlayerWrapper.getInstance().setDataSource(path);
 * </pre></blockquote>
 */
public final class CLMediaPlayerWrapper {
    private static final String TAG = "CLMediaPlayerWrapper";

    // Error codes posted to OnErrorListener.

    /**
     * The container of the media file is not valid for progressive playback.
     */
    public static final int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;

    /**
     * Bad file
     */
    public static final int MEDIA_ERROR_MALFORMED = -1007;

    /**
     * Unsupported media
     */
    public static final int MEDIA_ERROR_UNSUPPORTED = -1010;

    /**
     * IO failure
     */
    public static final int MEDIA_ERROR_IO = -1004;

    /**
     * Timeout
     */
    public static final int MEDIA_ERROR_TIMED_OUT = -110;

    public static final int CL_MEDIA_ERROR_UNSUPPORT_AUDIO = 5203;

    public static final int CL_MEDIA_ERROR_REQUIRE_LICENSE_FEE = 5204;

    public static final int CL_MEDIA_ERROR_UNSUPPORT_VIDEO = 5205;

    public static final int CL_MEDIA_ERROR_NO_VIDEO = 5206;


    // Info codes posted to OnInfoListener.

    public static final int CL_MEDIA_INFO_ACTIVE_AUDIO_TRACK_CHANGED = 5203;

    public static final int CL_MEDIA_INFO_CODEC = 5207;

    /**
     * Estimation to video scaling of videoView.
     * <blockquote><pre>
     *     ViewGroup.LayoutParams lp = mVideoView.getLayoutParams();
     *
     *     float vratio;
     *     float aratio = (float)mVideoView.getWidth() / (float)mVideoView.getHeight();
     *     if (isPortraitVideo)
     *         vratio = (float)video.getHeight() / (float)video.getWidth();
     *     else
     *         vratio = (float)video.getWidth() / (float)video.getHeight();
     *
     *     if ( aratio > vratio ) {
     *         lp.width = (int) (mVideoView.getHeight() * vratio);
     *         lp.height = mVideoView.getHeight();
     *     } else {
     *         lp.width = mVideoView.getWidth();
     *         lp.height = (int) (mVideoView.getWidth() * (1 / vratio));
     *     }
     *
     *     mVideoView.setLayoutParams(lp);
     * </pre></blockquote>
     */
    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT = 0x00000001;

    /**
     * Estimation to cropping of videoView.
     * <blockquote><pre>
     *     ViewGroup.LayoutParams lp = mVideoView.getLayoutParams();
     *
     *     float vratio;
     *     float aratio = (float)mVideoView.getWidth() / (float)mVideoView.getHeight();
     *     if (isPortraitVideo)
     *         vratio = (float)video.getHeight() / (float)video.getWidth();
     *     else
     *         vratio = (float)video.getWidth() / (float)video.getHeight();
     *
     *
     *     if ( aratio > vratio ) {
     *         lp.width = mVideoView.getWidth();
     *         lp.height = (int) (mVideoView.getWidth() * (1 / vratio));
     *     } else  {
     *         lp.width = (int) (mVideoView.getHeight() * vratio);
     *         lp.height = mVideoView.getHeight();
     *     }
     *
     *     mVideoView.setLayoutParams(lp);
     * </pre></blockquote>
     */
    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING = 0x00000002;

    /**
     * Header carrying the DTCP port.
     */
    public static final String HEADER_DTCP_PORT = "CL-DTCP-Port";

    /**
     * Header carrying the media duration.
     */
    public static final String HEADER_DURATION = "CL-DURATION";

    /**
     * Header carrying the profile name code.
     */
    public static final String HEADER_PNCODE = "CL-PNCODE";

    /**
     * Header carrying the seek mode.
     */
    public static final String HEADER_SEEK_MODE = "CL-SEEK-MODE";

    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_CONTENT_LENGTH = "Content-Length";

    /**
     * These build the same strings as the deprecated HEADER_MIMETYPE and HEADER_FILESIZE, so old
     * and new names are interchangeable.
     */
    public static final String HEADER_CL_CONTENT_TYPE = "CL-" + HEADER_CONTENT_TYPE;
    public static final String HEADER_CL_CONTENT_LENGTH = "CL-" + HEADER_CONTENT_LENGTH;

    @Deprecated
    public static final String HEADER_FILESIZE = "CL-Content-Length";
    @Deprecated
    public static final String HEADER_MIMETYPE = "CL-Content-Type";

    public static final int PLAYBACK_ENGINE_AUTODETECT = 1;
    public static final int PLAYBACK_ENGINE_CLDROIDMF = 2;
    public static final int PLAYBACK_ENGINE_ANDROIDMEDIAPLAYER = 3;
    public static final int PLAYBACK_ENGINE_CLDVDENGINE = 4;
    public static final int PLAYBACK_ENGINE_CLSTREAMINGENGINE = 5;
    public static final int PLAYBACK_ENGINE_EXTENSION = 6;
    /**
     * AVI playback that the default player can handle is sent to this engine.
     */
    private static final Engine PREFERRED_AVI_PLAYBACK_ENGINE = Engine.ANDROID_PLAYER;

    private final Callbacks mCallbacks;
    private ICLPlayer mMediaPlayerInst;
    private CLVideoView mVideoView;
    private boolean mIsEngineReady;
    private boolean mPrepared;

    private CLTimedTextDriver mTimedTextDriver;
    private InternalVideoOverlayPlayer mVideoOverlayPlayer;
    private CLTimedTextRenderer mTimedTextRenderer;
    @Deprecated
    private CLTimedTextDriver.TimedTextPlayer mTimedTextPlayer;

    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnCompletionListener mOnCompletionListener;
    private OnPreparedListener mOnPreparedListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private CLTimedTextDriver.OnTimedTextListener mOnTimedTextListener;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;
    private OnExtraInfoListener mOnExtraInfoListener;

    /**
     * An indication of audio track type
     *
     * @see MediaPlayer#getTrackInfo
     */
    public static final int MEDIA_TRACK_TYPE_AUDIO = 2;

    /**
     * An indication of video track type
     *
     * @see MediaPlayer#getTrackInfo
     */
    public static final int MEDIA_TRACK_TYPE_VIDEO = 1;

    /**
     * An indication of unknown track type
     *
     * @see MediaPlayer#getTrackInfo
     */
    public static final int MEDIA_TRACK_TYPE_UNKNOWN = 0;

    private CLMediaPlayerWrapper() {
        mCallbacks = new Callbacks();
    }

    public static CLMediaPlayerWrapper getInstance() {
        return Singleton.INSTANCE;
    }

    public static CLMediaPlayerWrapper createInstance() {
        return new CLMediaPlayerWrapper();
    }


    /**
     * Obtains extra vendor-dependent interfaces of underlying player engine.
     * This method can help developers to control specific feature from engine
     * which is not exposed by {@code CLMediaPlayerWrapper}. For example:
     * <blockquote><pre>
     *     MediaSession2 mediaSession2 =
     *                  mediaPlayerWrapper.getExtraInterface(MediaSession2.class);
     *     if (mediaSession2 != null) {
     *         mediaSession2.selectTrack(audioTrackID);
     *     }
     * </pre></blockquote>
     *
     * @param iface The requested iface which is supported by the underlying player engine.
     * @param <T>   The interface type of {@code iface}.
     * @return An instance of the underlying player engine interface that
     * has required by the {@code iface} or {@code null} when unknown or unsupported interface.
     */
    public final <T> T getExtraInterface(Class<T> iface) {
        try {
            // The engine itself is cast, so only interfaces the engine class implements are
            // returned. Any failure, including a ClassCastException or a null iface, yields null.
            return iface.cast(this.mMediaPlayerInst);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Sets the {@link SurfaceHolder} to use for displaying the video
     * portion of the media.
     *
     * @param sh the SurfaceHolder to use for video display
     */
    @Deprecated
    public final void setDisplay(SurfaceHolder sh) {
        if (!mIsEngineReady) throw new IllegalStateException("The engine has not been initialized yet!");
        // Clearing the view means initTimedTextDriver will not use overlay rendering for this
        // engine.
        mVideoView = null;
        mMediaPlayerInst.setDisplay(sh);
    }

    /**
     * Sets the {@link Surface} to be used as the sink for the video portion of
     * the media.
     *
     * @param surface The {@link Surface} to be used for the video portion of
     *                the media.
     */
    @Deprecated
    public final void setSurface(Surface surface) {
        if (!mIsEngineReady) throw new IllegalStateException("The engine has not been initialized yet!");
        mVideoView = null;
        mMediaPlayerInst.setSurface(surface);
    }

    /**
     * Sets the {@link CLVideoView} to be used as the sink for the video portion of
     * the media.
     *
     * @param cv The {@link CLVideoView} to be used
     *           for the video and subtitle portion of the media.
     * @see com.torletro.media.CLMediaPlayerWrapper#setDisplay(SurfaceHolder)
     * @see com.torletro.media.CLMediaPlayerWrapper#setSurface(Surface)
     */
    public final void setVideoView(CLVideoView cv) {
        if (!mIsEngineReady) throw new IllegalStateException("The engine has not been initialized yet!");

        // Debug switch in StaticConfig: renders through the surface holder, which also clears
        // mVideoView and so disables overlay subtitles.
        if (StaticConfig.getBoolean("DEBUG_DEPRECATED_SURFACE_RENDERING", false)) {
            setDisplay(cv.asInternals().getSurfaceHolder());
        } else {
            mVideoView = cv;
            mMediaPlayerInst.setVideoView(cv);
        }
    }

    /**
     * Sets video scaling mode. Ignored below API level 16.
     *
     * @param mode target video scaling mode. Must be one of the following
     *             <ul>
     *             <li>{@link #VIDEO_SCALING_MODE_SCALE_TO_FIT}</li>
     *             <li>{@link #VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING}</li>
     *             </ul>
     * @see CLMediaPlayerWrapper#VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
     * @see CLMediaPlayerWrapper#VIDEO_SCALING_MODE_SCALE_TO_FIT
     */
    public final void setVideoScalingMode(int mode) {
        if (!mIsEngineReady) throw new IllegalStateException("The engine has not been initialized yet!");

        // Below API 16 the mode is silently ignored.
        if (Build.VERSION.SDK_INT >= 16)
            mMediaPlayerInst.setVideoScalingMode(mode);
    }

    private static Engine selectPlaybackEngine(String path) {
        // Null or empty paths, and API levels below 16, always get the Android MediaPlayer; the
        // other engines are created only from API 16 up.
        if ((path == null) || path.isEmpty() || Build.VERSION.SDK_INT < 16) {
            return Engine.ANDROID_PLAYER;
        }

        final String EXTENSION_AVI = "avi";
        final String extension = CLUtility.getFileExtension(path).toLowerCase(Locale.US);

        // Optimize avi playback, the source can be local file or http stream.
        if (EXTENSION_AVI.equals(extension)) {
            if (MediaFormatChecker.defaultPlayerCanPlay(path)) {
                Log.d(TAG, "The default player supports AVI playback, will using it ...");
                return PREFERRED_AVI_PLAYBACK_ENGINE;
            } else {
                return Engine.MAIN;
            }
        }

        // Any failure while probing the source is logged and ends in the ANDROID_PLAYER fallback
        // rather than propagating to init.
        try {
            MediaFormatChecker checker = new MediaFormatChecker(path);
            switch (checker.getMediaType()) {

                // HTTP sources that are not ".avi" always use the Android MediaPlayer.
                case HTTP_FILE: {
                    return Engine.ANDROID_PLAYER;
                }
                case DVD_VIDEO: {
                    return Engine.DVD;
                }
                case LOCAL_FILE: {
                    final String containerMIME = checker.getContainerMIME();

                    // Use the default player when playing the avi playback

                    if ("video/avi".equals(containerMIME) && MediaFormatChecker.defaultPlayerCanPlay(path)) {
                        Log.d(TAG, "The default player supports AVI playback, will using it ...");
                        return PREFERRED_AVI_PLAYBACK_ENGINE;
                    }

                    // Use the default player when playing the mpeg2 playback
                    if ("video/mp2ts".equals(containerMIME)
                            || "video/mp2p".equals(containerMIME)
                            | "audio/mpeg".equals(containerMIME)) {
                        boolean isUseDefaultPlayer = false;
                        MediaFormat[] formats = checker.getMediaFormats(path);

                        for (MediaFormat format : formats) {
                            // getString(KEY_MIME) is assumed non-null for every format; a null
                            // would throw, be caught below, and fall back to ANDROID_PLAYER.
                            if (format.getString(MediaFormat.KEY_MIME).equals(MediaFormat.MIMETYPE_VIDEO_MPEG2)
                                    || format.getString(MediaFormat.KEY_MIME).equals("audio/mpeg-L2")) {
                                isUseDefaultPlayer = true;
                                break;
                            }
                        }

                        // The right side reduces to !StaticConfig.hasMPEG2Video(), so the default
                        // player is chosen only when an MPEG-2 video or MPEG audio layer II stream
                        // is present and StaticConfig reports no MPEG-2 video support; every other
                        // case in this branch goes to Engine.MAIN.
                        if (isUseDefaultPlayer && !(isUseDefaultPlayer && StaticConfig.hasMPEG2Video())) {
                            Log.d(TAG, "Use the default player for mpeg2 playback");
                            return Engine.ANDROID_PLAYER;
                        }
                        return Engine.MAIN;
                    }

                    // A local file with a container not handled above goes to MAIN only when its
                    // extension is listed by CLMediaExtractorExtra; otherwise it falls through to
                    // ANDROID_PLAYER.
                    if (CLMediaExtractorExtra.isSupportedFileExtension(extension))
                        return Engine.MAIN;
                    break;
                }
            }

        } catch (Throwable t) {
            Log.e(TAG, "MediaFormatChecker error", t);
        }

        // Fallback for unknown media types, unlisted extensions and probe failures.
        return Engine.ANDROID_PLAYER;
    }

    private void registerListeners() {
        mMediaPlayerInst.setOnPreparedListener(mCallbacks);
        mMediaPlayerInst.setOnCompletionListener(mCallbacks);
        mMediaPlayerInst.setOnBufferingUpdateListener(mCallbacks);
        mMediaPlayerInst.setOnSeekCompleteListener(mCallbacks);
        mMediaPlayerInst.setOnVideoSizeChangedListener(mCallbacks);
        mMediaPlayerInst.setOnErrorListener(mCallbacks);
        mMediaPlayerInst.setOnInfoListener(mCallbacks);
        mMediaPlayerInst.setOnExtraInfoListener(mCallbacks);
    }

    private void unregisterListeners() {
        mMediaPlayerInst.setOnPreparedListener(null);
        mMediaPlayerInst.setOnCompletionListener(null);
        mMediaPlayerInst.setOnBufferingUpdateListener(null);
        mMediaPlayerInst.setOnSeekCompleteListener(null);
        mMediaPlayerInst.setOnVideoSizeChangedListener(null);
        mMediaPlayerInst.setOnErrorListener(null);
        mMediaPlayerInst.setOnInfoListener(null);
        mMediaPlayerInst.setOnExtraInfoListener(null);
    }

    /**
     * Initializes the playback engine from the given {@link ICLPlayer} implementation.
     */
    public final void init(ICLPlayer customPlayer) {
        init(Engine.EXTENSION, customPlayer, null);
    }

    /**
     * Initializes the playback engine by the given mode and data source.
     *
     * @param mode {@link Engine} of the playback engine that
     *             CLMediaPlayerWrapper should create.
     * @param path The data source path of the file being played.
     * @see CLMediaPlayerWrapper#PLAYBACK_ENGINE_AUTODETECT
     * @see CLMediaPlayerWrapper#PLAYBACK_ENGINE_CLDROIDMF
     * @see CLMediaPlayerWrapper#PLAYBACK_ENGINE_ANDROIDMEDIAPLAYER
     * @see CLMediaPlayerWrapper#PLAYBACK_ENGINE_CLDVDENGINE
     * @see CLMediaPlayerWrapper#PLAYBACK_ENGINE_CLSTREAMINGENGINE
     * @see CLMediaPlayerWrapper#PLAYBACK_ENGINE_EXTENSION
     */
    public final void init(Engine mode, String path) {
        init (mode, null, path);
    }

    private void init(Engine mode, ICLPlayer mediaPlayer_Inst, String path) {
        Log.d(TAG, "init");

        // Runs before releasePlaybackEngine, so a call from a thread without a looper leaves the
        // current engine untouched.
        if (android.os.Looper.myLooper() == null) {
            throw new IllegalStateException("createPlaybackEngine() cannot be called from a " +
                    "thread without a looper. Please call it from main thread!");
        }

        // Only logged, not thrown: a looper thread other than main is allowed, but the engine
        // callbacks are not expected to behave correctly there.
        if (!CLUtility.isMainThread()) {
            Log.e(TAG, "Create playback engine from a thread other than main thread is unsupported! " +
                    "The engine will NOT behave correctly!");
        }

        // The previous engine, timed text driver, overlay player and listeners are always torn
        // down first; init is therefore also the way to switch engines.
        releasePlaybackEngine();

        // AUTO is resolved to a concrete engine from the path before the switch;
        // selectPlaybackEngine never returns AUTO.
        mode = mode == Engine.AUTO ? selectPlaybackEngine(path) : mode;

        switch (mode) {
            case DVD: {
                if (StaticConfig.supportsDVD() && Build.VERSION.SDK_INT >= 16) {
                    Log.d(TAG, "Create DVDSession");
                    final DVDSession session = new DVDSession();
                    mMediaPlayerInst = session;
                    mTimedTextRenderer = session.getTimedTextRenderer();
                } else {
                    Log.d(TAG, "Do not support PLAYBACK_ENGINE_CLDVDENGINE, create default MediaPlayer");
                    mMediaPlayerInst = new MediaPlayerAdaptor(new MediaPlayer());
                }
                break;
            }
            case STREAMING: {
                if (StaticConfig.supportsCLStreaming() && Build.VERSION.SDK_INT >= 16) {
                    Log.d(TAG, "Create MediaSession2");
                    final MediaSession2 session = new MediaSession2();
                    mMediaPlayerInst = session;
                    mTimedTextRenderer = session.getTimedTextRenderer();
                } else {
                    Log.d(TAG, "Do not support PLAYBACK_ENGINE_CLSTREAMINGENGINE, create default MediaPlayer");
                    mMediaPlayerInst = new MediaPlayerAdaptor(new MediaPlayer());
                }
                break;
            }
            case ANDROID_PLAYER: {
                Log.d(TAG, "Create default MediaPlayer");
                mMediaPlayerInst = new MediaPlayerAdaptor(new MediaPlayer());
                break;
            }
            // With a null custom player nothing is assigned here; the null check after the switch
            // supplies the default MediaPlayer.
            case EXTENSION: {
                if (mediaPlayer_Inst != null) {
                    mMediaPlayerInst = mediaPlayer_Inst;
                    Log.d(TAG, "init() Extension mode");
                } else {
                    Log.d(TAG, "init() Extension payer is null!! create default MediaPlayer");
                }
                break;
            }
            case MAIN: {
                if (Build.VERSION.SDK_INT >= 16) {
                    Log.d(TAG, "Create MediaSession2");
                    final MediaSession2 session = new MediaSession2();
                    mMediaPlayerInst = session;
                    mTimedTextRenderer = session.getTimedTextRenderer();
                } else {
                    // Nothing is assigned below API 16; the default MediaPlayer is created after
                    // the switch.
                    Log.d(TAG, "API level not support PLAYBACK_ENGINE_CLDROIDMF, create default MediaPlayer");
                }
                break;
            }

            default: {
                Log.d(TAG, "unknown mode, create default MediaPlayer");
                mMediaPlayerInst = new MediaPlayerAdaptor(new MediaPlayer());
            }
        }

        // Covers EXTENSION with a null player and MAIN below API 16, so mMediaPlayerInst is never
        // null once init returns.
        if (mMediaPlayerInst == null)
            mMediaPlayerInst = new MediaPlayerAdaptor(new MediaPlayer());

        // Listeners go to the internal Callbacks, never to the user listeners directly, so user
        // listeners can be replaced at any time without touching the engine.
        registerListeners();

        mMediaPlayerInst.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Set last, so every guarded method sees a fully built engine with its listeners and
        // stream type in place.
        mIsEngineReady = true;
    }

    /**
     * @deprecated Use {@link com.torletro.media.CLMediaPlayerWrapper#init(Engine, String)} instead.
     */
    @Deprecated
    public final void createPlaybackEngine(int mode, String path) {
        // Ints are mapped through Engine.valueOf, so 1 maps to AUTO and 7 maps to UNKNOWN, which
        // is rejected.
        final Engine theMode = Engine.valueOf(mode);
        if (theMode == Engine.UNKNOWN) {
            throw new IllegalArgumentException("given mode is unknown.");
        }

        init(theMode, null, path);
    }

    /**
     * Initializes the playback engine by the given data source and headers.
     * The CLMediaPlayerWrapper will create either {@link Engine#STREAMING} player
     * supporting streaming playback or {@link Engine#AUTO} player according to the given headers.
     *
     * @param path    The data source path of the file being played.
     * @param headers the headers associated with the http request for the stream you're playing
     * @see com.torletro.media.CLMediaPlayerWrapper#init(Engine, String)
     */
    public final void init(String path, Map<String, String> headers) {
        Engine mode = Engine.AUTO;

        // Both path and headers must be non-null, since they are dereferenced here; empty values
        // skip the streaming probe and use AUTO.
        if (!path.isEmpty() && !headers.isEmpty()) {
            final DataSource dataSource = new DataSource.Builder(path).headers(headers).build();
            if (CLMediaExtractorExtra.isSupportedByStreamingEngine(dataSource))
                mode = Engine.STREAMING;
        }
        init(mode, null, path);
    }

    /**
     * @deprecated Use {@link com.torletro.media.CLMediaPlayerWrapper#init(String, Map)} instead.
     */
    @Deprecated
    public final void createPlaybackEngineByHeader(String path, Map<String, String> headers) {
        init (path, headers);
    }

    private void initTimedTextDriver() {
        // Created once per engine; release() clears it, so the next engine gets a new driver.
        if (mTimedTextDriver != null) {
            return;
        }

        // Overlay rendering needs a CLVideoView that is not in legacy rendering; with setDisplay
        // or setSurface mVideoView is null and subtitles go through the deprecated TimedTextPlayer
        // path.
        final boolean isOverlayEnabled = mVideoView != null && (!mVideoView.getOverlayView().isLegacyRendering());

        if (isOverlayEnabled) {
            // Engines built as DVDSession or MediaSession2 already supply a renderer; only the
            // Android player path binds the overlay view here.
            if (mTimedTextRenderer == null) {
                mVideoOverlayPlayer = mVideoView.getOverlayView().bind(this);
                mTimedTextRenderer = mVideoOverlayPlayer.getTimedTextRenderer();
            }
        }

        mTimedTextDriver = CLTimedTextDriver.create(
                mMediaPlayerInst,
                isOverlayEnabled ? mTimedTextRenderer : null);

        mTimedTextDriver.setOnTimedTextLoadedListener(mCallbacks);
        // May be null; every use of mTimedTextPlayer checks it first.
        mTimedTextPlayer = mTimedTextDriver.asPlayer();

        if (mTimedTextPlayer != null) {
            mTimedTextPlayer.setOnTimedTextListener(mCallbacks);
        }
    }

    /**
     * Releases the underlying playback engine.
     */
    public final void release() {
        Log.d(TAG, "release");
        // Flags are cleared first, so getters return defaults and guarded methods throw from this
        // point on.
        mIsEngineReady = false;
        mPrepared = false;

        mTimedTextRenderer = null;
        mTimedTextPlayer = null;

        if (mVideoOverlayPlayer != null) {
            mVideoOverlayPlayer.release();
            mVideoOverlayPlayer = null;
        }

        if (mTimedTextDriver != null) {
            mTimedTextDriver.release();
            mTimedTextDriver = null;
        }

        if (mMediaPlayerInst != null) {
            // Listeners are detached before stop and release, so no callback reaches the user once
            // release has begun.
            unregisterListeners();
            mMediaPlayerInst.stop();
            mMediaPlayerInst.release();
            mMediaPlayerInst = null;
        }

        // Cleared last; initTimedTextDriver reads it, and a new engine must get setVideoView
        // again.
        mVideoView = null;
    }

    /**
     * @deprecated Use {@link com.torletro.media.CLMediaPlayerWrapper#release()} instead.
     */
    @Deprecated
    public final void releasePlaybackEngine() {
        release();
    }

    /**
     * Sets the data source as a content Uri.
     *
     * @param context the Context to use when resolving the Uri
     * @param uri     the Content URI of the data you want to play
     * @throws IllegalStateException if it is called in an invalid state
     */
    public final void setDataSource(Context context, Uri uri)
            throws IOException {
        if (!mIsEngineReady) throw new IllegalStateException("The engine has not been initialized yet!");

        mMediaPlayerInst.setDataSource(context, uri);
    }

    /**
     * Sets the data source as a content Uri. Headers are ignored below API level 14.
     *
     * @param context the Context to use when resolving the Uri
     * @param uri     the Content URI of the data you want to play
     * @param headers the headers associated with the http request for the stream you're playing
     * @throws IllegalStateException if it is called in an invalid state
     */
    public final void setDataSource(Context context, Uri uri, Map<String, String> headers)
            throws IOException {
        if (!mIsEngineReady) throw new IllegalStateException("The engine has not been initialized yet!");
        // Below API 14 the headers are dropped without notice.
        if (Build.VERSION.SDK_INT >= 14)
            mMediaPlayerInst.setDataSource(context, uri, headers);
        else
            mMediaPlayerInst.setDataSource(context, uri);
    }

    /**
     * Sets the data source (file-path or http URL) to use.
     *
     * @param path the path of the file, or the http URL
     * @throws IllegalStateException if it is called in an invalid state
     */
    public final void setDataSource(String path) throws IOException {
        if (!mIsEngineReady) throw new IllegalStateException("The engine has not been initialized yet!");
        mMediaPlayerInst.setDataSource(path);
    }

    /**
     * Sets the data source (FileDescriptor) to use.
     *
     * <pre>
     * FileInputStream fis = new FileInputStream("/sdcard/test.m4a");
     * mediaPlayerWrapper.setDataSource(fis.getFD ());
     * </pre>
     *
     * @param fd The FileDescriptor for the file you want to play
     * @throws IllegalStateException if it is called in an invalid state
     */
    public final void setDataSource(FileDescriptor fd) throws IOException {
        if (!mIsEngineReady) throw new IllegalStateException("The engine has not been initialized yet!");
        mMediaPlayerInst.setDataSource(fd);
    }

    /**
     * Sets the data source (FileDescriptor) to use.
     *
     * <pre>
     * FileInputStream fis = new FileInputStream("/sdcard/test.m4a");
     * mediaPlayerWrapper.setDataSource(fis.getFD (), 0, 10000);
     * </pre>
     *
     * @param fd     the FileDescriptor for the file you want to play
     * @param offset the offset into the file where the data to be played starts, in bytes
     * @param length the length in bytes of the data to be played
     * @throws IllegalStateException if it is called in an invalid state
     */
    public final void setDataSource(FileDescriptor fd, long offset, long length)
            throws IOException {
        if (!mIsEngineReady) throw new IllegalStateException("The engine has not been initialized yet!");
        mMediaPlayerInst.setDataSource(fd, offset, length);
    }

    /**
     * Starts or resumes playback.
     */
    public final void start() {
        if (!mIsEngineReady) throw new IllegalStateException("The engine has not been initialized yet!");

        mMediaPlayerInst.start();
        // Subtitle playback runs only when a driver player exists and at least one timed text
        // track is known; the start position is read after the engine starts.
        if (mTimedTextPlayer != null && !mTimedTextDriver.getTimedTextTrackInfo().isEmpty()) {
            mTimedTextPlayer.setState(true);
            mTimedTextPlayer.start(mMediaPlayerInst.getCurrentPosition());
        }
        if (mVideoOverlayPlayer != null) {
            mVideoOverlayPlayer.start();
        }
    }

    /**
     * Stops playback.
     *
     * @see #release
     */
    public final void stop() {
        if (!mIsEngineReady) throw new IllegalStateException("The engine has not been initialized yet!");
        if (mVideoOverlayPlayer != null) {
            mVideoOverlayPlayer.stop();
        }
        mMediaPlayerInst.stop();
    }

    /**
     * Pauses playback.
     *
     * @see #start
     */
    public final void pause() {
        if (!mIsEngineReady) throw new IllegalStateException("The engine has not been initialized yet!");
        // The overlay is stopped before the engine pauses, and the subtitle player is reset
        // afterwards.
        if (mVideoOverlayPlayer != null) {
            mVideoOverlayPlayer.stop();
        }
        mMediaPlayerInst.pause();
        // Resetting on pause drops pending subtitles; start() restarts them from the current
        // position.
        if (mTimedTextPlayer != null && !mTimedTextDriver.getTimedTextTrackInfo().isEmpty()) {
            mTimedTextPlayer.setState(false);
            mTimedTextPlayer.reset();
        }
    }


    public final void setWakeMode(Context context, int mode) {
        if (!mIsEngineReady) throw new IllegalStateException("The engine has not been initialized yet!");

        mMediaPlayerInst.setWakeMode(context, mode);
    }


    public final void setScreenOnWhilePlaying(boolean screenOn) {
        if (!mIsEngineReady) throw new IllegalStateException("The engine has not been initialized yet!");

        mMediaPlayerInst.setScreenOnWhilePlaying(screenOn);
    }


    /**
     * Prepares the player for playback, synchronously.
     *
     * @throws IllegalStateException if it is called in an invalid state
     * @throws IOException           if source cannot be read
     */
    public final void prepare()
            throws IOException {
        if (!mIsEngineReady) throw new IllegalStateException("The engine has not been initialized yet!");
        mMediaPlayerInst.prepare();
    }

    /**
     * Prepares the player for playback, asynchronously. After setting the data source,
     * call {@link #prepare()} or {@link #prepareAsync()}. For streams, you should call {@link #prepareAsync()},
     * which returns immediately, rather than blocking until enough data has been
     * buffered.
     *
     * @throws IllegalStateException if it is called in an invalid state
     */
    public final void prepareAsync() {
        if (!mIsEngineReady) throw new IllegalStateException("The engine has not been initialized yet!");
        mMediaPlayerInst.prepareAsync();
    }

    /**
     * The width of the video in pixels
     *
     * @return 0 if the engine is not initialized, otherwise the width reported by the engine.
     */
    public final int getVideoWidth() {
        // Width, height, position and duration read 0 instead of throwing before init or after
        // release.
        return !mIsEngineReady ? 0 : mMediaPlayerInst.getVideoWidth();
    }

    /**
     * The height of the video in pixels
     *
     * @return 0 if the engine is not initialized, otherwise the height reported by the engine.
     */
    public final int getVideoHeight() {
        return !mIsEngineReady ? 0 : mMediaPlayerInst.getVideoHeight();
    }

    /**
     * Whether the engine is currently playing media content.
     *
     * @return true if playing
     */
    public final boolean isPlaying() {
        return !mIsEngineReady ? false : mMediaPlayerInst.isPlaying();
    }

    /**
     * Seeks to specified millisecond.
     *
     * @param msec the offset in milliseconds from the start to seek to
     * @throws IllegalStateException if it is called in an invalid state
     */
    public final void seekTo(int msec) {
        if (!mIsEngineReady) throw new IllegalStateException("The engine has not been initialized yet!");

        mMediaPlayerInst.seekTo(msec);
        // Subtitles are only reset here; Callbacks.onSeekComplete restarts them once the seek
        // finishes.
        if (mTimedTextPlayer != null && !mTimedTextDriver.getTimedTextTrackInfo().isEmpty()) {
            Log.d(TAG, "mTimedTextDriver seeking!");
            mTimedTextPlayer.reset();
        }
    }

    /**
     * Seeks to specified millisecond using the engine's fast seek if it is an
     * {@link AdvancedPlayer}, otherwise falls back to {@link #seekTo(int)}.
     *
     * @param msec the offset in milliseconds from the start to seek to
     * @throws IllegalStateException if it is called in an invalid state
     */
    public final void fastSeekTo(int msec) {
        if (!mIsEngineReady) throw new IllegalStateException("The engine has not been initialized yet!");

        // Falls back to seekTo when the engine is not an AdvancedPlayer; the subtitle reset
        // happens only on that fallback path.
        final AdvancedPlayer player = getExtraInterface(AdvancedPlayer.class);
        if (player != null) {
            player.fastSeekTo(msec);
        } else {
            seekTo(msec);
        }
    }

    /**
     * Returns the current playback position in milliseconds, or 0 if the engine is not initialized.
     */
    public final int getCurrentPosition() {
        return !mIsEngineReady ? 0 : mMediaPlayerInst.getCurrentPosition();
    }

    /**
     * Returns the duration of the file in milliseconds, or 0 if the engine is not initialized.
     */
    public final int getDuration() {
        return !mIsEngineReady ? 0 : mMediaPlayerInst.getDuration();
    }

    /**
     * Returns an array of track information.
     *
     * @return Array of track info, {@code null} below API level 16, or an empty array on failure.
     */
    @TargetApi(16)
    public final MediaPlayer.TrackInfo[] getTrackInfo() {
        if (!mIsEngineReady)
            new IllegalStateException("The engine has not been initialized yet!");

        // Returns null below API 16, while failures on API 16 and up return an empty array.
        if (Build.VERSION.SDK_INT < 16)
            return null;

        try {
            if (Build.VERSION.SDK_INT >= 16) {
                return mMediaPlayerInst.getTrackInfo();
            }
        } catch (Throwable t) {
            Log.e(TAG, "getTrackInfo failed", t);
        }

        return new MediaPlayer.TrackInfo[0];
    }

    /**
     * Adds an external timed text source file. If the path is a directory, every
     * file in it is added.
     *
     * @param path    path of the external timed text source file or directory to be added.
     * @param charset The charset to decode subtitle file. It applies to text based subtitle files. It is null if the
     *                format does not use charset (binary) or unknown.
     */
    public final void addTimedTextSource(String path, Charset charset) throws IOException {
        if (!mIsEngineReady)
            new IllegalStateException("The engine has not been initialized yet!");

        // Creating the driver here, before prepare, lets sources load early; the third argument
        // tells the driver whether the engine is still unprepared.
        initTimedTextDriver();

        File f = new File(path);
        // Only regular files directly inside the directory are added; a file that fails is logged
        // and skipped so the rest still load.
        if (f.isDirectory()) {
            final File[] files = f.listFiles(new FileFilter() {
                @Override
                public boolean accept(File path) {
                    return path.isFile();
                }
            });

            // listFiles returns null when the directory cannot be read; that is reported as an
            // IOException.
            if (files == null) {
                throw new IOException("Cannot list directory " + path);
            }
            for (File file : files) {
                try {
                    mTimedTextDriver.addTimedTextSource(file, charset, !mPrepared);
                } catch (Throwable t) {
                    Log.w(TAG, "addTimedTextSource failed " + file.getPath());
                }
            }
        } else {
            // A single file is not caught here; its IOException goes to the caller.
            mTimedTextDriver.addTimedTextSource(f, charset, !mPrepared);
        }
    }

    /**
     * Adds an external timed text source file (Uri).
     *
     * @param context Context of user
     * @param uri     the Content URI of the data you want to play
     * @param mimeType The MIME type of this URI.
     * @throws UnsupportedOperationException always; not implemented.
     */
    public final void addTimedTextSource(Context context, Uri uri, String mimeType) {
        if (!mIsEngineReady)
            new IllegalStateException("The engine has not been initialized yet!");

        throw new UnsupportedOperationException("addTimedTextSource(Context context, Uri uri, String mimeType) " +
                "is not implemented yet.");
    }

    /**
     * Adds an external timed text source file (FileDescriptor).
     *
     * @param fd   the FileDescriptor for the file you want to play
     * @param mimeType The MIME type of this subtitle file.
     * @throws UnsupportedOperationException
     *                               We do not support this now.
     */
    public final void addTimedTextSource(FileDescriptor fd, String mimeType) {
        if (!mIsEngineReady)
            new IllegalStateException("The engine has not been initialized yet!");

        throw new UnsupportedOperationException("addTimedTextSource(FileDescriptor fd, String mimeType) " +
                "is not implemented yet.");
    }

    /**
     * Adds an external timed text source file (FileDescriptor).
     *
     * @param fd        the FileDescriptor for the file you want to play
     * @param mimeType  The MIME type of this subtitle file.
     * @throws UnsupportedOperationException
     *                               We do not support this now.
     */
    public final void addTimedTextSource(FileDescriptor fd, long offset, long length,
                                         String mimeType) {
        if (!mIsEngineReady)
            new IllegalStateException("The engine has not been initialized yet!");

        throw new UnsupportedOperationException("addTimedTextSource(FileDescriptor fd, long offset, long length, String mimeType) " +
                "is not implemented yet.");
    }

    /**
     * Selects a track. Ignored below API level 16; failures are logged.
     *
     * @param index the index of the track to be selected. The valid range of the index.
     *              can be obtained by calling {@link #getTrackInfo()}.
     * @see CLMediaPlayerWrapper#getTrackInfo
     */
    public final void selectTrack(int index) {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");
        try {
            if (Build.VERSION.SDK_INT >= 16) {
                mMediaPlayerInst.selectTrack(index);
            }
        } catch (Throwable t) {
            Log.e(TAG, "selectTrack", t);
        }
    }

    /**
     * Deselect a track. Ignored below API level 16.
     *
     * @param index the index of the track to be deselected. The valid range of the index
     *              can be obtained by calling {@link #getTrackInfo()}.
     * @see MediaPlayer#getTrackInfo
     */
    public final void deselectTrack(int index) {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");

        if (Build.VERSION.SDK_INT >= 16) {
            mMediaPlayerInst.deselectTrack(index);
        }
    }

    /**
     * Selects or deselect a track of timed text file.
     *
     * @param index   the index must be one of the indices returned by
     *                {@link #getTimedTextTrackInfo()}.
     * @param enabled {@code true} to enable the timed text track
     *                {@code false} to disable the timed text track
     * @throws IllegalStateException if the engine is not initialized or not prepared
     */
    public final void selectTimedTextTrack(int index, boolean enabled) {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");

        // Timed text track queries and selection need onPrepared to have run first, because
        // mPrepared is set only there and cleared by release.
        if (!mPrepared)
            throw new IllegalStateException("The engine has not been prepared yet! Is onPrepared() called?");

        initTimedTextDriver();
        mTimedTextDriver.selectTimedTextTrack(index, enabled);
    }

    /**
     * Gets the timed text track information of video.
     *
     * @return the timed text track information.
     * @see CLTimedTextDriver.TimedTextTrackInfo
     * @throws IllegalStateException if the engine is not initialized or not prepared
     */
    public final List<CLTimedTextDriver.TimedTextTrackInfo> getTimedTextTrackInfo() {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");

        if (!mPrepared)
            throw new IllegalStateException("The engine has not been prepared yet! Is onPrepared() called?");

        initTimedTextDriver();
        return mTimedTextDriver.getTimedTextTrackInfo();
    }

    /**
     * Registers a callback to be invoked when the media source is ready
     * for playback.
     */
    public final void setOnPreparedListener(OnPreparedListener onPreparedListener) {
        mOnPreparedListener = onPreparedListener;
    }

    /**
     * Registers a callback to be invoked when the end of a media source
     * has been reached during playback.
     */
    public final void setOnCompletionListener(OnCompletionListener onCompletionListener) {
        mOnCompletionListener = onCompletionListener;
    }

    /**
     * Register a callback to be invoked when the status of a network
     * stream's buffer has changed.
     */
    public final void setOnBufferingUpdateListener(OnBufferingUpdateListener onBufferingUpdateListener) {
        mOnBufferingUpdateListener = onBufferingUpdateListener;
    }

    /**
     * Registers a callback to be invoked when a seek operation has been
     * completed.
     */
    public final void setOnSeekCompleteListener(OnSeekCompleteListener onSeekCompleteListener) {
        mOnSeekCompleteListener = onSeekCompleteListener;
    }

    /**
     * Registers a callback to be invoked when the video size is
     * known or updated.
     */
    public final void setOnVideoSizeChangedListener(OnVideoSizeChangedListener onVideoSizeChangedListener) {
        mOnVideoSizeChangedListener = onVideoSizeChangedListener;
    }

    /**
     * Registers a callback to be invoked when a timed text is to be displayed.
     */
    @Deprecated
    public final void setOnTimedTextListener(CLTimedTextDriver.OnTimedTextListener onTimedTextListener) {
        Log.e(TAG, "setOnTimedTextListener() is deprecated! Use " +
                "VideoOverlayView based subtitle rendering instead.");
        mOnTimedTextListener = onTimedTextListener;
    }

    /**
     * Registers a callback to be invoked when an error has occurred during
     * an asynchronous operation.
     */
    public final void setOnErrorListener(OnErrorListener onErrorListener) {
        mOnErrorListener = onErrorListener;
    }

    /**
     * Registers a callback to be invoked when an info/warning is available.
     */
    public final void setOnInfoListener(OnInfoListener onInfoListener) {
        mOnInfoListener = onInfoListener;
    }

    /**
     * Registers a callback to be invoked when an extra information/warning is available from CLMediaPlayerWrapper engine.
     */
    public final void setOnExtraInfoListener(OnExtraInfoListener onExtraInfoListener) {
        mOnExtraInfoListener = onExtraInfoListener;
    }

    /**
     * Registers a listener to be invoked when events occur during playback.
     *
     * @param listerner the listener receiving all playback events
     * @deprecated use {@link #setOnErrorListener(OnErrorListener)},
     * {@link #setOnSeekCompleteListener(OnSeekCompleteListener)}, ...
     * instead
     */
    @Deprecated
    public final void setMediaPlayerListener(CLMediaPlayerWrapperListener listerner) {
        setOnPreparedListener(listerner);
        setOnCompletionListener(listerner);
        setOnBufferingUpdateListener(listerner);
        setOnSeekCompleteListener(listerner);
        setOnVideoSizeChangedListener(listerner);
        setOnErrorListener(listerner);
        setOnInfoListener(listerner);
        // The deprecated timed text listener is set too, which logs a deprecation error on every
        // call.
        setOnTimedTextListener(listerner);
    }

    @Deprecated
    public interface CLMediaPlayerWrapperListener extends
            OnPreparedListener,
            OnCompletionListener,
            OnBufferingUpdateListener,
            OnSeekCompleteListener,
            OnVideoSizeChangedListener,
            CLTimedTextDriver.OnTimedTextListener,
            OnErrorListener,
            OnInfoListener {
    }

    /**
     * Interface definition for a callback to be invoked when the media
     * source is ready for playback.
     */
    public interface OnPreparedListener {
        /**
         * Called when the media file is ready for playback.
         *
         * @param CLMediaPlayerWrapper the CLMediaPlayerWrapper that is ready for playback
         */
        void onPrepared(CLMediaPlayerWrapper CLMediaPlayerWrapper);
    }

    /**
     * Interface definition for a callback to be invoked when playback of
     * a media source has completed.
     */
    public interface OnCompletionListener {
        /**
         * Called when the end of a media source has been reached
         * during playback.
         *
         * @param CLMediaPlayerWrapper the CLMediaPlayerWrapper that reached the end of the file
         */
        void onCompletion(CLMediaPlayerWrapper CLMediaPlayerWrapper);
    }

    /**
     * Interface definition of a callback to be invoked indicating buffering
     * status of a media source.
     */
    public interface OnBufferingUpdateListener {
        /**
         * Called to update status in buffering a media stream.
         *
         * @param CLMediaPlayerWrapper The CLMediaPlayerWrapper the update pertains to
         * @param percent    The current buffer percentage [0-100]
         */
        void onBufferingUpdate(CLMediaPlayerWrapper CLMediaPlayerWrapper, int percent);
    }

    /**
     * Interface definition of a callback to be invoked indicating
     * the completion of a seek operation.
     */
    public interface OnSeekCompleteListener {
        /**
         * Called to indicate the completion of a seek operation.
         *
         * @param CLMediaPlayerWrapper the CLMediaPlayerWrapper that issued the seek operation
         */
        void onSeekComplete(CLMediaPlayerWrapper CLMediaPlayerWrapper);
    }

    /**
     * Interface definition of a callback to be invoked when the
     * video size is first known or updated
     */
    public interface OnVideoSizeChangedListener {
        /**
         * Called to indicate the video size
         *
         * @param CLMediaPlayerWrapper        the CLMediaPlayerWrapper associated with this callback
         * @param width      the width of the video
         * @param height     the height of the video
         */
        public void onVideoSizeChanged(CLMediaPlayerWrapper CLMediaPlayerWrapper, int width, int height);
    }


    /**
     * Interface definition of a callback to be invoked to communicate some
     * info and/or warning about the CLMediaPlayerWrapper being used.
     */
    public interface OnInfoListener {
        /**
         * Called to indicate an info or a warning.
         *
         * @param CLMediaPlayerWrapper the CLMediaPlayerWrapper the information pertains to.
         * @param what  The type of info or warning.
         * @param extra an extra code, specific to the info. Typically
         *              implementation dependant.
         * @return True if the method handled the info, false if it didn't.
         */
        boolean onInfo(CLMediaPlayerWrapper CLMediaPlayerWrapper, int what, int extra);
    }

    /**
     * Interface definition of a callback to be invoked to communicate some
     * info and/or warning about the CLMediaPlayerWrapper being used.
     */
    public interface OnExtraInfoListener {
        /**
         * Called to indicate an info or a warning.
         *
         * @param CLMediaPlayerWrapper the CLMediaPlayerWrapper the information pertains to.
         * @param what  The type of info or warning.
         * @param extra an extra code, specific to the info. Typically
         *              implementation dependant.
         * @return True if the method handled the info, false if it didn't.
         */
        boolean onExtraInfo(CLMediaPlayerWrapper CLMediaPlayerWrapper, int what, int extra, String content);
    }

    /**
     * Interface definition of a callback to be invoked when an error
     * occurs in the CLMediaPlayerWrapper being used.
     */
    public interface OnErrorListener {
        /**
         * Called to indicate an error.
         *
         * @param CLMediaPlayerWrapper    the CLMediaPlayerWrapper the error pertains to
         * @param what      the type of error that has occurred:
         * @param extra     an extra code, specific to the error. Typically
         *                  implementation dependant.
         * @return True if the method handled the error, false if it didn't.
         */
        boolean onError(CLMediaPlayerWrapper CLMediaPlayerWrapper, int what, int extra);
    }

    /**
     * Internal callback handlers
     */
    class Callbacks implements
            MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener,
            MediaPlayer.OnInfoListener,
            MediaPlayer.OnPreparedListener,
            MediaPlayer.OnSeekCompleteListener,
            MediaPlayer.OnVideoSizeChangedListener,
            OnExtraInfoListener,
            CLTimedTextDriver.OnTimedTextListener,
            CLTimedTextDriver.OnTimedTextLoadedListener {

        /**
         * Private, so only the outer wrapper creates the single Callbacks instance owned in
         * mCallbacks.
         */
        private Callbacks() {}

        /**
         * {@inheritDoc}
         */
        @Override
        public void onTimedTextLoaded() {
            // Fires the onPrepared that was held back because timed text was still loading;
            // mPrepared is checked so a load that finishes before the engine is prepared reports
            // nothing, and the engine's own onPrepared will report instead.
            if (mOnPreparedListener != null && mPrepared) {
                mOnPreparedListener.onPrepared(CLMediaPlayerWrapper.this);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Set before the listener check so selectTimedTextTrack and getTimedTextTrackInfo work
            // even when no listener is registered.
            mPrepared = true;
            if (mOnPreparedListener == null)
                return;
            // While a timed text driver is still loading, onPrepared is held back and delivered
            // later by onTimedTextLoaded, so the listener sees track info that includes the added
            // subtitles. mPrepared is already true at this point.
            if (mTimedTextDriver != null && mTimedTextDriver.isLoading()) {
                Log.w(TAG, "Timed texts are under loading ..., postpone onPrepared() callback.");
                return;
            }

            mOnPreparedListener.onPrepared(CLMediaPlayerWrapper.this);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mOnCompletionListener != null)
                mOnCompletionListener.onCompletion(CLMediaPlayerWrapper.this);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            if (mOnBufferingUpdateListener != null)
                mOnBufferingUpdateListener.onBufferingUpdate(CLMediaPlayerWrapper.this, percent);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            if (mOnSeekCompleteListener != null)
                mOnSeekCompleteListener.onSeekComplete(CLMediaPlayerWrapper.this);
            // Subtitles are reset on seekTo and restarted only here, once the engine reports the
            // new position.
            if (mTimedTextPlayer != null && !mTimedTextDriver.getTimedTextTrackInfo().isEmpty()) {
                Log.d(TAG, "mTimedTextDriver seek complete!");
                mTimedTextPlayer.reset();
                // Timed text restarts from the position plus 1000 ms, so a seek to 30000 ms
                // resumes subtitles at 31000 ms.
                mTimedTextPlayer.start(mMediaPlayerInst.getCurrentPosition()+ 1000);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            if (mOnVideoSizeChangedListener != null)
                mOnVideoSizeChangedListener.onVideoSizeChanged(CLMediaPlayerWrapper.this, width, height);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.e(TAG, "onError " + what + ", " + extra);
            if (mOnErrorListener != null)
                return mOnErrorListener.onError(CLMediaPlayerWrapper.this, what, extra);
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            Log.i(TAG, "onInfo " + what + ", " + extra);
            if (mOnInfoListener != null)
                return mOnInfoListener.onInfo(CLMediaPlayerWrapper.this, what, extra);
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onTimedText(CLTimedText text) {
            if (mOnTimedTextListener != null) {
                mOnTimedTextListener.onTimedText(text);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onExtraInfo(CLMediaPlayerWrapper wrapper, int what, int extra, String content) {
            // The log text says "onInfo" although it records extra info events.
            Log.i(TAG, "onInfo " + what + ", " + extra + ", " + content);
            if (mOnExtraInfoListener != null)
                return mOnExtraInfoListener.onExtraInfo(CLMediaPlayerWrapper.this, what, extra, content);
            return false;
        }
    }

    /**
     * Lazy holder: INSTANCE is built on first getInstance() call. createInstance() returns
     * independent wrappers that do not share it.
     */
    static class Singleton {
        static final CLMediaPlayerWrapper INSTANCE = new CLMediaPlayerWrapper();

        private Singleton() {}
    }

    /**
     * The int values match the PLAYBACK_ENGINE_* constants, for example MAIN is 2, the same as
     * PLAYBACK_ENGINE_CLDROIDMF.
     */
    public enum Engine {
        UNKNOWN(0), /*!< Unknown engine */
        AUTO(1), /*!< Engine selected from the data source */
        MAIN(2), /*!< MediaSession2 based engine */
        ANDROID_PLAYER(3), /*!< Android's default MediaPlayer */
        DVD(4), /*!< DVD playback engine */
        STREAMING(5), /*!< Streaming playback engine */
        EXTENSION(6); /*!< Instance is given by init(ICLPlayer) */

        private int value;

        Engine(int value) {
            this.value = value;
        }

        /**
         * Gets the value of {@link Engine}.
         *
         * @return the value of {@link Engine}.
         */
        public final int getValue() {
            return value;
        }

        /**
         * Returns the {@link Engine} instance with specified
         * {@link Engine} value.
         *
         * @param eng the value of {@link Engine}.
         * @return the {@link Engine} instance. Returns
         * {@code Engine.UNKNOWN} if the value does not match any known
         * {@link Engine}.
         */
        public static Engine valueOf(final int eng) {
            // Any value outside 1 to 6, including 0, maps to UNKNOWN rather than throwing.
            switch (eng) {
                case 1:
                    return AUTO;
                case 2:
                    return MAIN;
                case 3:
                    return ANDROID_PLAYER;
                case 4:
                    return DVD;
                case 5:
                    return STREAMING;
                case 6:
                    return EXTENSION;
                default:
                    return UNKNOWN;
            }
        }
    }
}/*end of class CLMediaPlayerWrapper*/
