/*
 * Adapts an Android MediaPlayer to the ICLPlayer interface, forwarding most calls straight to the
 * player while controlling when it receives a display surface. A SurfaceHolder arrives through
 * setDisplay or through a CLVideoView, and the adaptor registers itself as that holder's callback.
 * The holder is handed to the player only once its surface is valid or reported created. A
 * prepareAsync issued before then is deferred through mPrepareScheduled and run from
 * onSurfaceAvailable when surfaceCreated fires, whereas prepare throws in that situation. release
 * clears all surface state and unregisters the callback before releasing the player.
 */
package com.torletro.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.torletro.media.video.CLVideoView;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

/* package */class MediaPlayerAdaptor implements SurfaceHolder.Callback, ICLPlayer {
    private static final String TAG = "MediaPlayerAdaptor";
    private final MediaPlayer mPlayerInst;
    /**
     * True once the player has been given the current holder; cleared whenever the holder changes
     * or its surface is destroyed.
     */
    private boolean mDisplaySet;
    /**
     * Set when prepareAsync was requested with no usable surface; onSurfaceAvailable consumes it
     * and issues the real prepareAsync.
     */
    private boolean mPrepareScheduled;
    /**
     * Records that a surface the player was drawing to went away, so a later re-attach logs a
     * compatibility warning; only release resets it.
     */
    private boolean mSurfaceDestroyed;
    private SurfaceHolder mSurfaceHolder;
    private CLVideoView mVideoView;
    private CLMediaPlayerWrapper.OnExtraInfoListener mOnExtraInfoListener;

    public MediaPlayerAdaptor(MediaPlayer playerInst) {
        mPlayerInst = playerInst;
    }

    @Override
    @Deprecated
    public void setDisplay(SurfaceHolder holder) {
        updateDisplay(holder);
    }

    @Override
    @Deprecated
    @TargetApi(14)
    public void setSurface(Surface surface) {
        if (Build.VERSION.SDK_INT < 14) {
            return;
        }

        // Detaching any holder first stops its callbacks, so a later surfaceCreated cannot call
        // setDisplay over the surface set here.
        updateDisplay(null);
        mPlayerInst.setSurface(surface);
    }

    @Override
    public void setVideoView(CLVideoView videoView) {
        final InternalCLVideoView internalVideoView = videoView.asInternals();
        // The view is switched to native rendering before its holder is taken, because this
        // adaptor passes that holder directly to MediaPlayer.
        internalVideoView.setRenderMode(CLVideoView.RenderMode.NATIVE);
        mVideoView = videoView;
        updateDisplay(internalVideoView.getSurfaceHolder());
    }

    // This method is idempotent
    private void updateDisplay(SurfaceHolder holder) {
        // Passing the same holder again, including null twice, returns here, so repeat calls
        // neither re-register the callback nor reset mDisplaySet.
        if (mSurfaceHolder == holder) {
            return;
        }

        if (mSurfaceHolder != null) {
            // The old holder is unregistered so its surface events no longer drive this player.
            mSurfaceHolder.removeCallback(this);
        }
        mSurfaceHolder = holder;
        mDisplaySet = false;

        if (mSurfaceHolder == null) {
            return;
        }
        mSurfaceHolder.addCallback(this);

        // A callback added after the surface already exists receives no surfaceCreated, so the
        // display is attached now if the surface is usable.
        updateDisplay();
    }

    // This method is idempotent
    private boolean updateDisplay() {
        // Returns whether the player now has the display; it only attempts setDisplay when the
        // flag is not yet set.
        if (mDisplaySet) {
            return true;
        }

        // Suppose at this point cached mSurfaceHolder is valid
        Surface surface = mSurfaceHolder.getSurface();
        // A surface is accepted when it is non-null and either valid or reported created by the
        // attached video view; otherwise false is returned and nothing changes.
        if (surface == null || !(surface.isValid()
                || (mVideoView != null && mVideoView.asInternals().isSurfaceCreated()))) {
            return mDisplaySet;
        }

        onSurfaceAvailable(mSurfaceHolder);
        return mDisplaySet;
    }

    @Override
    @TargetApi(16)
    public void setVideoScalingMode(int mode) {
        // Below API 16 the scaling mode is silently ignored.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }

        mPlayerInst.setVideoScalingMode(mode);
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        mPlayerInst.setDataSource(context, uri);
    }

    @Override
    @TargetApi(14)
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        // Below API 14 this overload does nothing, so no data source is set and the headers are
        // dropped.
        if (Build.VERSION.SDK_INT < 14) {
            return;
        }
        mPlayerInst.setDataSource(context, uri, headers);
    }

    @Override
    public void setDataSource(String path) throws IOException {
        mPlayerInst.setDataSource(path);
    }

    @Override
    public void setDataSource(FileDescriptor fd) throws IOException {
        mPlayerInst.setDataSource(fd);
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        mPlayerInst.setDataSource(fd, offset, length);
    }

    @Override
    public void start() {
        mPlayerInst.start();
    }

    @Override
    public void stop() {
        mPlayerInst.stop();
    }

    @Override
    public void pause() {
        mPlayerInst.pause();
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        mPlayerInst.setWakeMode(context, mode);
    }

    @Override
    public void release() {
        // The flags and the callback registration are cleared before the player is released, so no
        // later surface event calls into the released instance.
        mDisplaySet = false;
        mPrepareScheduled = false;
        mSurfaceDestroyed = false;

        if (mSurfaceHolder != null) {
            mSurfaceHolder.removeCallback(this);
            mSurfaceHolder = null;
        }

        mPlayerInst.release();
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        mPlayerInst.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public void prepare() throws IOException {
        if (mSurfaceHolder != null) {
            // prepare is synchronous and cannot wait for surfaceCreated, so a holder whose surface
            // is not ready raises IllegalStateException.
            if (!updateDisplay()) {
                throw new IllegalStateException("SurfaceHolder/CLVideoView was set but the surface is still unavailable. Use prepareAsync() to get rid of this!");
            }
        }
        // A deferred prepareAsync is still pending, and preparing now would prepare the player
        // twice.
        if (mPrepareScheduled) {
            throw new IllegalStateException("prepareAsync() was called and it is working in progress.");
        }
        mPlayerInst.prepare();
    }

    @Override
    public void prepareAsync() {
        Log.v(TAG, "prepareAsync");
        // Render types are reported on every call, even one later ignored as a duplicate; the
        // video entry is sent only when a video view is attached.
        if (mOnExtraInfoListener != null) {
            if (mVideoView != null) {
                mOnExtraInfoListener.onExtraInfo(null, 5207, 1, "Native"); // 1 for video render
            }
            mOnExtraInfoListener.onExtraInfo(null, 5207, 2, "Native"); // 2 for audio render
        }
        // A second call while a deferred prepare is pending is a no-op, so the player is prepared
        // at most once.
        if (mPrepareScheduled) {
            Log.w(TAG, "prepareAsync() has been scheduled, ignoring ...");
            return;
        }
        if (mSurfaceHolder != null) {
            if (!updateDisplay()) {
                Log.w(TAG, "Surface is still unavailable, will call prepareAsync() later.");
                // The request is parked here; onSurfaceAvailable runs prepareAsync when the
                // surface appears.
                mPrepareScheduled = true;
                return;
            }
        }
        mPlayerInst.prepareAsync();
    }

    @Override
    public int getVideoWidth() {
        return mPlayerInst.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mPlayerInst.getVideoHeight();
    }

    @Override
    public boolean isPlaying() {
        return mPlayerInst.isPlaying();
    }

    @Override
    public void seekTo(int msec) {
        mPlayerInst.seekTo(msec);
    }

    @Override
    public int getCurrentPosition() {
        return mPlayerInst.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mPlayerInst.getDuration();
    }

    @Override
    public void setAudioStreamType(int streamtype) {
        mPlayerInst.setAudioStreamType(streamtype);
    }

    @Override
    @TargetApi(16)
    public MediaPlayer.TrackInfo[] getTrackInfo() {
        // Returns null below API 16, so callers must handle a null track list.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            return null;
        }

        return mPlayerInst.getTrackInfo();
    }

    @Override
    @TargetApi(16)
    public void selectTrack(int index) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }

        mPlayerInst.selectTrack(index);
    }

    @Override
    @TargetApi(16)
    public void deselectTrack(int index) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }

        mPlayerInst.deselectTrack(index);
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mPlayerInst.setOnPreparedListener(listener);
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mPlayerInst.setOnCompletionListener(listener);
    }

    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        mPlayerInst.setOnBufferingUpdateListener(listener);
    }

    @Override
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        mPlayerInst.setOnSeekCompleteListener(listener);
    }

    @Override
    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        mPlayerInst.setOnVideoSizeChangedListener(listener);
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mPlayerInst.setOnErrorListener(listener);
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        mPlayerInst.setOnInfoListener(listener);
    }

    // This method is idempotent
    private void onSurfaceAvailable(SurfaceHolder holder) {
        // setDisplay is called only on the first availability for a holder; a repeat
        // surfaceCreated finds the flag set and skips it.
        if (!mDisplaySet) {
            if (mSurfaceDestroyed) {
                Log.w(TAG, "The surface was destroyed, the behavior of this situation is varying in different devices/platforms.\nTo get best compatibility, release this MediaPlayer instance and create a new one.");
            }
            mPlayerInst.setDisplay(holder);
            mDisplaySet = true;
        }
        // The deferred prepare runs whether or not the display was newly set here, and clearing
        // the flag first makes it run once.
        if (mPrepareScheduled) {
            Log.d(TAG, "Got surface, calling prepareAsync().");
            mPrepareScheduled = false;
            mPlayerInst.prepareAsync();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.v(TAG, "surfaceCreated");
        onSurfaceAvailable(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.v(TAG, "surfaceDestroyed");
        // The destroyed mark is set only when the player was actually using this surface; the next
        // surfaceCreated re-attaches through onSurfaceAvailable.
        if (mDisplaySet) {
            mSurfaceDestroyed = true;
            mDisplaySet = false;
        }
    }

    @Override
    public void setOnExtraInfoListener(CLMediaPlayerWrapper.OnExtraInfoListener listener) {
        mOnExtraInfoListener = listener;
    }
}
