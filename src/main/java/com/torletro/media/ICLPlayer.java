/*
 * Lists the MediaPlayer calls a playback engine takes, using MediaPlayer's own listener interfaces
 * for events. It adds setVideoView for rendering into a CLVideoView and setOnExtraInfoListener for
 * the extra events of CLMediaPlayerWrapper.
 */
package com.torletro.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.torletro.media.video.CLVideoView;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

/**
 * A playback engine behind CLMediaPlayerWrapper: the MediaPlayer calls plus the CLVideoView sink
 * and the extra-info listener.
 */
public interface ICLPlayer {
    void setDisplay(SurfaceHolder holder);

    void setSurface(Surface surface);

    void setVideoView(CLVideoView videoView);

    void setVideoScalingMode(int mode);

    /**
     * The setDataSource overloads cover the three kinds of source a DataSource holds: a Uri with
     * optional headers, a path, and a descriptor with an optional offset and length.
     */
    void setDataSource(Context context, Uri uri) throws IOException;

    void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException;

    void setDataSource(String path) throws IOException;

    void setDataSource(FileDescriptor fd) throws IOException;

    void setDataSource(FileDescriptor fd, long offset, long length) throws IOException;

    void prepare() throws IOException;

    void prepareAsync();

    void start();

    void stop();

    void pause();

    void release();

    void setWakeMode(Context context, int mode);

    void setScreenOnWhilePlaying(boolean screenOn);

    int getVideoWidth();

    int getVideoHeight();

    boolean isPlaying();

    void seekTo(int msec);

    /**
     * CLTimedTextDriver reads this value on each tick and compares it with subtitle start and end
     * times in milliseconds.
     */
    int getCurrentPosition();

    int getDuration();

    void setAudioStreamType(int streamtype);

    MediaPlayer.TrackInfo[] getTrackInfo();

    void selectTrack(int index);

    void deselectTrack(int index);

    void setOnPreparedListener(MediaPlayer.OnPreparedListener listener);

    void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);

    void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener);

    void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener);

    void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener);

    void setOnErrorListener(MediaPlayer.OnErrorListener listener);

    void setOnInfoListener(MediaPlayer.OnInfoListener listener);

    void setOnExtraInfoListener(CLMediaPlayerWrapper.OnExtraInfoListener listener);
}
