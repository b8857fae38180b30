/*
 * Plays one audio URI for bound clients through either the platform MediaPlayer or an
 * AudioPlayerWrapper, chosen by useEqualizerEngine. Clients call the IServicePlayer binder:
 * setMuted releases both players and builds the one for the current engine, setDataSource then
 * opens the uri, and the playback calls dispatch on the flag and do nothing when that player is
 * null. Player events reach the registered IServicePlayerListener callbacks through the two inner
 * callback classes. setVolumeKeyframesLooped can move a MediaPlayer session to the wrapper engine,
 * saving seekPosition and wasPlaying for the rebuilt player to use.
 */
package com.torletro.player;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import com.torletro.huf4android.App;
import com.torletro.media.AudioEqualizerPMPConfig;
import com.torletro.media.CLMediaPlayerWrapper;
import com.torletro.media.extra.AudioEqualizer;
import com.torletro.wonton.AudioPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MusicService extends Service {
    static final String TAG = MusicService.class.getSimpleName();

    /**
     * Registered client callbacks; as a HashSet it keeps one entry when the same listener is added
     * twice, and every player event is sent to each entry.
     */
    Set<IServicePlayerListener> listeners = new HashSet<IServicePlayerListener>();
    /**
     * Last uri passed to setDataSource, reopened after an engine switch.
     */
    Uri mediaUri;

    /**
     * Position saved during an engine switch; 0 means no pending position, and seekTo uses it
     * once.
     */
    int seekPosition = 0;
    /**
     * Play state saved during an engine switch; onPrepared2 pauses the new player when it is false
     * and then resets it to true.
     */
    boolean wasPlaying = true;

    IServicePlayer.Stub binder = new IServicePlayer.Stub() {
        @Override
        public void addListener(IServicePlayerListener listener) {
            listeners.add(listener);
        }

        @Override
        public void removeListener(IServicePlayerListener listener) {
            listeners.remove(listener);
        }

        @Override
        public void setMuted(boolean muted) throws RemoteException {
            // Both players are released first, so at most one exists afterwards and the old
            // player's position is lost.
            releasePlayers();

            // always disable the equalizer, if muted
            if (muted) {
                // A muted request turns the flag off, and it stays off until a later call sets it
                // again.
                useEqualizerEngine = false;
            }

            if (useEqualizerEngine) {
                // The callback keeps a reference to this wrapper so onPrepared2 can pause that
                // exact instance.
                audioPlayer = new AudioPlayerWrapper(App.getAppContext(), CLMediaPlayerWrapper.Engine.MAIN);
                audioPlayer.setCallback(new AudioPlayerCallbacks(audioPlayer));
            } else {
                mediaPlayer = new MediaPlayer();
                // The partial wake lock keeps the CPU running during playback while the screen is
                // off; all six listener hooks go to the one shared mediaPlayerCallbacks.
                mediaPlayer.setWakeMode(App.getAppContext(), PowerManager.PARTIAL_WAKE_LOCK);
                mediaPlayer.setOnCompletionListener(mediaPlayerCallbacks);
                mediaPlayer.setOnBufferingUpdateListener(mediaPlayerCallbacks);
                mediaPlayer.setOnSeekCompleteListener(mediaPlayerCallbacks);
                mediaPlayer.setOnErrorListener(mediaPlayerCallbacks);
                mediaPlayer.setOnPreparedListener(mediaPlayerCallbacks);
                mediaPlayer.setOnInfoListener(mediaPlayerCallbacks);
            }
        }

        @Override
        public void startForeground(int id, Notification notification) {
            MusicService.this.startForeground(id, notification);
        }

        @Override
        public void setLooping(boolean removeNotification) {
            // Only calls stopForeground; the argument decides whether the foreground notification
            // is removed.
            MusicService.this.stopForeground(removeNotification);
        }

        @Override
        public void setDataSource(Uri uri) throws RemoteException {
            // The uri is stored before the null checks, so an engine switch can reopen it even
            // when no player existed yet.
            mediaUri = uri;

            if (useEqualizerEngine) {
                // Returns silently when setMuted has not built a player for the current engine.
                if (null == audioPlayer) return;

                try {
                    audioPlayer.openAudio(uri);
                } catch (Exception e) {
                    Log.e(TAG, "setDataSorce", e);
                    // The failure is logged and the caller only gets a RemoteException, without
                    // the original cause.
                    throw new RemoteException();
                }
            } else {
                if (null == mediaPlayer) return;

                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                try {
                    mediaPlayer.setDataSource(App.getAppContext(), uri);
                    // Returns at once; readiness arrives later through onPrepared, which notifies
                    // listeners with onStarted.
                    mediaPlayer.prepareAsync();
                } catch (Exception e) {
                    Log.e(TAG, "setDataSorce", e);
                    throw new RemoteException();
                }
            }
        }

        @Override
        public void setSubtitlesEnabled(boolean enabled) {
            AudioPreferences preference = AudioPreferences.getInstance(App.getAppContext());
            // Only use the equalizer engine on Jelly Bean and higher Android OS.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                if (enabled) {
                    useEqualizerEngine = true;
                } else {
                    if (preference.getEuqalizerSetting() != 0) {
                        useEqualizerEngine = true;
                    } else {
                        useEqualizerEngine = false;
                    }
                }
            } else {
                useEqualizerEngine = false;
            }
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            // Sets the flag directly, with no system version check.
            useEqualizerEngine = fullscreen;
        }

        @Override
        public boolean isPlaying() {
            // Returns the engine flag, not whether audio is currently playing.
            return useEqualizerEngine;
        }

        @Override
        public int getCurrentPosition() {
            if (useEqualizerEngine) {
                if (null == audioPlayer) return 0;
                // While a seek is in progress the cached position is returned, skipping the
                // validity and stall checks.
                if (audioPlayer.isSeeking()) return audioPlayer.currentPosition;
                if (audioPlayer.isValid() == false) return 0;
                // report a stalled position updater as an error
                if (null != audioPlayer && null != audioPlayer.positionUpdater && audioPlayer.positionUpdater.isStalled()){
                    // A stalled position updater is reported through the wrapper's own onError
                    // path, which then reaches listeners via onError2.
                    audioPlayer.onError(audioPlayer.mediaPlayer , 10008 , 0);
                }
                return audioPlayer.currentPosition;
            } else {
                if (null == mediaPlayer) return 0;

                return mediaPlayer.getCurrentPosition();
            }
        }

        @Override
        public int getDuration() {
            if (useEqualizerEngine) {
                if (null == audioPlayer) return 0;

                return audioPlayer.duration;
            } else {
                if (null == mediaPlayer) return 0;

                return mediaPlayer.getDuration();
            }
        }

        @Override
        public void play() {
            if (useEqualizerEngine) {
                if (null != audioPlayer) {
                    audioPlayer.play();
                }
            } else {
                if (null != mediaPlayer) {
                    mediaPlayer.start();
                }
            }
        }

        @Override
        public void pause() {
            if (useEqualizerEngine) {
                if (null != audioPlayer) audioPlayer.pause();
            } else {
                if (null != mediaPlayer) mediaPlayer.pause();
            }
        }

        @Override
        public void stop() {
            if (useEqualizerEngine) {
                if (null != audioPlayer) audioPlayer.stop();
            } else {
                if (null != mediaPlayer) mediaPlayer.stop();
            }
        }

        @Override
        public void seekTo(int milliSec) {
            if (useEqualizerEngine) {
                if (null != audioPlayer) {
                    // A pending saved position replaces the requested target once and is then
                    // cleared; for example, after a switch at 42000 ms, a client seekTo(0) seeks
                    // to 42000. A saved position of exactly 0 counts as none.
                    if (seekPosition != 0) {
                        milliSec = seekPosition;
                        seekPosition = 0;
                    }
                    audioPlayer.seekTo(milliSec);
                }
            } else {
                // The MediaPlayer path ignores seekPosition.
                if (null != mediaPlayer) mediaPlayer.seekTo(milliSec);
            }
        }

        @Override
        public void setVolumeKeyframes(long[] msecs, float[] gains, float preamp) {
            // Builds the band map from parallel arrays; gains must be at least as long as msecs,
            // and a repeated time keeps the last gain.
            Map<Long, Float> keyframes = new HashMap<Long, Float>();
            for (int i = 0; i < msecs.length; ++i) {
                keyframes.put(msecs[i], gains[i]);
            }

            // Only stores the values in AudioEqualizerPMPConfig; no live player is touched here.
            AudioEqualizerPMPConfig.setPreamp(preamp);
            AudioEqualizerPMPConfig.setBands(keyframes);
        }

        @Override
        public void setVolumeKeyframesLooped(long[] msecs, float[] gains, float preamp, boolean enableEqualizer) {
            if (useEqualizerEngine) {
                // On the wrapper engine, a true enableEqualizer returns before anything is
                // applied.
                if (enableEqualizer) return;

                Map<Long, Float> keyframes = new HashMap<Long, Float>();
                for (int i = 0; i < msecs.length; ++i) {
                    keyframes.put(msecs[i], gains[i]);
                }

                // With no player built by setMuted on this engine, or none opened yet, the bands
                // are not applied live.
                if (null == audioPlayer || null == audioPlayer.mediaPlayer) return;
                // getExtraInterface gives null when the player offers no equalizer, and the bands
                // are then skipped.
                AudioEqualizer equalizer = audioPlayer.mediaPlayer.getExtraInterface(AudioEqualizer.class);
                if (null != equalizer) {
                    Log.v("DoraemonAudioPlayerWrapper", "setEqualizer");
                    try {
                        equalizer.setBandAmp(keyframes);
                        equalizer.setPreamp(preamp);
                    } catch (RuntimeException e) {
                        Log.v("DoraemonAudioPlayerWrapper", "setEqualizer fail");
                        e.printStackTrace();
                    }
                }
            } else {
                // On MediaPlayer, enableEqualizer set to false makes the service move playback to
                // the equalizer engine. Position and play state are saved first, because
                // releasePlayers discards the MediaPlayer that holds them.
                // With no player yet (nothing played) there is nothing to move; the next track
                // is prepared with the stored preset.
                if (!enableEqualizer && mediaPlayer != null) {
                    // Stores the bands and preamp in AudioEqualizerPMPConfig before the switch.
                    setVolumeKeyframes(msecs, gains, preamp);

                    seekPosition = mediaPlayer.getCurrentPosition();
                    wasPlaying = mediaPlayer.isPlaying();
                    releasePlayers();

                    // Set before posting, so the posted setMuted(false) builds an
                    // AudioPlayerWrapper, since setMuted(false) leaves the flag unchanged.
                    useEqualizerEngine = true;

                    // The rebuild runs later on the main looper; until then both players are null,
                    // so binder calls return 0 or do nothing.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                setMuted(false);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            try {
                                // Reopens the saved uri; when it is prepared, onPrepared2 starts
                                // playback and applies wasPlaying, and seekPosition waits for the
                                // next seekTo.
                                setDataSource(mediaUri);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * Built when the field is initialized, so the App context must exist when the service is
     * constructed.
     */
    Handler handler = new Handler(App.getAppContext().getMainLooper());
    MediaPlayer mediaPlayer = null;
    AudioPlayerWrapper audioPlayer = null;
    MediaPlayerCallbacks mediaPlayerCallbacks = new MediaPlayerCallbacks();

    /**
     * Decides which player every binder method and onPrepared2 uses.
     */
    boolean useEqualizerEngine;  // true when the AudioPlayerWrapper engine is used instead of MediaPlayer

    /**
     * The initial engine is the wrapper only on Jelly Bean or later with a nonzero stored
     * equalizer setting.
     */
    public MusicService() {
        AudioPreferences preference = AudioPreferences.getInstance(App.getAppContext());
        // Only use the equalizer engine on Jelly Bean and higher Android OS.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            if (preference.getEuqalizerSetting() != 0) {
                useEqualizerEngine = true;
            } else {
                useEqualizerEngine = false;
            }
        } else {
            useEqualizerEngine = false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "onBind");
        // Every bind receives the same stub instance.
        return binder;
    }

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");

        if (null != audioPlayer) {
            // onDestroy uses the wrapper's destroy(), while releasePlayers uses release().
            audioPlayer.destroy();
            audioPlayer = null;
        }

        if (null != mediaPlayer) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onLowMemory() {
        Log.v(TAG, "onLowMemory");
    }

    /**
     * Releases and clears both players; after it, player calls do nothing until setMuted builds a
     * new one.
     */
    void releasePlayers() {
        if (null != audioPlayer) {
            audioPlayer.release();
            audioPlayer = null;
        }

        if (null != mediaPlayer) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Relays AudioPlayerWrapper events to all listeners, logging each listener's RemoteException
     * so the rest are still notified.
     */
    final class AudioPlayerCallbacks implements AudioPlayerWrapper.PlayerCallback {
        private AudioPlayerWrapper player;
        
        public AudioPlayerCallbacks(AudioPlayerWrapper player) {
            this.player = player;
        }

        @Override
        public void onSeekComplete2() {
            for (IServicePlayerListener listener : listeners) {
                try {
                    // A completed seek is reported to listeners as onCompletion.
                    listener.onCompletion();
                } catch (RemoteException e) {
                    Log.e(TAG, "onSeekComplete", e);
                }
            }
        }

        @Override
        public void onCompletion2() {
            for (IServicePlayerListener listener : listeners) {
                try {
                    // End of playback is reported to listeners as onPrepared.
                    listener.onPrepared();
                } catch (RemoteException e) {
                    Log.e(TAG, "onCompletion", e);
                }
            }
        }

        @Override
        public void onPrepared2() {
            // Starts playback as soon as the player is prepared, on whichever engine the flag
            // selects, and then reports onStarted.
            if (useEqualizerEngine) {
                audioPlayer.play();
            } else {
                mediaPlayer.start();
            }

            for (IServicePlayerListener listener : listeners) {
                try {
                    listener.onStarted();
                } catch (RemoteException e) {
                    Log.e(TAG, "onPrepared", e);
                }
            }

            // After a switch made while paused, the new player is paused right away and listeners
            // receive "Paused"; resetting wasPlaying lets later prepares play normally.
            if (!wasPlaying) {
                player.pause();
                wasPlaying = true;
                
                for (IServicePlayerListener listener : listeners) {
                    try {
                        listener.onMessage("Paused");
                    } catch (RemoteException e) {
                        Log.e(TAG, "onForceUpdateState", e);
                    }
                }
            }
        }

        @Override
        public void onError2(int what) {
            boolean processed = false;
            // Passes what as both arguments of onInfo, stops asking once a listener returns true,
            // and does not return the result.
            for (IServicePlayerListener listener : listeners) {
                if (!processed) {
                    try {
                        processed = listener.onInfo(what, what);
                    } catch (RemoteException e) {
                        Log.e(TAG, "onError", e);
                    }
                }
            }
        }

		@Override
		public void onStateChanged(AudioPlayerWrapper.PlayerState mState) {
			// State changes are only logged.
			Log.d(TAG, "onAudioStreamChanged:" + mState.toString());
		}

		@Override
		public void onInfo2(int what) {
			// Wrapper info codes are only logged and are not sent to listeners.
			Log.d(TAG, "onAudioStreamChanged:" + what);
		}

    }    


    /**
     * One shared instance serves every MediaPlayer the service builds, relaying its events to all
     * listeners.
     */
    final class MediaPlayerCallbacks implements MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener,
            MediaPlayer.OnInfoListener,
            MediaPlayer.OnPreparedListener,
            MediaPlayer.OnSeekCompleteListener {

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            boolean processed = false;
            for (IServicePlayerListener listener : listeners) {
                if (!processed) {
                    try {
                        // Info is sent to listeners as onError; the first true result stops the
                        // loop and tells MediaPlayer that the info was handled.
                        processed = listener.onError(what, extra);
                    } catch (RemoteException e) {
                        Log.e(TAG, "onInfo", e);
                    }
                }
            }

            return processed;
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            for (IServicePlayerListener listener : listeners) {
                try {
                    // The buffering percentage is sent to listeners as onProgress.
                    listener.onProgress(percent);
                } catch (RemoteException e) {
                    Log.e(TAG, "onBufferingUpdate", e);
                }
            }
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            for (IServicePlayerListener listener : listeners) {
                try {
                    // A completed seek is reported as onCompletion, the same as on the wrapper
                    // path.
                    listener.onCompletion();
                } catch (RemoteException e) {
                    Log.e(TAG, "onSeekComplete", e);
                }
            }
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            for (IServicePlayerListener listener : listeners) {
                try {
                    // Only notifies listeners; unlike onPrepared2 it does not start playback,
                    // which waits for a client play().
                    listener.onStarted();
                } catch (RemoteException e) {
                    Log.e(TAG, "onPrepared", e);
                }
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            boolean processed = false;
            for (IServicePlayerListener listener : listeners) {
                if (!processed) {
                    try {
                        // Errors are sent as onInfo; if this returns false, MediaPlayer then calls
                        // its OnCompletionListener, so listeners also receive onPrepared.
                        processed = listener.onInfo(what, extra);
                    } catch (RemoteException e) {
                        Log.e(TAG, "onError", e);
                    }
                }
            }

            return processed;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            for (IServicePlayerListener listener : listeners) {
                try {
                    // End of playback is reported to listeners as onPrepared.
                    listener.onPrepared();
                } catch (RemoteException e) {
                    Log.e(TAG, "onCompletion", e);
                }
            }
        }
    }
}
