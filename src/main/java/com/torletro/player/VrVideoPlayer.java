/*
 * Adapts a VR video view to the ICLPlayer player interface, so callers can drive 360-degree
 * playback through MediaPlayer-style calls. Load, play, pause, stop and seek calls go to the held
 * view when there is one; otherwise they log and return. Position and duration queries return 0
 * when there is no view. Listeners passed to the setters are stored, and handleMessage, running on
 * the handler's looper, turns numeric message codes into calls on them. The single shared instance
 * keeps its view until release shuts the view down and clears it.
 */
package com.torletro.player;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.torletro.media.CLMediaPlayerWrapper;
import com.torletro.media.ICLPlayer;
import com.torletro.media.video.CLVideoView;
import com.google.vr.sdk.widgets.video.VrVideoView;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

/**
 * Also acts as the callback of its own handler, so messages posted to that handler arrive at
 * handleMessage.
 */
public class VrVideoPlayer implements Handler.Callback, ICLPlayer {
    static final String TAG = "j";
    /**
     * Lazily created and shared by every caller of getInstance.
     */
    static VrVideoPlayer instance = null;
    Activity activity;
    VrVideoView vrVideoView;
    /**
     * One options object is reused for every loadVideo call, so any setting on it applies to all
     * later loads.
     */
    VrVideoView.Options options = new VrVideoView.Options();

    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener;
    private MediaPlayer.OnSeekCompleteListener seekCompleteListener;
    private MediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener;
    private MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer.OnInfoListener infoListener;

    /**
     * Bound to the looper of the thread that builds the instance, so the first getInstance call
     * must come from a thread that has a Looper, such as the main thread.
     */
    protected final Handler handler = new Handler(Looper.myLooper(), this);
    boolean seeking = false;

    private VrVideoPlayer() {
    }

    /**
     * Checks once without the lock, then again under the class lock, so two threads that both pass
     * the first check do not each build an instance.
     */
    public static VrVideoPlayer getInstance() {
        if (instance == null) {
            synchronized (VrVideoPlayer.class) {
                if (instance == null) {
                    instance = new VrVideoPlayer();
                }
            }
        }
        return instance;
    }

    @Override
    public MediaPlayer.TrackInfo[] getTrackInfo() {
        // Reports no tracks, so callers listing tracks get an empty array rather than null.
        return new MediaPlayer.TrackInfo[0];
    }

    @Override
    public int getVideoWidth() {
        // Size is reported as 0 by 0 here; size changes reach callers only through message code 5.
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }

    @Override
    public void prepareAsync() {

    }

    @Override
    public boolean isPlaying() {
        // Answers false whatever the view is doing.
        return false;
    }

    @Override
    public void setAudioStreamType(int streamtype) {
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        bufferingUpdateListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        videoSizeChangedListener = listener;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        infoListener = listener;
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
    }

    @Override
    public void setVideoView(CLVideoView videoView) {
    }

    @Override
    public void setOnExtraInfoListener(CLMediaPlayerWrapper.OnExtraInfoListener listener) {
    }

    @Override
    public void setSurface(Surface surface) {
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        // With no view attached, loading is skipped silently apart from the log, and no prepared
        // or error callback fires.
        if (vrVideoView == null) {
            Log.d(TAG, "setDataSource() skip!! due to mVrView is null");
            return;
        }
        vrVideoView.loadVideo(uri, options);
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        // The headers map is not passed on; the view loads the Uri with the shared options only.
        if (vrVideoView == null) {
            Log.d(TAG, "setDataSource() skip!! due to mVrView is null");
            return;
        }
        vrVideoView.loadVideo(uri, options);
    }

    @Override
    public void setDataSource(FileDescriptor fd) {

    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) {

    }

    @Override
    public void setDataSource(String path) throws IOException {
        if (vrVideoView == null) {
            Log.d(TAG, "setDataSource() skip!! due to mVrView is null");
            return;
        }
        // The string is parsed as a Uri, so it can be a full Uri string or a bare path.
        Uri uri = Uri.parse(path);
        vrVideoView.loadVideo(uri, options);
    }

    @Override
    public void setWakeMode(Context context, int mode) {
    }

    @Override
    public void setVideoScalingMode(int mode) {
    }

    @Override
    public void start() {
        if (vrVideoView == null) {
            Log.d(TAG, "start() skip!! due to mVrView is null");
            return;
        }
        vrVideoView.playVideo();
    }

