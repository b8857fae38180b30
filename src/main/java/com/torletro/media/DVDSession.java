/*
 * Plays a DVD directory on top of MediaSession. onInit builds a navigator from the data source
 * path and opens audio and video streams through its extractors. Either stream may fail on its
 * own, but losing both throws. Track selection is posted to the audio handler's looper. Seeking,
 * video-size notices and track-format listing do nothing here, and both handlers accept their
 * messages without acting on them.
 */
package com.torletro.media;

import android.annotation.TargetApi;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.torletro.media.dvd.DvdNavigator;
import com.torletro.media.dvd.DvdStream;
import com.torletro.media.extra.DVDPlayer;

import java.util.Collections;
import java.util.List;

@TargetApi(16)
class DVDSession extends MediaSession implements DVDPlayer {
    private static final String TAG = "DVDSession";
    private static final boolean DEBUG = false;

    private Handler mAudioHandler;
    private Handler mVideoHandler;

    private DvdNavigator mNavigator;

    /**
     * Each callback runs on the looper handed in for its stream.
     */
    @Override
    protected void onInitHandlers(Looper audioLooper, Looper videoLooper) {
        mAudioHandler = new Handler(audioLooper, new AudioHandler());
        mVideoHandler = new Handler(videoLooper, new VideoHandler());
    }

    @Override
    protected void onInit() {
        // The DVD directory comes from the data source path, so the data source must be set before
        // initialisation.
        if (mDataSource.path == null) {
            throw new IllegalStateException("No source is avaliable. setDataSource() must be called beforehand.");
        }

        mNavigator = new DvdNavigator();
        mNavigator.setDvdDirectory(mDataSource.path);

        boolean hasAudio = true;
        boolean hasVideo = true;
        // Each stream is set up in its own try, so a failed audio stream still lets video play and
        // the reverse; the failure is logged and its flag cleared.
        try {
            initAudioStream(CLMediaExtractorDVD.wrap(mNavigator.getExtractor(DvdStream.Audio)),
                    getAudioFormat(0));
        } catch (Throwable th) {
            Log.e(TAG, "initAudioStream", th);
            hasAudio = false;
        }

        try {
            initVideoStream(CLMediaExtractorDVD.wrap(mNavigator.getExtractor(DvdStream.Video)),
                    getVideoFormat());
        } catch (Throwable th) {
            Log.e(TAG, "initVideoStream", th);
            hasVideo = false;
        }

        // Initialisation fails only when neither stream could be set up.
        if (!hasAudio && !hasVideo) {
            throw new IllegalStateException("No audio and video!");
        }
    }

    @Override
    protected void notifyVideoSizeChanged(MediaFormat format) {
    }

    @Override
    public synchronized void stop() {
        super.stop();
        if (mNavigator != null) {
            mNavigator.stop();
        }
    }

    @Override
    public synchronized void release() {
        super.release();
        mNavigator = null;
        mAudioHandler = mVideoHandler = null;
    }

    @Override
    protected void onSeekTo(int ms) {
    }

    @Override
    protected void onSelectTrack(int trackIndex) {
        // The track index travels in arg1; posting it keeps the selection on the audio looper's
        // thread.
        mAudioHandler.sendMessage(mAudioHandler.obtainMessage(AudioHandler.SELECT_TRACK, trackIndex, 0));
    }

    @Override
    protected List<MediaFormat> getTrackFormat() {
        return Collections.emptyList();
    }

    private MediaFormat getAudioFormat(int trackIndex) {
        mNavigator.getAudioAttributes(0L);
        return null;
    }

    private MediaFormat getVideoFormat() {
        // A fixed 720×480 MPEG-2 format, the same for every disc.
        return MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_MPEG2, 720, 480);
    }

    class AudioHandler implements Handler.Callback {
        private static final int FLUSH = 1;
        private static final int SELECT_TRACK = 2;

        private AudioHandler() {}

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case FLUSH: {
                    return true;
                }

                case SELECT_TRACK: {
                    return true;
                }

                default:
                    return false;
            }
        }
    }

    class VideoHandler implements Handler.Callback {
        private static final int FLUSH = 1;

        private VideoHandler() {}

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case FLUSH: {
                    return true;
                }

                default:
                    return false;
            }
        }
    }
}
