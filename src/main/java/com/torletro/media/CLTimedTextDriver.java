/*
 * Collects timed text tracks from subtitle files, where one file may yield several sources, and
 * shows the selected one. mSources and mTracks are filled and cleared together, so an index from
 * getTimedTextTrackInfo names the same source in selectTimedTextTrack. A selection goes to the
 * CLTimedTextRenderer when one was given. Otherwise the inner ListenerPlayer, woken through a
 * main-thread Handler, reads the player position and calls the listener whenever the shown
 * subtitle set changes. Asynchronous loads read on a worker thread but add their tracks on the
 * main thread, and mLoading counts the loads still pending.
 */
package com.torletro.media;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads subtitle files into timed text tracks and shows the selected track, either through a
 * {@link CLTimedTextRenderer} or, without one, by timing OnTimedTextListener calls itself
 * ({@link #asPlayer()}).
 */
public final class CLTimedTextDriver {
    private static final String TAG = "CLTimedTextDriver";

    public interface OnTimedTextListener {
        void onTimedText(CLTimedText text);
    }

    public interface OnTimedTextLoadedListener {
        void onTimedTextLoaded();
    }

    /** One timed text track: a source read from a file. */
    public static final class TimedTextTrackInfo {
        private final String mPath;
        private final String mLanguage;
        private final String mContentType;

        TimedTextTrackInfo(String path, CLTimedTextSource source) {
            mPath = path;
            mLanguage = source.getLanguage();
            mContentType = source.getContentType();
        }

        /** The subtitle file the track was read from. */
        public String getPath() {
            return mPath;
        }

        public String getLanguage() {
            return mLanguage;
        }

        public String getContentType() {
            return mContentType;
        }
    }

    /** Times OnTimedTextListener calls against the player's position. */
    public interface TimedTextPlayer {
        /** true while the media plays. */
        void setState(boolean playing);

        /** Starts timing from positionMs. */
        void start(int positionMs);

        /** Stops timing and forgets the shown text. */
        void reset();

        void setOnTimedTextListener(OnTimedTextListener listener);
    }

    private final ICLPlayer mPlayer;
    private final CLTimedTextRenderer mRenderer;
    /**
     * Load completions and ListenerPlayer wake-ups run on the main thread through this handler;
     * release removes everything still posted to it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<CLTimedTextSource> mSources = new ArrayList<CLTimedTextSource>();
    private final List<TimedTextTrackInfo> mTracks = new ArrayList<TimedTextTrackInfo>();
    private final ListenerPlayer mListenerPlayer;
    private OnTimedTextLoadedListener mOnLoadedListener;
    private CLTimedTextSource mSelected;
    private int mLoading;
    private boolean mReleased;

    private CLTimedTextDriver(ICLPlayer player, CLTimedTextRenderer renderer) {
        mPlayer = player;
        mRenderer = renderer;
        // A listener player exists only when there is no renderer, so asPlayer returns null when a
        // renderer was given.
        mListenerPlayer = renderer == null ? new ListenerPlayer() : null;
    }

    public static CLTimedTextDriver create(ICLPlayer player, CLTimedTextRenderer renderer) {
        return new CLTimedTextDriver(player, renderer);
    }

    public void setOnTimedTextLoadedListener(OnTimedTextLoadedListener listener) {
        mOnLoadedListener = listener;
    }

    /** The listener timing player when no renderer is used, else null. */
    public TimedTextPlayer asPlayer() {
        return mListenerPlayer;
    }

    /**
     * Adds the tracks of a subtitle file (.srt, .smi, or 3GPP text in .mp4). With async the file
     * is read on a worker thread and OnTimedTextLoadedListener is told on the main thread when
     * the load ends; the open errors are still thrown here.
     */
    public void addTimedTextSource(final File file, final Charset charset, boolean async) throws IOException {
        // The stream is opened before branching, so a missing or unreadable file throws to the
        // caller in both modes; each branch closes the stream when reading ends.
        final InputStream is = new FileInputStream(file);
        final Charset cs = charset != null ? charset : Charset.forName("UTF-8");
        if (!async) {
            try {
                addSources(file, CLTimedTextSource.create(is, file, cs));
            } finally {
                closeQuietly(is);
            }
            return;
        }
        // The load is counted before the thread starts, so isLoading is already true when this
        // call returns.
        synchronized (this) {
            ++mLoading;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // On a read failure the list stays empty and the error is only logged; the
                // main-thread step still runs, so the pending count still drops.
                List<CLTimedTextSource> sources = Collections.emptyList();
                try {
                    sources = CLTimedTextSource.create(is, file, cs);
                } catch (Throwable t) {
                    Log.w(TAG, "Cannot read " + file.getPath(), t);
                } finally {
                    closeQuietly(is);
                }
                final List<CLTimedTextSource> loaded = sources;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        addSources(file, loaded);
                        boolean done;
                        synchronized (CLTimedTextDriver.this) {
                            // The listener fires only when the last of several overlapping loads
                            // ends: with two async loads pending, the count goes 2, then 1 with no
                            // call, then 0 with the call.
                            done = --mLoading == 0;
                        }
                        if (done && !mReleased && mOnLoadedListener != null)
                            mOnLoadedListener.onTimedTextLoaded();
                    }
                });
            }
        }, "TimedTextLoader").start();
    }

    private static void closeQuietly(InputStream is) {
        try {
            is.close();
        } catch (IOException ignored) {
        }
    }

    private synchronized void addSources(File file, List<CLTimedTextSource> sources) {
        for (CLTimedTextSource source : sources) {
            mSources.add(source);
            mTracks.add(new TimedTextTrackInfo(file.getPath(), source));
        }
    }

    public synchronized boolean isLoading() {
        return mLoading > 0;
    }

    public synchronized List<TimedTextTrackInfo> getTimedTextTrackInfo() {
        // A copy is returned, so later loads or a release do not change a list the caller holds,
        // and the caller cannot change the driver's list.
        return Collections.unmodifiableList(new ArrayList<TimedTextTrackInfo>(mTracks));
    }

    /**
     * Shows the track at index (enabled) or hides it (disabled). One track is shown at a time.
     */
    public void selectTimedTextTrack(int index, boolean enabled) {
        final CLTimedTextSource source;
        synchronized (this) {
            if (index < 0 || index >= mSources.size())
                throw new IllegalArgumentException("No timed text track " + index);
            source = mSources.get(index);
            // Enabling replaces any current selection. Disabling a track that is not the selected
            // one returns without telling the renderer or player; for example, with track 1 shown,
            // (0, false) changes nothing.
            if (enabled)
                mSelected = source;
            else if (mSelected == source)
                mSelected = null;
            else
                return;
        }
        if (mRenderer != null)
            mRenderer.setTimedTextSource(mSelected);
        if (mListenerPlayer != null)
            mListenerPlayer.onSelectionChanged();
    }

    public void release() {
        // Pending ticks and load completions are dropped, then the tracks and selection are
        // cleared and a renderer is told null, which hides its text.
        mReleased = true;
        mHandler.removeCallbacksAndMessages(null);
        synchronized (this) {
            mSelected = null;
            mSources.clear();
            mTracks.clear();
        }
        if (mRenderer != null)
            mRenderer.setTimedTextSource(null);
    }

    /**
     * Timing loop for the no-renderer case. mRunning is true between start and reset, mPlaying
     * decides whether a tick schedules the next one, and mShown is the set last passed to the
     * listener.
     */
    private final class ListenerPlayer implements TimedTextPlayer, Runnable {
        private OnTimedTextListener mListener;
        private boolean mPlaying;
        private boolean mRunning;
        private CLTimedTextSource.SubtitleSet mShown;

        @Override
        public void setState(boolean playing) {
            mPlaying = playing;
            // A tick made while paused schedules no follow-up, so resuming restarts the loop at
            // once; removing callbacks first keeps two loops from running.
            if (playing && mRunning) {
                mHandler.removeCallbacks(this);
                mHandler.post(this);
            }
        }

        @Override
        public void start(int positionMs) {
            mHandler.removeCallbacks(this);
            // Clearing mShown makes the first tick report the set at positionMs, even if it equals
            // the one shown before.
            mShown = null;
            mRunning = true;
            tick(positionMs);
        }

        @Override
        public void reset() {
            mRunning = false;
            mHandler.removeCallbacks(this);
            // The empty text is sent only when something non-empty was shown, so repeated resets
            // do not repeat the clear.
            if (mShown != null && !mShown.isEmpty() && mListener != null)
                mListener.onTimedText(new CLTimedText(""));
            mShown = null;
        }

        @Override
        public void setOnTimedTextListener(OnTimedTextListener listener) {
            mListener = listener;
        }

        void onSelectionChanged() {
            // While running, the new selection is shown from the current player position;
            // otherwise nothing happens until start.
            if (mRunning)
                start(mPlayer.getCurrentPosition());
        }

        @Override
        public void run() {
            if (mRunning && !mReleased)
                tick(mPlayer.getCurrentPosition());
        }

        private void tick(int positionMs) {
            final CLTimedTextSource source = mSelected;
            // With no selection the shown text is cleared and the loop stops, but mRunning is set
            // back so that a later selection restarts it through onSelectionChanged.
            if (source == null) {
                reset();
                mRunning = true;
                return;
            }
            final CLTimedTextSource.SubtitleSet set = source.getSubtitleAt(positionMs);
            // Sets are compared by start time only, so a new set that starts at the same
            // millisecond as the shown one is not reported.
            if (mShown == null || mShown.getStart() != set.getStart()) {
                mShown = set;
                if (mListener != null)
                    mListener.onTimedText(CLTimedTextRenderer.toTimedText(set));
            }
            // No wake-up is scheduled while paused, or when the set ends at Integer.MAX_VALUE.
            if (mPlaying && set.getEnd() != Integer.MAX_VALUE) {
                // Wakes at the next boundary, but at least every 500 ms to follow the clock.
                final long delay = Math.max(20, Math.min(500, set.getEnd() - positionMs));
                mHandler.postDelayed(this, delay);
            }
        }
    }
}
