/*
 * Base for players that report events as Handler messages instead of MediaPlayer callbacks. Every
 * setDataSource overload is funneled into a single DataSource built with DataSource.Builder and
 * passed to the abstract setDataSource(DataSource). The listener setters only store their
 * listeners. handleMessage dispatches messages to those listeners on the looper thread the object
 * was created on. Each listener receives null in place of the MediaPlayer argument.
 */
package com.torletro.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.FileDescriptor;
import java.util.Map;

/* package */abstract class MediaSessionAdaptor implements Handler.Callback, ICLPlayer {
    protected final Handler mHandler;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
    private MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;
    private CLMediaPlayerWrapper.OnExtraInfoListener mOnExtraInfoListener;
    private static final String TAG = "MediaSessionAdaptor";

    public MediaSessionAdaptor() {
        // The handler is bound to the constructing thread's Looper, so construction needs a thread
        // that has one; every event is then delivered on that thread.
        mHandler = new Handler(Looper.myLooper(), this);
    }

    @Override
    public final void setDataSource(Context context, Uri uri) {
        // The no-headers form is the same as passing null headers.
        setDataSource(context, uri, null);
    }

    @Override
    public final void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        setDataSource(new DataSource.Builder(context, uri).headers(headers).build());
    }

    @Override
    public final void setDataSource(String path) {
        setDataSource(new DataSource.Builder(path).build());
    }

    @Override
    public final void setDataSource(FileDescriptor fd) {
        setDataSource(new DataSource.Builder(fd).build());
    }

    @Override
    public final void setDataSource(FileDescriptor fd, long offset, long length) {
        // Offset and length are both forwarded through the builder, keeping the region of the
        // descriptor the caller asked for.
        setDataSource(new DataSource.Builder(fd).offset(offset).length(length).build());
    }

    /**
     * Subclasses receive every data source through this one method, whichever public overload was
     * called.
     */
    protected abstract void setDataSource(DataSource ds);

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    @Override
    public void setOnExtraInfoListener(CLMediaPlayerWrapper.OnExtraInfoListener listener) {
        mOnExtraInfoListener = listener;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Codes 1 to 5 map to prepared, completion, buffering, seek-complete and video-size
        // events, 200 to info and 100 to error. Known codes return true even with no listener set,
        // while unknown codes return false, which lets the Handler's own handleMessage run.
        switch (msg.what) {
        case 1: {
            if (mOnPreparedListener != null) {
                Log.d(TAG, ">>>MEDIA_PREPARED");
                mOnPreparedListener.onPrepared(null);
            }
            return true;
        }
        case 2: {
            if (mOnCompletionListener != null) {
                Log.d(TAG, ">>>MEDIA_PLAYBACK_COMPLETE");
                mOnCompletionListener.onCompletion(null);
            }
            return true;
        }
        case 3: {
            // arg1 is the buffered percentage and is logged even when no listener is set.
            Log.i(TAG, ">>>MEDIA_BUFFERING_UPDATE >>>>> " + msg.arg1 + "%");
            if (mOnBufferingUpdateListener != null) {
                mOnBufferingUpdateListener.onBufferingUpdate(null, msg.arg1);
            }
            return true;
        }
        case 4: {
            if (mOnSeekCompleteListener != null) {
                Log.d(TAG, ">>>MEDIA_SEEK_COMPLETE");
                mOnSeekCompleteListener.onSeekComplete(null);
            }
            return true;
        }
        case 5: {
            if (mOnVideoSizeChangedListener != null) {
                Log.d(TAG, ">>>MEDIA_SET_VIDEO_SIZE");
                mOnVideoSizeChangedListener.onVideoSizeChanged(null, msg.arg1, msg.arg2);
            }
            return true;
        }
        case 200: {
            Log.i(TAG, "Info (" + msg.arg1 + "," + msg.arg2 + ")");
            // Info carrying a String in obj goes only to the extra-info listener; with obj null,
            // or with no extra-info listener, it goes to the plain info listener instead.
            if (mOnExtraInfoListener != null && msg.obj != null) {
                mOnExtraInfoListener.onExtraInfo(null, msg.arg1, msg.arg2, (String) msg.obj);
            } else if (mOnInfoListener != null) {
                mOnInfoListener.onInfo(null, msg.arg1, msg.arg2);
            }
            return true;
        }
        case 100: {
            Log.e(TAG, "Error (" + msg.arg1 + "," + msg.arg2 + ")");
            // As with MediaPlayer, an error that no listener handles ends playback: with no error
            // listener, or one returning false, the completion listener fires.
            boolean error_was_handled = false;
            if (mOnErrorListener != null) {
                error_was_handled = mOnErrorListener.onError(null, msg.arg1, msg.arg2);
            }
            if (mOnCompletionListener != null && !error_was_handled) {
                mOnCompletionListener.onCompletion(null);
            }
            return true;
        }
        default: {
            Log.e(TAG, "Unknown message type " + msg.what);
            return false;
        }
        }
    }
}