    @Override
    public void stop() {
        if (vrVideoView == null) {
            Log.d(TAG, "stop() skip!! due to mVrView is null");
            return;
        }
        // Stop pauses the view's rendering, while pause below pauses the video itself.
        vrVideoView.pauseRendering();
    }

    @Override
    public void pause() {
        if (vrVideoView == null) {
            Log.d(TAG, "pause() skip!! due to mVrView is null");
            return;
        }
        vrVideoView.pauseVideo();
    }

    @Override
    public void prepare() {

    }

    @Override
    public void release() {
        // Logs the view's hash code so separate release calls can be matched to the view they
        // freed.
        Log.i(TAG, "release() mVrView: " + (vrVideoView == null ? "null" : vrVideoView.hashCode()));
        if (vrVideoView != null) {
            // The event listener is detached before shutdown so the view sends no further events
            // to the old listener.
            vrVideoView.setEventListener(null);
            vrVideoView.shutdown();
            // After this, every forwarding method takes its null-view branch until a new view is
            // assigned.
            vrVideoView = null;
        }
        activity = null;
    }

    @Override
    public void seekTo(int msec) {
        if (vrVideoView == null) {
            Log.d(TAG, "seekTo() skip!! due to mVrView is null");
            return;
        }
        // Marks a seek as in progress before handing the offset, in milliseconds, to the view.
        seeking = true;
        vrVideoView.seekTo(msec);
    }

    @Override
    public int getCurrentPosition() {
        if (vrVideoView == null) {
            Log.d(TAG, "getCurrentPosition() failed!! due to mVrView is null");
            return 0;
        }
        // The view returns a long that is narrowed to int; values up to 2,147,483,647 ms, about
        // 24.8 days, fit.
        return (int) vrVideoView.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        if (vrVideoView == null) {
            Log.d(TAG, "getDuration() failed!! due to mVrView is null");
            return 0;
        }
        return (int) vrVideoView.getDuration();
    }

    /**
     * Each known code returns true even when no listener is set, and only unknown codes return
     * false. Listeners get null in place of a MediaPlayer, so they must not use that argument.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                if (preparedListener != null) {
                    Log.i(TAG, ">>>MEDIA_PREPARED");
                    preparedListener.onPrepared(null);
                }
            }
            return true;
            case 2: {
                if (completionListener != null) {
                    Log.i(TAG, ">>>MEDIA_PLAYBACK_COMPLETE");
                    completionListener.onCompletion(null);
                }
            }
            return true;
            case 3: {
                if (bufferingUpdateListener != null) {
                    // arg1 carries the buffered percentage; for example arg1 of 40 logs "40%" and
                    // passes 40 on.
                    Log.i(TAG, ">>>MEDIA_BUFFERING_UPDATE >>>>> " + msg.arg1 + "%");
                    bufferingUpdateListener.onBufferingUpdate(null, msg.arg1);
                }
            }
            return true;
            case 4: {
                if (seekCompleteListener != null) {
                    Log.i(TAG, ">>>MEDIA_SEEK_COMPLETE");
                    seekCompleteListener.onSeekComplete(null);
                }
            }
            return true;
            case 5: {
                if (videoSizeChangedListener != null) {
                    Log.i(TAG, ">>>MEDIA_SET_VIDEO_SIZE");
                    // arg1 and arg2 carry the new width and height, in that order.
                    videoSizeChangedListener.onVideoSizeChanged(null, msg.arg1, msg.arg2);
                }
            }
            return true;
            case 100: {
                Log.e(TAG, "Error (" + msg.arg1 + "," + msg.arg2 + ")");
                boolean error_was_handled = false;
                if (errorListener != null) {
                    // The listener's return value decides the next step: if it returns true,
                    // handling ends here; if it returns false or no error listener is set, the
                    // completion listener is called below.
                    error_was_handled = errorListener.onError(null, msg.arg1, msg.arg2);
                }
                // an unhandled error ends playback
                if (completionListener != null && !error_was_handled) {
                    completionListener.onCompletion(null);
                }
            }
            return true;
            case 200: {
                if (infoListener != null) {
                    Log.i(TAG, "Info (" + msg.arg1 + "," + msg.arg2 + ")");
                    infoListener.onInfo(null, msg.arg1, msg.arg2);
                }
            }
            return true;
            default:
                // Returning false tells the Handler that this callback did not handle the message.
                Log.d(TAG, "Unknown message type " + msg.what);
                return false;
        }
    }

    @Override
    public void selectTrack(int index) {
    }

    @Override
    public void deselectTrack(int index) {
    }

}
