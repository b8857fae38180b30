/*
 * Drives video playback for one activity. loadMedia resolves a source to a cloud item, a local
 * path or a URI, and openUri passes the path on to a SourceLoader. openVideo builds a
 * CLMediaPlayerWrapper, attaches it to videoView and prepares it asynchronously, and the engine's
 * callbacks then update playState and forward events to listener. The volatile mediaPlayer field
 * is the single current engine, and the callbacks check isCurrent so events from a released or
 * replaced engine are dropped. With the Android engine a PlayerThread queues releases,
 * BufferWatcher bounds buffering time, and debug mode keeps a rolling log that DebugThread
 * displays.
 */
package com.torletro.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.huf4android.HufHost;
import com.torletro.layout.VideoPlayerController;
import com.torletro.media.CLMediaPlayerWrapper;
import com.torletro.media.Config;
import com.torletro.media.CLTimedTextDriver;
import com.torletro.media.extra.AdvancedPlayer;
import com.torletro.media.video.CLVideoView;
import com.torletro.mediacloud.CloudManager;
import com.torletro.util.FileNames;
import com.torletro.util.VrHelper;
import com.torletro.wonton.VideoPositionPreferences;
import com.google.vr.jump.preview.model.SphericalMetadataMP4;
import com.google.vr.sdk.widgets.video.VrVideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The video engine of the player activity: opens a source (local file, URL or cloud item) in a
 * CLMediaPlayerWrapper shown in the activity's CLVideoView, adds the subtitle files found beside
 * a local video, and reports the playback events to {@link #listener}.
 */
public class MediaPlayerController implements CLMediaPlayerWrapper.OnPreparedListener,
        CLMediaPlayerWrapper.OnCompletionListener,
        CLMediaPlayerWrapper.OnErrorListener,
        CLMediaPlayerWrapper.OnInfoListener,
        CLMediaPlayerWrapper.OnExtraInfoListener,
        CLMediaPlayerWrapper.OnSeekCompleteListener,
        CLMediaPlayerWrapper.OnVideoSizeChangedListener,
        CLMediaPlayerWrapper.OnBufferingUpdateListener {
    static final String TAG = "VideoPlayer";
    /** Buffering longer than this stops playback with ERROR_BUFFER_TIME_OUT. */
    private static final long BUFFER_TIMEOUT_MS = 30000;
    /**
     * Cap on debugMessages: addDebugMessage drops the oldest entries beyond it, so the overlay
     * shows at most the latest 20.
     */
    private static final int MAX_DEBUG_MESSAGES = 20;
    /**
     * Track type stored in each MediaTrack that getSubtitleTracks builds.
     */
    private static final int TRACK_TYPE_TIMEDTEXT = 3;

    /**
     * Values held in playState. setPlayState reports each change once, and togglePlayback, seekTo,
     * stop and getPosition branch on them.
     */
    public enum PlayState {
        IDLE,
        PREPARING,
        PREPARED,
        PLAYING,
        PAUSED,
        STOPPED,
        PLAYBACK_COMPLETED,
        ERROR,
        DESTROY
    }

    /** Commands run by the player thread. */
    public enum Command {
        /**
         * OPEN_VIDEO carries args {videoPath, secondaryPath, seekMSec as a decimal string};
         * RELEASE_MEDIAPLAYER reads none.
         */
        OPEN_VIDEO,
        RELEASE_MEDIAPLAYER
    }

    /** Playback events for the activity, called on the UI thread. */
    public interface PlayerEvents {
        void onSeekComplete();

        void onBufferingChanged(boolean buffering);

        void onCompletion();

        void onPrepared();

        void onError(int errorCode);

        void onStatusChanged(PlayState status);

        void onAudioStreamChanged(int audioTrackId);

        /**
         * Fed through progressListener both by the engine's buffering updates and by the cache
         * download progress.
         */
        void onPercentChanged(Integer percent);
    }

    /** Download progress of a cloud video's cache file, in percent. */
    interface ProgressListener {
        void onProgress(Integer percent);
    }

    public final Activity activity;
    /**
     * Used for the engine's data source, CloudManager and the PlaybackErrors check, in place of
     * the activity.
     */
    final Context appContext;
    final CLMediaPlayerWrapper.Engine engine;
    /**
     * May be null; every call site checks it before use.
     */
    public PlayerEvents listener;
    /** Only the Android player engine gets a player thread; null otherwise. */
    public PlayerThread playerThread;
    public CLVideoView videoView;
    /**
     * Read from the UI thread, the player thread, the timer thread and DebugThread, hence
     * volatile. Callbacks compare their engine against it to drop events from replaced engines.
     */
    public volatile CLMediaPlayerWrapper mediaPlayer;
    /** The VR view laid over the video view while a 360° video plays, else null. */
    public volatile View vrView;
    public AudioManager audioManager;
    /**
     * Cleared when a load or open starts and set by stop(). It starts true, so a fresh controller
     * counts as stopped.
     */
    public volatile boolean stopped = true;
    /**
     * Set by OpenMediaTask only when the page gives a type. loadMedia and the OPEN_VIDEO command
     * pass it to the engine as extra.
     */
    public String mimeType;
    /** The last source asked for and its local file, kept to reopen it (after a purchase). */
    public String pendingSource;
    /**
     * Holds the filePath passed to loadMedia along with pendingSource.
     */
    public String pendingTitle;
    /**
     * Engine duration in ms. It is read in onPrepared and reset to 0 when a new engine is opened,
     * and getPosition returns it after completion.
     */
    public int duration;
    public boolean debugMode;
    /**
     * Compound steps (add plus trim, and iteration in DebugThread) synchronize on the list itself,
     * not just on its single calls.
     */
    public final List<String> debugMessages = Collections.synchronizedList(new ArrayList<String>());
    public DebugInfoView debugInfoView;
    /**
     * Base time for the elapsed seconds printed in each debug line.
     */
    public long debugStartTime;

    /** The source of the open request in progress; results of older requests are dropped. */
    final AtomicReference<String> currentRequest = new AtomicReference<String>();
    /** The cloud path whose cache file is being downloaded. */
    final AtomicReference<String> pendingDownloadPath = new AtomicReference<String>();
    /**
     * Local file of the current source, or null for a stream. saveResumePoint takes frames from
     * it, and localDirectory is its folder with the trailing slash.
     */
    String localPath;
    String localDirectory;
    /**
     * Shared by the cloud download progress and the engine buffering updates; it forwards only
     * when a listener is set.
     */
    final ProgressListener progressListener = new ProgressListener() {
        @Override
        public void onProgress(Integer percent) {
            if (listener != null)
                listener.onPercentChanged(percent);
        }
    };

    /**
     * Read by DebugThread and by stop off the UI thread, hence volatile.
     */
    private volatile PlayState playState = PlayState.IDLE;
    /**
     * Position in ms to seek to once the engine is prepared. onPrepared applies and clears it, and
     * seekTo stores into it while the engine is not ready.
     */
    private int startPosition;
    /**
     * One watcher for the controller's whole life; buffering info events start and stop it.
     */
    private final BufferWatcher bufferWatcher = new BufferWatcher(this);

    public MediaPlayerController(Activity activity, CLMediaPlayerWrapper.Engine engine) {
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
        this.engine = engine;
        this.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // As in AudioPlayerWrapper, the platform player gets a thread of its own for its slow
        // release.
        if (engine == CLMediaPlayerWrapper.Engine.ANDROID_PLAYER) {
            playerThread = new PlayerThread();
            playerThread.start();
        }
    }

    /**
     * Always logs to logcat, but the debug list gets the line only in debug mode.
     */
    static void logOpenVideo(MediaPlayerController player, String message) {
        Log.d(TAG, message);
        player.addDebugMessage(message);
    }

    void addDebugMessage(String message) {
        if (!debugMode)
            return;
        // Example: 12500 ms after debugStartTime the entry reads 12.5, right-aligned in 7
        // characters, then the message.
        final long elapsed = System.currentTimeMillis() - debugStartTime;
        synchronized (debugMessages) {
            debugMessages.add(String.format(Locale.US, "%7.1f %s", elapsed / 1000.0, message));
            // Trimming inside the same lock keeps the list at MAX_DEBUG_MESSAGES or fewer;
            // remove(0) drops the oldest.
            while (debugMessages.size() > MAX_DEBUG_MESSAGES)
                debugMessages.remove(0);
        }
    }

    public void setPlayState(PlayState state) {
        // A repeated state is ignored, so the listener and the debug log see each transition once.
        if (playState == state)
            return;
        playState = state;
        addDebugMessage("state " + state);
        if (listener != null)
            listener.onStatusChanged(state);
    }

    public PlayState getPlayState() {
        return playState;
    }

    /**
     * Opens source (a path, URL or http-cld:// cloud path); filePath is the local file the page
     * gave with it, if any.
     */
    public void loadMedia(String source, String filePath) {
        pendingSource = source;
        pendingTitle = filePath;
        currentRequest.set(source);
        stopped = false;
        // Every new load starts at 0; openVideo later sets startPosition from its seekMSec
        // argument.
        startPosition = 0;
        logOpenVideo(this, "loadMedia " + source);
        // Recomputed on every load, so a purchase recorded since the last load takes effect now.
        applyDecoderLicences();
        if (source.startsWith("http-cld://")) {
            final CloudManager cloudManager = CloudManager.getInstance(appContext);
            setPlayState(PlayState.PREPARING);
            cloudManager.getMetadata(source.substring(11), false,
                    new CloudMetadataCallback(this, source, cloudManager));
            return;
        }
        // filePath wins when it names an existing file, then source itself if it is a file.
        // Streams leave localPath null.
        localPath = null;
        if (!TextUtils.isEmpty(filePath) && new File(filePath).isFile())
            localPath = filePath;
        else if (new File(source).isFile())
            localPath = source;
        // Keeps the trailing slash: /sdcard/Movies/a.mp4 gives /sdcard/Movies/.
        localDirectory = localPath == null ? null : localPath.substring(0, localPath.lastIndexOf('/') + 1);
        // Anything with a scheme is parsed as a URI. A bare path becomes a file URI, which openUri
        // turns back into a path.
        final Uri uri = source.contains("://") ? Uri.parse(source) : Uri.fromFile(new File(source));
        openUri(uri, mimeType);
    }

    /**
     * The premium audio decoders are usable only when the build enables them or, for DTS, once
     * the in-app purchase is recorded; otherwise their tracks end in error 5204.
     */
    private void applyDecoderLicences() {
        // Only a HufHost activity supplies the licence flags; otherwise the Config flags keep the
        // values they already had.
        if (!(activity instanceof HufHost))
            return;
        final HufHost.PalCore core = ((HufHost) activity).getHufPalCore();
        // The Config flags are static, so they apply to every engine created after this call.
        Config.HAVE_DTS = core.isEnabledDTSDecoder() || VideoPositionPreferences.getInstance(activity).isDTSEnable();
        Config.HAVE_AC3 = core.isEnabledAC3Decoder();
        Config.HAVE_EAC3 = core.isEnabledEAC3Decoder();
    }

    /** Opens the uri; extra is the source's MIME type when known. */
    void openUri(Uri uri, String extra) {
        // A file URI becomes a plain path and also resets localPath and localDirectory to that
        // file. Any other scheme passes the whole URI string.
        final String path = "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
        if ("file".equals(uri.getScheme())) {
            localPath = path;
            localDirectory = path.substring(0, path.lastIndexOf('/') + 1);
        }
        // The loader receives the current startPosition as its seek target and localPath as the
        // local file.
        new SourceLoader(this, path, startPosition, localPath, extra).run();
    }

    /**
     * Builds a new engine for videoPath, adds the subtitles found beside the local file
     * secondaryPath, and prepares; playback seeks to seekMSec once prepared.
     */
    void openVideo(String videoPath, String secondaryPath, int seekMSec, String extra) {
        // The previous engine and any VR view are released first, on this thread, so only one
        // engine is ever attached to the video view.
        releaseMediaPlayer();
        duration = 0;
        startPosition = seekMSec;
        stopped = false;
        final CLMediaPlayerWrapper player = CLMediaPlayerWrapper.createInstance();
        // Published before setup, so callbacks raised during init or preparation pass the
        // isCurrent check.
        mediaPlayer = player;
        try {
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnInfoListener(this);
            player.setOnExtraInfoListener(this);
            player.setOnSeekCompleteListener(this);
            player.setOnVideoSizeChangedListener(this);
            player.setOnBufferingUpdateListener(this);

            // Only http and https count as network. Spherical detection reads the file, so it is
            // skipped for them.
            final boolean network = videoPath.startsWith("http://") || videoPath.startsWith("https://");
            final VrVideoPlayer vr = network ? null : sphericalPlayer(videoPath);
            if (vr != null) {
                player.init(vr);
            } else if (network && engine == CLMediaPlayerWrapper.Engine.AUTO && !TextUtils.isEmpty(extra)) {
                final Map<String, String> headers = new HashMap<String, String>();
                headers.put(CLMediaPlayerWrapper.HEADER_CL_CONTENT_TYPE, extra);
                player.init(videoPath, headers);
            } else {
                player.init(engine, videoPath);
            }
            if (videoView != null)
                player.setVideoView(videoView);
            player.setScreenOnWhilePlaying(true);
            // Anything with a scheme goes through the Context and Uri overload; a bare path uses
            // the String overload.
            if (videoPath.contains("://"))
                player.setDataSource(appContext, Uri.parse(videoPath));
            else
                player.setDataSource(videoPath);
            // Sidecar lookup uses secondaryPath, the local file, because videoPath may be a URL.
            addSubtitles(player, secondaryPath);
            setPlayState(PlayState.PREPARING);
            logOpenVideo(this, "prepare " + videoPath);
            // Returns at once; onPrepared finishes the job and applies startPosition.
            player.prepareAsync();
        } catch (Throwable t) {
            Log.e(TAG, "openVideo " + videoPath, t);
            // Any failure during setup is reported as error 1 through the usual onError path.
            // player is still mediaPlayer here, so it is not filtered as stale.
            onError(player, 1, 0);
        }
    }

    /**
     * A 360° video (its file holds spherical metadata) plays through VrVideoPlayer in a VR view
     * laid over the video view; null for any other video.
     */
    private VrVideoPlayer sphericalPlayer(String path) {
        // A VR view needs a video view to sit beside and VR support on the device; otherwise the
        // normal engine is used.
        if (videoView == null || !VrHelper.isVrSupported())
            return null;
        InputStream in = null;
        final String xml;
        try {
            in = new FileInputStream(path.startsWith("file://") ? Uri.parse(path).getPath() : path);
            xml = SphericalMetadataMP4.extract(in);
            // No spherical metadata means an ordinary video.
            if (xml == null)
                return null;
        } catch (IOException e) {
            return null;
        } finally {
            // The stream is closed on every path, including the early return for missing metadata.
            FileNames.closeQuietly(in);
        }
        // The view is added as a full-size sibling of videoView in the same parent, and
        // releaseMediaPlayer removes it again.
        final VrVideoView view = new VrVideoView(activity);
        ((ViewGroup) videoView.getParent()).addView(view,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        vrView = view;
        // The VrVideoPlayer from getInstance has its activity, view and input type set anew on
        // each open.
        final VrVideoPlayer vr = VrVideoPlayer.getInstance();
        vr.activity = activity;
        vr.vrVideoView = view;
        // Metadata that mentions top-bottom selects over/under stereo; all other metadata is shown
        // mono.
        vr.options.inputType = xml.contains("top-bottom")
                ? VrVideoView.Options.TYPE_STEREO_OVER_UNDER : VrVideoView.Options.TYPE_MONO;
        view.setEventListener(new VrVideoEventForwarder(vr));
        return vr;
    }

    /** Adds the .srt/.smi files named after the video, and the video's own 3GPP text tracks. */
    private void addSubtitles(CLMediaPlayerWrapper player, String videoFile) {
        // No usable local file (empty path, not a file, or no parent folder) means no subtitles.
        if (TextUtils.isEmpty(videoFile))
            return;
        final File video = new File(videoFile);
        final File dir = video.getParentFile();
        if (!video.isFile() || dir == null)
            return;
        final String name = video.getName();
        final int dot = name.lastIndexOf('.');
        // The match key is the name without its last extension, in lower case. For example,
        // Movie.Part1.mkv gives movie.part1, which matches movie.part1.en.srt and Movie.Part1.SMI.
        // The check dot > 0 keeps a leading-dot name whole.
        final String base = (dot > 0 ? name.substring(0, dot) : name).toLowerCase(Locale.US);
        final List<File> files = new ArrayList<File>();
        final File[] siblings = dir.listFiles();
        if (siblings != null) {
            for (File sibling : siblings) {
                final String lowerName = sibling.getName().toLowerCase(Locale.US);
                if (sibling.isFile() && lowerName.startsWith(base) && (lowerName.endsWith(".srt") || lowerName.endsWith(".smi")))
                    files.add(sibling);
            }
        }
        // Sorting by path means the sidecar files are always added in the same order.
        Collections.sort(files);
        // An MP4 is added after the sidecars, so its own text tracks come last.
        if (name.toLowerCase(Locale.US).endsWith(".mp4"))
            files.add(video);
        for (File file : files) {
            try {
                player.addTimedTextSource(file.getPath(), null);
            } catch (Throwable t) {
                Log.w(TAG, "addTimedTextSource " + file, t);
            }
        }
    }

    public void releaseMediaPlayer() {
        // The buffer timer stops first, so it cannot fire for an engine that is going away.
        bufferWatcher.stop();
        final CLMediaPlayerWrapper player;
        // The swap happens under the lock, so when the player thread and the UI thread release at
        // once, only one of them gets the engine.
        synchronized (this) {
            player = mediaPlayer;
            mediaPlayer = null;
        }
        if (player != null) {
            try {
                player.release();
            } catch (Throwable t) {
                Log.w(TAG, "release", t);
            }
        }
        // The field is read and cleared here. Removing the view is posted to the UI thread because
        // this may run on the player thread.
        final View vr = vrView;
        vrView = null;
        if (vr != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((ViewGroup) vr.getParent()).removeView(vr);
                }
            });
        }
    }

    /**
     * Stops playback. quickRestart keeps the engine (paused at the start) so that playback can
     * start again at once; otherwise the engine is released.
     */
    public void stop(boolean quickRestart) {
        stopped = true;
        bufferWatcher.stop();
        final CLMediaPlayerWrapper player = mediaPlayer;
        if (player != null) {
            // A quick restart needs an engine that is prepared or later; while preparing or after
            // an error the engine is released instead.
            if (quickRestart && playState != PlayState.PREPARING && playState != PlayState.ERROR) {
                try {
                    player.pause();
                    player.seekTo(0);
                } catch (Throwable t) {
                    Log.w(TAG, "stop", t);
                }
            } else if (playerThread != null) {
                playerThread.sendCommand(Command.RELEASE_MEDIAPLAYER, new String[0]);
            } else {
                releaseMediaPlayer();
            }
        }
        // Set even when there is no engine.
        setPlayState(PlayState.STOPPED);
    }

    /** Starts or resumes when paused or prepared, pauses when playing. */
    public void togglePlayback() {
        final CLMediaPlayerWrapper player = mediaPlayer;
        if (player == null)
            return;
        switch (playState) {
            case PLAYING:
                pause();
                break;
            // A finished video is rewound to 0, and the fall-through then starts it like a paused
            // one.
            case PLAYBACK_COMPLETED:
                player.seekTo(0);
                // fall through
            case PREPARED:
            case PAUSED:
            case STOPPED:
                player.start();
                stopped = false;
                setPlayState(PlayState.PLAYING);
                break;
            // IDLE, PREPARING, ERROR and DESTROY ignore the toggle.
            default:
                break;
        }
    }

    public void pause() {
        final CLMediaPlayerWrapper player = mediaPlayer;
        // Only a playing engine is paused; in any other state nothing changes.
        if (player == null || playState != PlayState.PLAYING)
            return;
        player.pause();
        setPlayState(PlayState.PAUSED);
    }

    public int getPosition() {
        final CLMediaPlayerWrapper player = mediaPlayer;
        if (player == null)
            return 0;
        // After completion the stored duration is reported instead of asking the engine.
        if (playState == PlayState.PLAYBACK_COMPLETED)
            return duration;
        return player.getCurrentPosition();
    }

    /** quickResume seeks to the nearest key frame (fast seek) instead of the exact time. */
    public void seekTo(int position, boolean quickResume) {
        final CLMediaPlayerWrapper player = mediaPlayer;
        // An engine that cannot seek yet gets the target stored for onPrepared. Whether or not
        // there is an engine, the listener hears onSeekComplete at once.
        if (player == null || playState == PlayState.PREPARING || playState == PlayState.IDLE) {
            if (player != null)
                startPosition = position;
            if (listener != null)
                listener.onSeekComplete();
            return;
        }
        // Seeking after the end moves PLAYBACK_COMPLETED to PAUSED, so getPosition reads the
        // engine again and togglePlayback resumes without rewinding.
        if (playState == PlayState.PLAYBACK_COMPLETED)
            setPlayState(PlayState.PAUSED);
        if (quickResume)
            player.fastSeekTo(position);
        else
            player.seekTo(position);
    }

    public void fastSeek(int position) {
        seekTo(position, true);
    }

    /** Moves the music stream volume steps steps up (direction > 0) or down. */
    public void adjustVolume(int steps, int direction) {
        if (audioManager == null)
            return;
        // A direction of 0 or less lowers the volume. Each pass is one system step with no UI
        // flags, so steps 3 with direction 1 raises the volume three steps.
        final int adjust = direction > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER;
        for (int i = 0; i < steps; i++)
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, adjust, 0);
    }

    /** Lays the picture out again for a new view size. */
    public void refreshLayout() {
        if (videoView != null)
            videoView.requestLayout();
    }

    /**
     * Switches between the whole picture (ratio 0) and the picture cropped to fill the view;
     * returns the new display aspect ratio.
     */
    public double toggleCropToFill() {
        // A view that has not been measured has no shape to crop to, so nothing changes.
        if (videoView == null || videoView.getWidth() == 0 || videoView.getHeight() == 0)
            return 0.0;
        // Example: a 1920x1080 view at ratio 0 gets 1920/1080 ≈ 1.78, which crops to the view's
        // shape; a second call restores 0.
        final double ratio = videoView.getDisplayAspectRatio() == 0.0
                ? (double) videoView.getWidth() / videoView.getHeight() : 0.0;
        videoView.setDisplayAspectRatio(ratio);
        return ratio;
    }

    /**
     * Gives indexes in the engine's full track list, not positions among the audio tracks; null
     * entries and other types are skipped. For example, [video, audio, text, audio] gives [1, 3].
     */
    private List<Integer> audioTrackIndexes(MediaPlayer.TrackInfo[] infos) {
        final List<Integer> ids = new ArrayList<Integer>();
        if (infos != null) {
            for (int i = 0; i < infos.length; i++) {
                if (infos[i] != null && infos[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
                    ids.add(i);
            }
        }
        return ids;
    }

    /** Menu labels of the audio tracks, in the order of getAudioTrackIds(); null without media. */
    public String[] getAudioTrackNames() {
        final CLMediaPlayerWrapper player = mediaPlayer;
        if (player == null)
            return null;
        final MediaPlayer.TrackInfo[] infos = player.getTrackInfo();
        final List<Integer> ids = audioTrackIndexes(infos);
        final String[] names = new String[ids.size()];
        for (int i = 0; i < names.length; i++) {
            final String language = infos[ids.get(i)].getLanguage();
            // Tracks are numbered from 1 in list order, and a language is appended unless it is
            // missing or und. For example, indexes [1, 3] with languages eng and und give Audio 1
            // (eng) and Audio 2.
            names[i] = "Audio " + (i + 1)
                    + (TextUtils.isEmpty(language) || "und".equals(language) ? "" : " (" + language + ")");
        }
        return names;
    }

    /** The engine's track indexes of the audio tracks. */
    public ArrayList<Integer> getAudioTrackIds() {
        final CLMediaPlayerWrapper player = mediaPlayer;
        if (player == null)
            return null;
        // Uses the same order as getAudioTrackNames, so menu entry i maps to engine index
        // ids.get(i).
        return new ArrayList<Integer>(audioTrackIndexes(player.getTrackInfo()));
    }

    public boolean selectAudioTrack(int trackId) {
        final CLMediaPlayerWrapper player = mediaPlayer;
        if (player == null)
            return false;
        try {
            // Takes an engine track index as returned by getAudioTrackIds, not a menu position.
            player.selectTrack(trackId);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "selectAudioTrack " + trackId, t);
            return false;
        }
    }

    /** The subtitle tracks loaded for the media; null before it is prepared. */
    public ArrayList<MediaTrack> getSubtitleTracks() {
        final CLMediaPlayerWrapper player = mediaPlayer;
        if (player == null)
            return null;
        try {
            final List<CLTimedTextDriver.TimedTextTrackInfo> infos = player.getTimedTextTrackInfo();
            final ArrayList<MediaTrack> tracks = new ArrayList<MediaTrack>();
            for (int i = 0; i < infos.size(); i++) {
                final CLTimedTextDriver.TimedTextTrackInfo info = infos.get(i);
                // The label is the file name, plus the language unless it is und; for example,
                // m.en.srt in language en gives m.en.srt (en). trackId is the position in this
                // list, which setSubtitleTrack hands to the engine.
                String label = new File(info.getPath()).getName();
                if (!"und".equals(info.getLanguage()))
                    label += " (" + info.getLanguage() + ")";
                tracks.add(new MediaTrack(info.getPath(), label, TRACK_TYPE_TIMEDTEXT, info.getContentType(), i));
            }
            return tracks;
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /** Shows (enabled) or hides the subtitle track trackId; false when the engine refuses. */
    public boolean setSubtitleTrack(int trackId, boolean enabled) {
        final CLMediaPlayerWrapper player = mediaPlayer;
        if (player == null)
            return false;
        try {
            player.selectTimedTextTrack(trackId, enabled);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "setSubtitleTrack " + trackId, t);
            return false;
        }
    }

    /** Shows or hides the subtitle track read from the file path. */
    public boolean selectSubtitle(String path, boolean enabled) {
        final List<MediaTrack> tracks = getSubtitleTracks();
        if (tracks == null || path == null)
            return false;
        for (MediaTrack track : tracks) {
            // Exact path match; the first track with that path wins.
            if (path.equals(track.path))
                return setSubtitleTrack(track.trackId, enabled);
        }
        return false;
    }

    /**
     * Saves the frame at position (ms) as FrameCapture/key.png in the cache, for the resume page.
     */
    public void saveResumePoint(final long position, final String key) {
        // key becomes the file name, so the same key overwrites the earlier capture.
        final File dir = new File(FileNames.getCacheDir(activity), "FrameCapture");
        final String file = localPath;
        Bitmap frame = null;
        final CLMediaPlayerWrapper player = mediaPlayer;
        // Without a local file the frame must come from the engine itself through AdvancedPlayer,
        // and if that fails nothing is saved. With a local file, MediaMetadataRetriever extracts
        // the frame on the worker thread.
        if (file == null && player != null) {
            final AdvancedPlayer advanced = player.getExtraInterface(AdvancedPlayer.class);
            if (advanced != null)
                frame = advanced.captureFrame();
            if (frame == null)
                return;
        }
        final Bitmap captured = frame;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = captured;
                if (bitmap == null) {
                    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(file);
                        // position is in ms and getFrameAtTime takes microseconds: a resume point
                        // of 90000 ms becomes 90000000 µs. The closest sync frame is taken, so it
                        // can differ slightly from the exact time.
                        bitmap = retriever.getFrameAtTime(position * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    } catch (Throwable t) {
                        Log.w(TAG, "saveResumePoint: no frame from " + file, t);
                    } finally {
                        try {
                            // Released in finally even when setDataSource throws; errors from
                            // release are ignored.
                            retriever.release();
                        } catch (Throwable ignored) {
                        }
                    }
                }
                if (bitmap == null)
                    return;
                // The folder is created on first use; if it cannot be created, nothing is written.
                if (!dir.isDirectory() && !dir.mkdirs())
                    return;
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(new File(dir, key + ".png"));
                    // PNG is lossless, so the quality value has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Throwable t) {
                    Log.w(TAG, "saveResumePoint", t);
                } finally {
                    FileNames.closeQuietly(out);
                    // The bitmap is recycled after writing, whichever way it was obtained.
                    bitmap.recycle();
                }
            }
        }, "FrameCapture").start();
    }

    private boolean isCurrent(CLMediaPlayerWrapper player) {
        // null never counts as current, so a callback without an engine is ignored.
        return player != null && player == mediaPlayer;
    }

    @Override
    public void onPrepared(CLMediaPlayerWrapper player) {
        if (!isCurrent(player))
            return;
        // Read once here; the rest of the code uses the stored value.
        duration = player.getDuration();
        setPlayState(PlayState.PREPARED);
        // Applies a seek requested before preparation, from openVideo's seekMSec or from seekTo,
        // then clears it so it runs once.
        if (startPosition > 0) {
            player.seekTo(startPosition);
            startPosition = 0;
        }
        if (listener != null)
            listener.onPrepared();
    }

    @Override
    public void onCompletion(CLMediaPlayerWrapper player) {
        if (!isCurrent(player))
            return;
        // Completion also ends any pending buffering timeout.
        bufferWatcher.stop();
        setPlayState(PlayState.PLAYBACK_COMPLETED);
        if (listener != null)
            listener.onCompletion();
    }

    /**
     * 5204: the audio decoder needs the in-app purchase; the purchase is offered and the source is
     * kept to be reopened once bought, while the picture plays on. 5205/5206: no playable video.
     * Other errors end playback and are classified by PlaybackErrors.
     */
    @Override
    public boolean onError(CLMediaPlayerWrapper player, final int what, int extra) {
        // Unlike the other callbacks, a null player passes this check, because OpenMediaTask
        // reports a missing source as onError(null, 1, 0). A stale engine's error is swallowed by
        // returning true.
        if (player != null && player != mediaPlayer)
            return true;
        logOpenVideo(this, "error " + what + "/" + extra);
        // notifyDtsPurchase(false) goes only to a VideoPlayerController activity; the listener
        // still gets 5204 itself. playState and the buffer timer stay as they are.
        if (what == 5204) {
            if (activity instanceof VideoPlayerController)
                ((VideoPlayerController) activity).notifyDtsPurchase(false);
            if (listener != null)
                listener.onError(what);
            return true;
        }
        // No state change here either; only the listener is told.
        if (what == 5205 || what == 5206) {
            if (listener != null)
                listener.onError(what);
            return true;
        }
        bufferWatcher.stop();
        setPlayState(PlayState.ERROR);
        // The source is captured now, so a later loadMedia cannot change which source the check
        // concerns.
        final String source = pendingSource;
        // checkError runs on its own thread, and its result is posted back, so listener.onError is
        // called on the UI thread for these errors.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int code = PlaybackErrors.checkError(appContext, source, what);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onError(code);
                    }
                });
            }
        }, "PlaybackErrors").start();
        return true;
    }

    @Override
    public boolean onInfo(CLMediaPlayerWrapper player, int what, int extra) {
        if (!isCurrent(player))
            return false;
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                // Every BUFFERING_START rearms the timer from zero, and BUFFERING_END disarms it.
                bufferWatcher.start();
                if (listener != null)
                    listener.onBufferingChanged(true);
                return true;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                bufferWatcher.stop();
                if (listener != null)
                    listener.onBufferingChanged(false);
                return true;
            case 5203:
                if (listener != null)
                    listener.onAudioStreamChanged(extra);
                return true;
            default:
                // Other codes are only written to the debug log and reported as unhandled.
                addDebugMessage("info " + what + "/" + extra);
                return false;
        }
    }

    @Override
    public boolean onExtraInfo(CLMediaPlayerWrapper player, int what, int extra, String content) {
        // 5207 names the codec of a track (extra 1 = video, 2 = audio).
        addDebugMessage("info " + what + "/" + extra + " " + content);
        // Reached for any engine, current or not; it only writes to the debug log.
        return true;
    }

    @Override
    public void onSeekComplete(CLMediaPlayerWrapper player) {
        if (isCurrent(player) && listener != null)
            listener.onSeekComplete();
    }

    @Override
    public void onVideoSizeChanged(CLMediaPlayerWrapper player, int width, int height) {
        // Stale engines are ignored; the current engine's picture size goes to the view.
        if (isCurrent(player) && videoView != null)
            videoView.setVideoSize(width, height);
    }

    @Override
    public void onBufferingUpdate(CLMediaPlayerWrapper player, int percent) {
        if (isCurrent(player))
            progressListener.onProgress(percent);
    }

    /** Runs open and release commands in order, off the UI thread for the slow release. */
    public final class PlayerThread extends Thread {
        /**
         * Each entry is {Command, String[] args}. The list's own monitor guards it and also
         * carries the wake-up signal.
         */
        private final List<Object[]> commands = new ArrayList<Object[]>();
        /**
         * Clearing it makes run() exit once the queue is empty; commands already queued still run
         * first.
         */
        public volatile boolean running = true;

        PlayerThread() {
            super("VideoPlayerThread");
        }

        public void sendCommand(Command command, String[] args) {
            synchronized (commands) {
                commands.add(new Object[] {command, args});
                // Wakes run() if it is waiting on the empty queue.
                commands.notifyAll();
            }
        }

        @Override
        public void run() {
            for (;;) {
                final Object[] next;
                synchronized (commands) {
                    while (commands.isEmpty() && running) {
                        try {
                            // The timed wait means a cleared running flag is noticed within 200 ms
                            // even without a notify.
                            commands.wait(200);
                        } catch (InterruptedException e) {
                            // An interrupt ends the thread at once and drops any queued commands.
                            return;
                        }
                    }
                    if (commands.isEmpty())
                        return;
                    // Commands run first in, first out.
                    next = commands.remove(0);
                }
                // The command runs outside the lock, so sendCommand never blocks behind a slow
                // release. A failing command is logged and the loop goes on.
                try {
                    execute((Command) next[0], (String[]) next[1]);
                } catch (Throwable t) {
                    Log.e(TAG, "command " + next[0], t);
                }
            }
        }

        private void execute(Command command, final String[] args) {
            switch (command) {
                case RELEASE_MEDIAPLAYER:
                    releaseMediaPlayer();
                    break;
                case OPEN_VIDEO:
                    // The engine needs a looper thread: it is built on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // mimeType is read when this runs on the UI thread, not when the
                            // command was sent.
                            openVideo(args[0], args[1], Integer.parseInt(args[2]), mimeType);
                        }
                    });
                    break;
            }
        }
    }

    /** Two text views of the debug overlay: the player state and the latest events. */
    public static final class DebugInfoView {
        final TextView tagView;
        final TextView messageView;

        public DebugInfoView(TextView tagView, TextView messageView) {
            this.tagView = tagView;
            this.messageView = messageView;
        }

        /**
         * post runs the update on tagView's UI thread, so DebugThread can call this directly.
         */
        void show(final String tag, final String message) {
            tagView.post(new Runnable() {
                @Override
                public void run() {
                    tagView.setText(tag);
                    messageView.setText(message);
                }
            });
        }
    }

    /** Refreshes the debug overlay every second while debug mode is on. */
    public final class DebugThread extends Thread {
        public DebugThread() {
            super("VideoPlayerDebug");
        }

        @Override
        public void run() {
            // The loop checks debugMode once per pass, so the thread ends within about a second
            // after debug mode is cleared.
            while (debugMode) {
                final DebugInfoView view = debugInfoView;
                if (view != null) {
                    // Example: ANDROID_PLAYER PLAYING 12000/95000 ms.
                    final String tag = String.format(Locale.US, "%s %s %d/%d ms", engine, playState,
                            getPositionSafely(), duration);
                    final StringBuilder messages = new StringBuilder();
                    // Copied under the list lock, so addDebugMessage cannot change the list during
                    // iteration.
                    synchronized (debugMessages) {
                        for (String message : debugMessages)
                            messages.append(message).append('\n');
                    }
                    view.show(tag, messages.toString());
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        /**
         * getPosition calls into the engine from this thread, and any failure there shows as 0.
         */
        private int getPositionSafely() {
            try {
                return getPosition();
            } catch (Throwable t) {
                return 0;
            }
        }
    }

    /** Opens the media the page asked for (run on the UI thread). */
    public static final class OpenMediaTask implements Runnable {
        private final MediaPlayerController player;
        private final String mediaUrl;
        private final int webRequestId;
        private final String filePath;
        private final String mimeType;

        public OpenMediaTask(MediaPlayerController player, String mediaUrl, int webRequestId, String filePath, String mimeType) {
            this.player = player;
            this.mediaUrl = mediaUrl;
            this.webRequestId = webRequestId;
            this.filePath = filePath;
            this.mimeType = mimeType;
        }

        @Override
        public void run() {
            // A blank type leaves the earlier mimeType in place.
            if (!TextUtils.isEmpty(mimeType))
                player.mimeType = mimeType;
            // A local file is played directly; otherwise the media URL (stream, cloud path).
            final boolean isLocalFile = !TextUtils.isEmpty(filePath) && new File(filePath).isFile();
            // filePath is chosen when it is an existing file or when no media URL is given;
            // otherwise the URL is used. For example, a missing filePath with a stream URL plays
            // the URL.
            final String source = isLocalFile || TextUtils.isEmpty(mediaUrl) ? filePath : mediaUrl;
            logOpenVideo(player, "open request " + webRequestId + ": " + source);
            if (TextUtils.isEmpty(source)) {
                // No source at all is reported as error 1, and the null player gets past onError's
                // staleness check.
                player.onError(null, 1, 0);
                return;
            }
            // filePath goes along as well, so loadMedia can still use it as the local file.
            player.loadMedia(source, filePath);
        }
    }

    /** Arms a BufferTimeoutTask while the player buffers. */
    static final class BufferWatcher {
        final MediaPlayerController player;
        /**
         * Created on the first start and kept for reuse. Its thread is a daemon thread, so it does
         * not keep the process alive.
         */
        private Timer timer;
        /**
         * The one armed task, or null. onTimeout compares a firing task against it to reject stale
         * ones.
         */
        private BufferTimeoutTask task;

        BufferWatcher(MediaPlayerController player) {
            this.player = player;
        }

        synchronized void start() {
            // Any armed task is cancelled first, so at most one timeout is ever pending.
            stop();
            if (timer == null)
                timer = new Timer("BufferWatcher", true);
            task = new BufferTimeoutTask(this);
            timer.schedule(task, BUFFER_TIMEOUT_MS);
        }

        synchronized void stop() {
            if (task != null) {
                // cancel stops a task that has not run yet; one that is already running is caught
                // by the task check in onTimeout.
                task.cancel();
                task = null;
            }
        }

        void onTimeout(BufferTimeoutTask fired) {
            synchronized (this) {
                // Ignores a task that was stopped or replaced after it started running, and
                // ignores an engine that has been released. Clearing task makes each timeout act
                // only once.
                if (fired != task || player.mediaPlayer == null)
                    return;
                task = null;
            }
            final Runnable timeout = new BufferTimeoutRunnable(fired);
            player.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The player may have been released since the timer fired.
                    if (player.mediaPlayer != null)
                        timeout.run();
                }
            });
        }
    }
}
