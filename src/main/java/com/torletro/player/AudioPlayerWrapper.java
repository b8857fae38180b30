/*
 * Wraps a CLMediaPlayerWrapper for audio playback, taking it through open, asynchronous prepare,
 * play, pause, seek, stop and release, and reporting results to one PlayerCallback. openAudio
 * releases any earlier player, creates a fresh one, registers this object for its events and
 * starts preparing; onPrepared marks it ready, and play starts it along with a PositionUpdater
 * thread. That thread polls the position every 300 ms, estimates it when the engine reports zero,
 * re-issues seeks that landed off target, raises completion near the end and reports error 10008
 * when the position stops moving. Prepare, completion and error events from any player other than
 * the current mediaPlayer are ignored. State changes go through setState, which tells the listener
 * only when the state really differs.
 */
package com.torletro.player;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.torletro.media.CLMediaPlayerWrapper;
import com.torletro.media.video.CLVideoView;
import com.torletro.spark.browse2.RelayService;
import com.torletro.spark.download.DownloadManager;
import com.torletro.wonton.DeviceProfile;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

public final class AudioPlayerWrapper implements CLMediaPlayerWrapper.OnBufferingUpdateListener,
		CLMediaPlayerWrapper.OnCompletionListener,
		CLMediaPlayerWrapper.OnErrorListener,
		CLMediaPlayerWrapper.OnExtraInfoListener,
		CLMediaPlayerWrapper.OnInfoListener,
		CLMediaPlayerWrapper.OnPreparedListener,
		CLMediaPlayerWrapper.OnSeekCompleteListener,
		RelayService.ErrorListener {


	private final static String logTag = "DoraemonAudioPlayerWrapper";

	// Commands running in the command thread
	enum CommandType {
		OPEN_VIDEO,
		RELEASE_MEDIAPLAYER,
	}

	/**
	 * Each constant carries a label equal to its own name, and toString returns that label, so
	 * logs and onStateChanged show the constant's text.
	 */
	public enum PlayerState {
		ERROR("ERROR"),
        IDLE("IDLE"),
        PREPARING("PREPARING"),
        PREPARED("PREPARED"),
        PLAYING("PLAYING"),
		PAUSED("PAUSED"),
		STOPPED("STOPPED"),
		PLAYBACK_COMPLETED("PLAYBACK_COMPLETED"),
		SUSPEND("SUSPEND"),
		RESUME("RESUME"),
		SUSPEND_UNSUPPORTED("SUSPEND_UNSUPPORTED"),
		DESTROY("DESTROY"),
		END("END");

		private final String name;

		PlayerState(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return this.name;
		}
	}

	/**
	 * Worker thread, started only for the ANDROID_PLAYER engine, that runs queued commands one at
	 * a time; its switch acts only on RELEASE_MEDIAPLAYER.
	 */
	final class CommandThread extends Thread {
		private String threadName = "AudioPlayerThread";

		final class Command
		{
			CommandType type;
			String []args;
		}

		/**
		 * With a limit of 2, adding a third command while two are waiting first drops the oldest
		 * one.
		 */
		private int maxQueueSize = 2;
		boolean running = false;
		private Object queueLock = new Object();
		private ArrayList<Command> commands = new ArrayList<Command>();


		@Override
		public void interrupt() {
			// Clearing running and notifying under queueLock wakes run() from its wait, so it
			// finds the queue empty and leaves the loop; Thread.interrupt itself is never called.
			synchronized (queueLock)
			{
				running = false;
				queueLock.notify();
			}
		}

		/**
		 * Removes index 0, so commands run in the order they were added.
		 */
		private synchronized Command takeCommand() {
			return commands.remove(0);
		}

		public void run() {
			running = true;
			while (running) {
				// wait for something to do
				synchronized (queueLock) {
					// An if is used rather than a loop, so an interrupt that wakes the thread with
					// an empty queue goes back round to the running check instead of taking a
					// command.
					if (commands.size() <= 0) {
						try {
							Log.d(threadName, "waiting...");
							queueLock.wait();
						} catch (InterruptedException e) {
						}
					}
					// Checked again after waking, because a wake from interrupt() arrives with an
					// empty queue and must go back to the running check.
					if (commands.size() <= 0) continue;
				}
				Command command = takeCommand();

				// Do the task
				Log.d(threadName, "command: " + command.type + " " + command.args);
				try {
					switch (command.type) {
						case RELEASE_MEDIAPLAYER :
							releaseMediaPlayer2();
							break;
					}
				} catch (Throwable ex) {
					Log.e(threadName, "doCommand: error", ex);
				}
				Log.d(threadName, "command: done");
			}// while( running )
			Log.d(threadName, "command: AudioCommandList close");
		}// run()

		/**
		 * A null type is dropped; the queue is changed under queueLock and the waiting worker is
		 * notified.
		 */
		synchronized void enqueue(CommandType type, String[] args) {
			if (type == null) return;
			Command command = new Command();
			command.type = type;
			command.args = args;
			synchronized (queueLock)
			{
				if (commands.size() >= this.maxQueueSize) {
					commands.remove(0);
				}
				Log.w(threadName, "add: " + command.type + " " + command.args);
				commands.add(command);
				queueLock.notify();
			}
		}
	}

	/**
	 * onInfo2 receives the extra value of info code 5203, and onError2 receives the code produced
	 * by PlaybackErrors.checkError.
	 */
	public interface PlayerCallback {
		public void onPrepared2();
	    public void onSeekComplete2();
		public void onCompletion2();
        public void onStateChanged(AudioPlayerWrapper.PlayerState state);
        public void onInfo2(int extra);
		public void onError2(int errorCode);
	}

	/**
	 * Built without a Looper argument, so it posts to the thread that built this wrapper; relay
	 * and stall errors are handled there.
	 */
	private Handler handler = new Handler();
	Context context = null;
	private CLVideoView videoView = null;
	CLMediaPlayerWrapper mediaPlayer = null;
	private AudioManager audioManager = null;
	PlayerCallback listener = null;
	CommandThread commandThread = null;
	String dataSource = null;
	String sourcePath = null;
	/**
	 * Read and written only under stateLock, through getState and setState.
	 */
	private PlayerState state = PlayerState.IDLE;
	boolean prepared = false;
    boolean hasError = false;
	private boolean buffering = false;
	boolean seekPending = false;
	private boolean seeking = false;
	private boolean stalled = false;
	/**
	 * -1 means no seek target; seekTo sets it and onSeekToCompleted resets it.
	 */
	private int seekTarget = -1;
	/**
	 * Time of the last poll, used to estimate how far playback moved when the engine reports 0.
	 */
	private long lastPositionTime = 0;
	int currentPosition = 0;
	int duration = 0;
	private int bufferPercent = 0;
	private String bufferingState = "UNKNOWN";
	boolean debugEnabled = false;
	private Object logLock = new Object();
	/**
	 * Filled only while debugEnabled, and capped at 10000 entries by addDebugLog.
	 */
	ArrayList<String> debugLog = new ArrayList<String>();
	/**
	 * Set by openAudio; each debug entry is stamped with the milliseconds elapsed since then.
	 */
	private long startTime = 0;
	private Thread releaseThread = null;


	// Polls the playback position while playing
	PositionUpdater positionUpdater = null;
	final class PositionUpdater extends Thread {
		private boolean running = true;
		private int lastPosition = 0;
		private int stallCount = 0;

		final class StallDetector {
			long lastChangeTime = System.currentTimeMillis();
			int lastSeenPosition;

			/**
			 * 30000 ms without any change in currentPosition counts as a stall.
			 */
			final static long STALL_CHECK_TIMEOUT = 30000;

			final boolean isStalled() {
				long now = System.currentTimeMillis();
				return ((now - this.lastChangeTime) > STALL_CHECK_TIMEOUT);
			}
		}
		StallDetector stallDetector = null;

		/** True once the playing position has not moved for STALL_CHECK_TIMEOUT. */
		final boolean isStalled() {
			// Copied to a local first because interrupt() can null the field from another thread.
			final StallDetector detector = stallDetector;
			return detector != null && detector.isStalled();
		}

		@Override
		public final void run() {
			stallDetector = new StallDetector();
			lastPositionTime = System.currentTimeMillis();

			while (running) {
				try {
					// interrupt() cuts this sleep short; the resulting exception is caught below,
					// and the loop then sees running false and ends.
					sleep(300);

					if ((mediaPlayer != null) && prepared && !hasError && running) {
						int curPos = mediaPlayer.getCurrentPosition();
						long now = System.currentTimeMillis();

						// estimate the position when the player reports 0 while playing
						if (AudioPlayerWrapper.this.getState() == PlayerState.PLAYING && !buffering && !seeking &&  curPos == 0) {
							// Example: currentPosition 5000 with the last poll 300 ms ago gives
							// 5300, capped at duration.
							curPos = currentPosition + (int)(now - lastPositionTime);
							if (duration < curPos) curPos = duration;
						}
						lastPositionTime = now;

						// While a seek is pending, only checkSeek runs, and the completion and
						// stall checks are skipped for this poll.
						if (seekPending && (seekTarget >= 0 || currentPosition > curPos)) {
							checkSeek(curPos);
							continue;
						}

						int offset = Math.abs(currentPosition - curPos);
						// A jump of 2 s or more is not accepted at once. Example: currentPosition
						// 10000 and curPos 13000 keep 10000, and only after eight polls with a
						// moving position (stallCount above 7) does the else branch take the new
						// value and reset the count.
						if (offset >= 2000 && currentPosition != 0 && stallCount <= 7) {
							// The position is increasing, but it is not synced yet
							if (curPos != lastPosition) {
								stallCount++;
							}
						} else {
							currentPosition = curPos;

							if (buffering && offset != 0) {
								// On special devices any movement of the position ends the
								// buffering flag.
								if (DeviceProfile.isSpecialDevice()) {
									setBuffering(false);
								}
							}

							checkSeek(curPos);
							stallCount = 0;
						}

						// end of audio?
						if (offset == 0 && mediaPlayer.getDuration() != 0 &&
								currentPosition >= mediaPlayer.getDuration() - 1000) {
							onCompletion(mediaPlayer);
						}
						lastPosition = curPos;

						if (stallDetector != null) {
							// Check whether the player is stalling or not.
							if (stallDetector.lastSeenPosition != currentPosition) {
								stallDetector.lastSeenPosition = currentPosition;
								stallDetector.lastChangeTime = System.currentTimeMillis();
							} else {
								// After 30 s without movement the player is stopped and error
								// 10008 is reported once on the handler thread; the stalled flag
								// blocks further reports.
								if (stallDetector.isStalled() && !stalled && prepared) {
									final Runnable runnable = new Runnable() {
										@Override
										public void run() {
											try {
												mediaPlayer.stop();
											} catch (Exception ex) {
												Log.e(logTag, "Fail to stop", ex);
											}
											onError(mediaPlayer, 10008, 0);
										}
									};
									handler.post(runnable);
									stalled = true;
								}
							}
							continue;
						}
					}
				} catch (Exception ex) {
					// Exceptions are logged, and polling continues while running is true.
					Log.v("vThread", "Ignored exception:" + ex.toString());
				}
			}
		}

		@Override
		public void interrupt() {
			// running is cleared and the detector dropped before super.interrupt() wakes the
			// sleep.
			running = false;
			stallDetector = null;
			super.interrupt();
		}
	}
	private AtomicReference<String> pendingSource = new AtomicReference<String>();
	/**
	 * When set, stop() cancels the downloads with this id and then clears it.
	 */
	private AtomicReference<String> downloadId = new AtomicReference<String>();
	private Object stateLock = new Object();
	Uri uri = null;
	private boolean seekAgain = false;
	/**
	 * In ms: how far the position may miss the seek target and still count as done.
	 */
	private int seekTolerance = 100;
	/**
	 * A position further than this (ms) from the target while seeking triggers one re-seek.
	 */
	private int seekJumpLimit = 3000;
	/**
	 * Chosen at construction and passed to init on every openAudio.
	 */
	final CLMediaPlayerWrapper.Engine engine;

	public AudioPlayerWrapper(Context context, CLMediaPlayerWrapper.Engine engine) {
		this.context = context;
		this.engine = engine;

		if (this.engine == CLMediaPlayerWrapper.Engine.ANDROID_PLAYER) {
			commandThread = new CommandThread();
			commandThread.start();
		}

		audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
	}

	// addDebugLog should only be used for debugging the playback problems, not for logging all the things...
	private void addDebugLog(String ln) {
		if (!debugEnabled) return;

		synchronized (logLock) {
			// Remove earlier log when the log is potentially out of memory
			if (debugLog.size() >= 10000) {
				debugLog.remove(0);
			}

			long timeDiff = System.currentTimeMillis() - startTime;
			String fmt = String.valueOf(timeDiff) + " - " + ln;
			debugLog.add(fmt);
			Log.d(logTag, "[DEBUG] " + fmt);
		}
	}

	// only update the listener when from different state
	final PlayerState setState(PlayerState state_) {
		boolean needUpdate;
		synchronized (stateLock) {
			needUpdate = (state_ != state);
			state = state_;
		}

		// The listener is called after stateLock is released, so a slow callback does not block
		// getState on other threads.
		if (listener != null && needUpdate) listener.onStateChanged(state);

		addDebugLog("setCurState: " + state_);
		return state;
	}

	public final PlayerState getState() {
		synchronized (stateLock) {
			return state;
		}
	}

	public final void setCallback(PlayerCallback callback) {
		listener = callback;
	}

	/**
	 * Opens uri in a new engine and prepares it; onPrepared2 follows. A relayed (loopback TCP
	 * relay) source reports relay failures through onError(Exception).
	 */
	public final synchronized void openAudio(Uri uri) throws java.io.IOException {
		// Releasing first makes the old player's late callbacks fail the mediaPlayer == mp checks.
		release();
		this.uri = uri;
		dataSource = uri.toString();
		sourcePath = "file".equals(uri.getScheme()) || uri.getScheme() == null ? uri.getPath() : dataSource;
		startTime = System.currentTimeMillis();
		addDebugLog("openAudio " + dataSource);

		final RelayService relay = RelayService.getInstance();
		if (relay.port > 0 && relay.port == uri.getPort()
				&& ("127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost())))
			relay.setListener(this);

		final CLMediaPlayerWrapper player = getMediaPlayer();
		player.init(engine, sourcePath);
		// The flags are reset and the listeners registered before prepareAsync, so the prepared
		// event cannot arrive unheard.
		initPlayer();
		setState(PlayerState.IDLE);
		if (sourcePath.contains("://"))
			player.setDataSource(context, uri);
		else
			player.setDataSource(sourcePath);
		setState(PlayerState.PREPARING);
		// Returns at once; onPrepared follows when the engine is ready.
		player.prepareAsync();
	}

	public final synchronized boolean isSeeking() {
		return seeking || seekPending;
	}

	/** True while a prepared player without error is held. */
	public final synchronized boolean isValid() {
		return mediaPlayer != null && prepared && !hasError;
	}

	/** Releases the player for good: no callbacks follow and the command thread ends. */
	public final synchronized void destroy() {
		// The listener is cleared first, so neither the release nor the DESTROY state reaches it.
		listener = null;
		release();
		if (commandThread != null) {
			commandThread.interrupt();
			commandThread = null;
		}
		setState(PlayerState.DESTROY);
	}

	// create player instance on first use
	final synchronized CLMediaPlayerWrapper getMediaPlayer() {
		if (mediaPlayer == null) {
			mediaPlayer = CLMediaPlayerWrapper.createInstance();
		}
		return mediaPlayer;
	}

	final synchronized void initPlayer() {
		addDebugLog("initMediaPlayer");

		prepared = false;
		hasError = false;

		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setScreenOnWhilePlaying(true);
		mediaPlayer.setOnExtraInfoListener(this);
	}

	public final synchronized void release() {
		Log.d(logTag, "release");

		// A pending seek keeps currentPosition so the target survives a reopen.
		if (!seekPending) {
			currentPosition = 0;
		}

		if (releaseThread != null && releaseThread.isAlive()) {
			seeking = false;

			try {
				if (releaseThread != null && releaseThread.isAlive()) {
					releaseThread.join(300);
				}

				if (releaseThread.isAlive()) {
					releaseThread.interrupt();
				}

			} catch(InterruptedException e) { }

			releaseThread = null;
		}
		// The player is released on the calling thread.
		releaseMediaPlayer2();
	}

	private boolean isRtspSource() {
		if (dataSource.contains("rtsp://")) {
			return true;
		}
		return false;
	}

    public final synchronized void stop() {
        Log.i(logTag, "stopAudio");

        // Only a playing, error-free player is stopped and discarded; in any other state it is
        // kept and only the download is cancelled.
        if (mediaPlayer != null && getState() == PlayerState.PLAYING && !hasError) {
            try {
				addDebugLog("stopAudio");

				stopPositionUpdates();
				currentPosition = 0;
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
                prepared = false;
                setState(PlayerState.STOPPED);
            } catch (Exception ex) {
                Log.e(logTag, "Fail to stop", ex);
            }
        }

        if (downloadId.get() != null) {
            DownloadManager downloadManager = DownloadManager.getInstance();
            downloadManager.cancelDownloads(downloadId.get());
            downloadManager.release();
            downloadId.set(null);
        }
    }

	// The caller should make sure that the seekTo() is calling prepared state stage
	public final synchronized void seekTo(final int msec) {
		Log.i(logTag, "seekTo:" + String.valueOf(msec));
		addDebugLog("seekTo:" + String.valueOf(msec));

		// Set even without a player; it is cleared only through onSeekToCompleted.
		seeking = true;

		// mark rtsp sources as buffering
		if (isRtspSource()) {
			buffering = true;
		}

		if (mediaPlayer != null && !hasError) {
			// The target is shown as the position at once, and polling then checks whether the
			// engine got there.
			currentPosition = msec;
			seekTarget = msec;
			try {
				// A failed seek is swallowed and leaves seeking true.
				mediaPlayer.seekTo(msec);
			} catch (Exception ex) {
			}
		}
	}

	private synchronized void onSeekToCompleted(CLMediaPlayerWrapper mp) {
		// Ignore callbacks from an old media player
		if (mediaPlayer != mp) return;
		// Without a seek in progress nothing happens, so repeated reports give one
		// onSeekComplete2.
		if (!seeking) return;

		addDebugLog("seekToCompleted");
		Log.i(logTag, "seekToCompleted");
		seekTarget = -1;
		seekPending = false;
		seeking = false;

		if (listener != null) listener.onSeekComplete2();
	}

	@Override
	public final void onBufferingUpdate(CLMediaPlayerWrapper mp, int percent) {
		Log.d(logTag, "onBufferingUpdate " + String.valueOf(percent));
		addDebugLog("onBufferingUpdate " + String.valueOf(percent));
		bufferPercent = percent;
	}

	private void setBuffering(boolean _buffering) {
		Log.d(logTag, "onBufferingStateChanged: " + String.valueOf(_buffering));
		addDebugLog("onBufferingStateChanged: buffering: " + String.valueOf(_buffering));
		buffering = _buffering;
	}

	@Override
	public final boolean onInfo(CLMediaPlayerWrapper mp, int what, int extra) {
		Log.d(logTag, "onInfo what:" + what + " extra:" + extra);
		addDebugLog("onInfo what:" + what + " extra:" + extra);
		// 701 and 702 are Android's buffering start and end codes; only 5203 reaches the listener.
		switch (what) {
			case 701:
				bufferingState = "START";
				break;
			case 702:
				bufferingState = "END";
				break;
			case 5203:
				if (listener != null) listener.onInfo2(extra);
				break;
		}
		return false;
	}

	@Override
	public final synchronized void onCompletion(CLMediaPlayerWrapper mp) {
		// Ignore callbacks from an old media player
		if (mediaPlayer != mp) return;

		// Completion can come both from the engine and from the polling thread, so a second report
		// is dropped.
		if (getState() == PlayerState.PLAYBACK_COMPLETED) return;
		Log.v(logTag, "onCompletion");
		addDebugLog("onCompletion");

		stopPositionUpdates();
		currentPosition = 0;
		setState(PlayerState.PLAYBACK_COMPLETED);

		if (listener != null) listener.onCompletion2();
	}

	@Override
	public final boolean onExtraInfo(CLMediaPlayerWrapper clMediaPlayerWrapper, int i, int i1, String s) {
		return false;
	}

	// Re-issues the pending seek when the reported position does not match the seek target
	private void checkSeek(int curPos) {
		// Example: target 60000 finishes at 60100 or more while playing, and at 59900 or more
		// otherwise; an RTSP source always finishes.
		int tolerance = seekTolerance * (getState() != PlayerState.PLAYING ? -1 : 1);
		if (curPos >= seekTarget + tolerance
				|| isRtspSource()) {
			seekAgain = false;
			onSeekToCompleted(mediaPlayer);
		}

		// Example: target 60000 while seeking with curPos 5000 misses by more than 3000, so
		// seekTo(60000) runs again once; seekAgain blocks further re-seeks until a seek completes.
		boolean seekAgainNotice = seeking && seekTarget > 0;
		boolean jumpOffset = curPos > seekTolerance && !seekAgain && Math.abs(curPos - seekTarget) > seekJumpLimit;
		if (seekAgainNotice && jumpOffset) {
			Log.i(logTag, "checkseek: seekagain...");
			seekAgain = true;
			seeking = false;
		} else if (seekTarget < 0 || seeking) {
			return;
		}

		Log.i(logTag, "checkSeek:" + curPos);
		// Special devices re-seek without setting the buffering flag.
		if (DeviceProfile.isSpecialDevice()) {
			currentPosition = seekTarget;
			seekTo(seekTarget);
			return;
		}
		currentPosition = seekTarget;
		seekTo(seekTarget);
		setBuffering(true);
	}

	/**
	 * Releases the one player it was given; clearing the reference makes a second run do nothing.
	 */
	final class ReleaseTask implements Runnable {
		private CLMediaPlayerWrapper player;

		public ReleaseTask(CLMediaPlayerWrapper player) {
			this.player = player;
		}

		@Override
		public final void run() {
			if (player == null) return;

			int threadId = player.hashCode();
			addDebugLog("releaseMediaPlayer begin");
			Log.v(logTag, "releaseMediaPlayer [" + threadId + "] release begin");
			player.release();
			Log.v(logTag, "releaseMediaPlayer [" + threadId + "] release done");
			addDebugLog("releaseMediaPlayer done ========================");
			player = null;
		}
	}

	/**
	 * Polling stops before release so the updater does not query a freed player; the fields are
	 * cleared even if release throws.
	 */
	final synchronized void releaseMediaPlayer2(){

		if (mediaPlayer == null) {
			return;
		}

		try {
			stopPositionUpdates();

			RelayService.getInstance().clearHandlers();

			Log.d(logTag, "releaseMediaPlayer() sync release");
			Runnable run = new ReleaseTask(mediaPlayer);
			run.run();
		} catch (Throwable ex) {
			Log.e(logTag, "releaseMediaPlayer error: ", ex);
		}
		mediaPlayer = null;
		prepared = false;
	}

	@Override
	public final synchronized boolean onError(CLMediaPlayerWrapper mp, int what, int extra) {
		// Ignore callbacks from an old media player
		if (mediaPlayer != mp) return false;
		Log.e(logTag, "onError " + what + ", " + extra);

        switch (what) {
            // 5204 and 5203 go on to full error handling, while 5205 and 5206 return at once with
            // the state unchanged.
            case 5204:
                break;
            case 5203:
                Log.e(logTag, "Unsupported audio onError " + what + ", " + extra);
                break;
            case 5205:
                return true;
            case 5206:
                return true;
        }
        setState(PlayerState.ERROR);
		duration = 0;
        hasError = true;
		// For code 100 the listener sees ERROR and then END.
		if (what == 100) {
			setState(PlayerState.END);
		}
        prepared = false;

		// Internal codes 10008 (stall) and 10009 (relay) go through the same mapping as engine
		// codes.
		int errorCode = PlaybackErrors.checkError(context, dataSource, what);
		if (listener != null) listener.onError2(errorCode);

		addDebugLog("onError " + what + ", " + extra + " errorCode:" + PlaybackErrors.getErrorName(errorCode));
		return false;
    }

	@Override
	public final void onSeekComplete( CLMediaPlayerWrapper arg0 ) {
		// The engine's report is passed on directly; the seek flags are cleared only through
		// onSeekToCompleted.
		if (listener != null) listener.onSeekComplete2();
		addDebugLog("onSeekComplete");
	}

	@Override
	public final void onError(final Exception e) {
		// Posted so that stopping the player and reporting error 10009 run on the handler's
		// thread, not the relay's.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				addDebugLog("onRelayError: " + e.getMessage());
				Log.e(logTag, "TCP relay error.");

				// force to stop player and notify related warning message
				mediaPlayer.stop();
				onError(mediaPlayer, 10009, 0);
			}
		};
		handler.post(runnable);

	}

	@Override
	public final void onPrepared(CLMediaPlayerWrapper arg0) {
		Log.d(logTag, "onPrepared");
		// Ignore callbacks from an old media player
		if (mediaPlayer != arg0) return;

		addDebugLog("onPrepared");
		setState(PlayerState.PREPARED);
		prepared = true;
		// The duration is captured once here and later caps the estimated position.
		duration = mediaPlayer.getDuration();

		if ( listener != null ) {
			// Exceptions from the listener are swallowed so that preparation still counts as done.
			try {
				listener.onPrepared2( );
			} catch ( Exception e ) {

			}
		}
	}

	private synchronized void startPositionUpdates() {

		// Check we really don't have one running already
		if (positionUpdater == null) {
			positionUpdater = new PositionUpdater();
		}
		// A stopped updater has been set to null, so each restart builds a new thread; a Thread
		// cannot be started twice.
		if (!positionUpdater.isAlive()) {
			positionUpdater.start();
		}
		addDebugLog("startUpdateCurrentPosition");
	}


	private synchronized void stopPositionUpdates() {
		if (positionUpdater != null) {
			positionUpdater.interrupt();
			positionUpdater = null;
		}
		addDebugLog("stopUpdateCurrentPosition");
	}

	public final synchronized void pause() {
        if (mediaPlayer != null && !hasError) {
			if (getState() != PlayerState.PLAYING && getState() != PlayerState.PAUSED) {
				return;
			}
			addDebugLog("pause");
			Log.d(logTag, "pause");

            // Polling stops while paused, so an unmoving position cannot trip the 30-second stall
            // check.
            setState(PlayerState.PAUSED);
            stopPositionUpdates();
            mediaPlayer.pause();
        }
    }

	public final synchronized void play() {
		// Playback starts only after onPrepared and never after an error.
		if (!prepared || mediaPlayer == null || hasError) {
			return;
		}
		addDebugLog("play");
		Log.v(logTag, "play");

		mediaPlayer.start();
		setState(PlayerState.PLAYING);
		startPositionUpdates();
	}
}
