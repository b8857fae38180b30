// Stand-in for ExoPlayer r1 (not served): no engine, nothing is decoded. The player only keeps its
// state and tells its listeners of it: prepare goes PREPARING then READY, the position runs on a
// clock while READY and playing, and the length stays unknown, so playback never ENDS by itself.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArrayList;

public final class ExoPlayer {
    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;
    public static final long UNKNOWN_TIME = -1;

    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    public static final class Factory {
        private Factory() {
        }

        public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
            // All three arguments are ignored; ExoPlayer r1 sizes renderer slots and buffering
            // from them.
            return new ExoPlayer();
        }
    }

    private final Handler eventHandler;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long positionMs;
    private long clockStartMs = -1;

    private ExoPlayer() {
        Looper looper = Looper.myLooper();
        eventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void addListener(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    public synchronized void setPlayWhenReady(boolean play) {
        if (playWhenReady == play) return;
        stopClock();
        playWhenReady = play;
        startClock();
        final int current = state;
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener l : listeners) l.onPlayWhenReadyCommitted();
                for (Listener l : listeners) l.onPlayerStateChanged(play, current);
            }
        });
    }

    public synchronized void prepare(TrackRenderer... renderers) {
        stopClock();
        positionMs = 0;
        setState(STATE_PREPARING);
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (ExoPlayer.this) {
                    if (state == STATE_PREPARING) setState(STATE_READY);
                }
            }
        });
    }

    /** Renderers here take no messages, so the message is dropped. */
    public void sendMessage(TrackRenderer target, int messageType, Object message) {
    }

    /**
     * Returns at once; ExoPlayer r1 blocks the caller until the playback thread has handled the
     * message.
     */
    public void blockingSendMessage(TrackRenderer target, int messageType, Object message) {
    }

    public synchronized void seekTo(long positionMs) {
        stopClock();
        this.positionMs = Math.max(0, positionMs);
        startClock();
    }

    public synchronized long getCurrentPosition() {
        if (clockStartMs < 0) return positionMs;
        return positionMs + SystemClock.elapsedRealtime() - clockStartMs;
    }

    public long getDuration() {
        return UNKNOWN_TIME;
    }

    public synchronized void stop() {
        setState(STATE_IDLE);
    }

    public synchronized void release() {
        stop();
        eventHandler.removeCallbacksAndMessages(null);
        listeners.clear();
    }

    private void setState(int newState) {
        stopClock();
        state = newState;
        startClock();
        final boolean play = playWhenReady;
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener l : listeners) l.onPlayerStateChanged(play, newState);
            }
        });
    }

    /** The position runs on the clock only while READY and playing. */
    private void startClock() {
        if (state == STATE_READY && playWhenReady) clockStartMs = SystemClock.elapsedRealtime();
    }

    private void stopClock() {
        if (clockStartMs >= 0) positionMs += SystemClock.elapsedRealtime() - clockStartMs;
        clockStartMs = -1;
    }
}
