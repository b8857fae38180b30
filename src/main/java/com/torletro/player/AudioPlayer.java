/*
 * Bridges a JavaScript UI to a bound music service. JS calls the @JavascriptInterface methods to
 * load a playlist, play, pause, seek and set volume, and this class forwards them to the
 * IServicePlayer it receives when MusicService connects. Service events come back through
 * playerCallback, which updates the shared flags (prepared, preparing, buffering, seeking) and the
 * status string; each change is reported to JS through callJSFunction. A typical run is
 * setUriList, then play: play checks storage permission and resolves the track URI, asking
 * CloudManager for a download URL for http-cld entries. It then sets the data source and waits for
 * the service's onStarted callback, which starts playback and the position timer. Audio focus
 * changes, a music-command broadcast receiver and a phone call-state listener pause, resume or
 * report around other audio, and release must come last, after which the JS notifiers stay silent.
 */
package com.torletro.player;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.torletro.cache.CacheManager;
import com.torletro.callback.Callback;
import com.torletro.jsbridge.JsBridge;
import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.media.CLMediaCodec;
import com.torletro.media.CLMediaInfo;
import com.torletro.media.Config;
import com.torletro.mediacloud.CloudException;
import com.torletro.mediacloud.CloudManager;
import com.torletro.util.FlurryAnalytics;
import com.torletro.util.FileNames;
import com.torletro.util.MediaStoreUtils;
import com.torletro.util.permission.PermissionCallback;
import com.torletro.util.permission.PermissionHelper;
import com.torletro.util.permission.PermissionType;
import com.torletro.wonton.AppPreferences;
import com.torletro.wonton.AudioPreferences;
import com.torletro.wonton.DeviceProfile;
import com.torletro.wonton.NewContentTracker;
import com.torletro.wonton.VideoPositionPreferences;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import static com.torletro.huf4android.HufHost.callJSFunction;
import static com.torletro.util.ReflectiveLog.logWithLevel;

public class AudioPlayer implements AudioManager.OnAudioFocusChangeListener, JsBridge {
    public static final String STATUS_PLAYLING = "Playing";
    public static final String STATUS_PAUSED = "Paused";
    static final String TAG = "b";
    /**
     * Host used for system services, broadcast registration, UI-thread posting and every callback
     * into JavaScript.
     */
    HufHost host = null;

    private Handler handler = new Handler();
    private AudioManager audioManager;
    private MusicCommandReceiver receiver;
    /**
     * Current status string; isRunning, isPlaying, resume and seek compare it with the literals
     * Playing, Paused and Stopped, and setStatus reports changes to JS.
     */
    private String status = "Stopped";

    private boolean unusedFlag = false;

    /**
     * Playlist built by setUriList; currentIndex points into it and is -1 when nothing is selected
     * or the list is empty.
     */
    private CopyOnWriteArrayList<TrackEntry> playlist = new CopyOnWriteArrayList<TrackEntry>();
    private int currentIndex = -1;
    private boolean unusedFlag2 = false;
    private boolean unusedFlag3 = false;
    /**
     * Set by release; the JS notifiers and the position timer task check it and do nothing once it
     * is true.
     */
    private boolean released = false;

    /**
     * prepared is set by the service's onStarted callback and gates seek, getTotalDuration and
     * getCurrentPos; preparing is true from setDataSourceAndPrepare until that callback.
     */
    private boolean prepared = false;
    private boolean preparing = false;
    /**
     * When set through setCancelPlayback before the service reports the source ready, onStarted
     * stops the track instead of playing it.
     */
    private boolean cancelPlayback = false;
    private Timer positionTimer = null;
    /**
     * Position-report period in ms; 0 means reporting is off, and enableNotifiyPlayingPosTimer
     * never stores less than 500.
     */
    private int notifyIntervalMs = 0;

    private Intent pauseIntent = null;
    /**
     * Target of the last seek on an http URI; onProgress restarts the position timer once the
     * player position reaches it.
     */
    private int seekPosition = 0;
    /**
     * lastPosition and lastTimeMillis hold the previous timer report and are used to extrapolate
     * the position when the player returns 0.
     */
    private int lastPosition = 0;
    private boolean buffering = false;
    private boolean seeking = false;
    private long lastTimeMillis = 0;
    /**
     * Id of the latest cloud URL request; callbacks belonging to an older request see a different
     * value and do nothing.
     */
    AtomicReference<String> cloudRequestId = new AtomicReference<String>();

    private boolean dlnaPlayback = false;
    private boolean httpPlayback = false;

    private TelephonyManager telephonyManager = null;
    private PhoneStateListener phoneListener = null;
    /**
     * Set when a focus loss pauses playback so that a later focus gain resumes it; cleared on that
     * resume and in sendPauseBroadcast2.
     */
    private boolean resumeOnFocus = false;
    /**
     * Service interface; null until onServiceConnected and again after disconnect or release, so
     * most calls on it sit in try blocks that catch Exception and only log.
     */
    private IServicePlayer player = null;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName,
                                             IBinder binder) {
            // Registers playerCallback so the service's playback events reach this object; a
            // registration failure is only logged.
            player = IServicePlayer.Stub.asInterface(binder);
            if (player != null) {
                try {
                    player.addListener(playerCallback);
                } catch (RemoteException e) {
                    Log.e(TAG, "addCallback", e);
                }
            }
            Log.v(TAG, "onServiceConnected: " + player);
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Log.v(TAG, "onServiceDisconnected");
            player = null;
        }
    };

    /**
     * Receives playback events from the service. onStarted begins playback once the source is
     * ready, onPrepared handles the end of a track, onCompletion ends a seek, onInfo reports a
     * failure and onError tracks buffering.
     */
    private IServicePlayerListener.ServicePlayerListenerStub playerCallback = new IServicePlayerListener.ServicePlayerListenerStub() {
        @Override
        public final void onCompletion() {
            logWithLevel("d", TAG, "onSeekComplete ");
            // Clears the flag that seek set, so the position timer may extrapolate again.
            seeking = false;
            onSeekCompletion("onSeekComplete");
        }

        @Override
        public final void onStarted() {
            logWithLevel("d", TAG, "onPrepared()");
            // Resets the extrapolation base for the position timer and marks the source usable for
            // seek and position queries.
            lastPosition = 0;
            prepared = true;
            preparing = false;
            try {
                // A cancel requested during preparation: the track is started and at once stopped,
                // status ends at Stopped, and no onPrepareNotify is sent.
                if (cancelPlayback) {
                    stopPositionTimer();
                    startPlayback();
                    stopPlayback();
                    prepared = false;
                    setStatus("Stopped");
                    return;
                }
                setStatus("Prepared to start");
                onPrepareNotify("onPrepared");
                // Each track starts from 0, after JS has been told it is prepared.
                seekToPosition(0);
                startPlayback();
                setStatus("Playing");
                // startPositionTimer checks isPlaying, so it can only start the timer after the
                // line before has set Playing.
                startPositionTimer();
            } catch (Exception e) {
                e.printStackTrace();
                logWithLevel("e", TAG, e.getLocalizedMessage());
                stopPositionTimer();
                prepared = false;
                setStatus("Stopped");
            }
        }

        @Override
        public final boolean onError(int what, int extra) {
            logWithLevel("d", TAG, "onInfo(): " + "what = " + what + ", extra = " + extra);
            // Code 701 sets buffering and 702 clears it; while buffering is true, the position
            // timer does not extrapolate.
            if (what == 701) {
                buffering = true;
            } else if (what == 702) {
                buffering = false;
            }
            return false;
        }

        @Override
        public final boolean onInfo(int what, int extra) {
            // Routes to the outer onError, which reports Playback fail to JS, stops playback and
            // always returns true.
            return AudioPlayer.this.onError(what, extra);
        }

        @Override
        public final void onPrepared() {
            logWithLevel("d", TAG, "onCompletion ");
            // End of a track: the timer stops and JS receives Stopped and then onPlayCompletion;
            // no next track is started here.
            stopPositionTimer();
            AudioPlayer.this.setStatus("Stopped");
            onPlayCompletion("onCompletion");
        }

        @Override
        public final void onProgress(int percent) {
            logWithLevel("d", TAG, "onBufferingUpdate(): percent = " + percent);
            // After an http seek has stopped the timer, this restarts it once playback reaches the
            // seek target; startPositionTimer ignores the call when a timer already runs or status
            // is not Playing.
            if (getCurrentPos() >= seekPosition) {
                startPositionTimer();
            }
            // On devices flagged by DeviceProfile, rtsp streams count as buffering until the
            // reported percentage reaches 100.
            if (DeviceProfile.isSpecialDevice() && getPlayingUri().contains("rtsp://")) {
                buffering = percent < 100;
            }
        }

        @Override
        public final void onMessage(String message) {
            // The service can set any status string, and it is forwarded to JS if it differs from
            // the current one.
            setStatus(message);
        }
    };

    public AudioPlayer(HufHost hufHost) {
        this.host = hufHost;
        // From API 16 the decoder flags in Config follow the host core; AC3 and EAC3 are set
        // either way, while HAVE_DTS is only ever set to true here, also when a
        // HUFPREFERENCESVIDEO interface is registered.
        if (Build.VERSION.SDK_INT >= 16) {
            if (host.getHufPalCore().isEnabledDTSDecoder()) {
                Config.HAVE_DTS = true;
            } else if((VideoPositionPreferences)host.getJavaScriptInterface("HUFPREFERENCESVIDEO")!=null){
                Config.HAVE_DTS = true;
            }
            if (host.getHufPalCore().isEnabledAC3Decoder()) {
                Config.HAVE_AC3 = true;
            } else {
                Config.HAVE_AC3 = false;
            }
            if (host.getHufPalCore().isEnabledEAC3Decoder()) {
                Config.HAVE_EAC3 = true;
            } else {
                Config.HAVE_EAC3 = false;
            }
        }

        audioManager = (AudioManager) host.getSystemService(Context.AUDIO_SERVICE);
        // Broadcast sent before each play or resume; the receiver registered below listens on the
        // same action, so this player also hears its own broadcast.
        pauseIntent = new Intent("com.android.music.musicservicecommand");
        pauseIntent.putExtra("command", "pause");
        receiver = new MusicCommandReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.music.musicservicecommand");
        hufHost.registerReceiver(receiver, filter);

        Context context = App.getAppContext();

        // Binding is asynchronous and auto-creates MusicService; player stays null until
        // onServiceConnected, and with no app context the service is never bound.
        if (context != null) {
            context.bindService(new Intent(context, MusicService.class),
                    serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void release() {
        // Runs while the service is still bound, since the unbind below sets player to null.
        stop(); // stop() stops notificationForground

        host.unregisterReceiver(receiver);
        // From here on the JS notifiers return early, so clearPlaylist below sends no index-change
        // event.
        released = true;
        disableNotifiyPlayingPosTimer();
        clearPlaylist();

        Context context = App.getAppContext();

        if (context != null) {
            context.unbindService(serviceConnection);
            player = null;
            serviceConnection = null;
        }

        // Undoes listenPhoneState; both fields are non-null only after a play made with
        // phone-state permission.
        if (telephonyManager != null && phoneListener != null) {
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            phoneListener = null;
            telephonyManager = null;
        }
    }

    /**
     * Shared failure path for service onInfo events, unsupported files and setDataSource errors;
     * what and extra are only logged.
     */
    private boolean onError(int what, int extra) {
        logWithLevel("d", TAG, "onError: what= " + what + " extra=" + extra);
        handlePlaybackFailure("Playback fail");
        return true;
    }

    /**
     * Reports a failure to JS and stops fully: timer off, error sent, status reset, player stopped
     * and marked unprepared.
     */
    private void handlePlaybackFailure(String errorMessage) {
        stopPositionTimer();
        String path = resolveUri(currentIndex);

        // Codec failures are logged for local files only, looked up by the media-store id of the
        // resolved path.
        if (!dlnaPlayback && !httpPlayback) {
            // to count the most failed media codec
            Long id = MediaStoreUtils.getMediaId2(host.getContentResolver(), path);
            FlurryAnalytics.logCodec2(id, "[PlaybackFail]Audio", false);
        }

        onPlaybackError(errorMessage);

        // A failure while preparing still needs Stopped set here, because stop() below does
        // nothing when status is neither Playing nor Paused.
        if (preparing) {
            setStatus("Stopped");
        }

        stop();
        prepared = false;
    }

    /**
     * This notifier and the seven after it share one pattern: after release they do nothing,
     * otherwise they call the matching huf.pal.AudioPlayer JS function with one string argument.
     */
    public void onPrepareNotify(String msg) {
        if (released) {
            return;
        } else {
            String[] args = {msg};
            callJSFunction(host, "huf.pal.AudioPlayer.onPrepareNotify", args);
        }
    }

    public void onPlayCompletion(String msg) {
        if (released) {
            return;
        } else {
            String[] args = {msg};
            callJSFunction(host, "huf.pal.AudioPlayer.onPlayCompletion", args);
        }
    }

    public void onSeekCompletion(String msg) {
        if (released) {
            return;
        } else {
            String[] args = {msg};
            callJSFunction(host, "huf.pal.AudioPlayer.onSeekCompletion", args);
        }
    }

    public void onStatusChange(String status) {
        if (released) {
            return;
        } else {
            String[] args = {status};
            callJSFunction(host, "huf.pal.AudioPlayer.onStatusChange", args);
        }
    }

    public void onPlayIndexChange(int index) {
        if (released) {
            return;
        } else {
            String[] args = {String.valueOf(index)};
            callJSFunction(host, "huf.pal.AudioPlayer.onPlayIndexChange", args);
        }
    }

    public void onPlaybackError(String msg) {
        if (released) {
            return;
        } else {
            String[] args = {msg};
            callJSFunction(host, "huf.pal.AudioPlayer.onPlaybackError", args);
        }
    }

    public void onVolumeChange(float val) {
        if (released) {
            return;
        } else {
            String[] args = {String.valueOf(val)};
            callJSFunction(host, "huf.pal.AudioPlayer.onVolumeChange", args);
        }
    }

    public void onMuteChange(boolean isMute) {
        if (released) {
            return;
        } else {
            String[] args = {String.valueOf(isMute)};
            callJSFunction(host, "huf.pal.AudioPlayer.onMuteChange", args);
        }
    }

    @JavascriptInterface
    public void enableNotifiyPlayingPosTimer(int inputIntervalMs) {
        // Clamps the period to at least 500 ms, e.g. 200 becomes 500; the timer starts now only if
        // status is already Playing, otherwise the next start or resume starts it.
        notifyIntervalMs = inputIntervalMs < 500 ? 500 : inputIntervalMs; // 0.5s at least
        startPositionTimer();
    }

    @JavascriptInterface
    public void disableNotifiyPlayingPosTimer() {
        // Zero turns reporting off, so startPositionTimer does nothing until a period is set
        // again.
        notifyIntervalMs = 0;
        stopPositionTimer();
    }

    private void startPositionTimer() {
        // Keeps at most one timer and runs it only while reporting is on and status is Playing.
        if (positionTimer != null || notifyIntervalMs == 0 || !isPlaying()) {
            return;
        }

        lastTimeMillis = System.currentTimeMillis();

        positionTimer = new Timer("AudioPlayer NotifiyPlayingPosTimer");
        // Fires at once and then every notifyIntervalMs on the timer's own thread, sending
        // position and duration in ms to JS.
        positionTimer.schedule(new TimerTask() {
            public void run() {
                if (released) {
                    return;
                }
                int position = getCurrentPos();
                long time = System.currentTimeMillis();
                logWithLevel("d", TAG, "onTimerNotifiyPlayingPos(): currentTime = " + time);
                // When the player reports 0 during normal playback, the position is extrapolated
                // from the last report: 4000 ms plus 500 ms elapsed gives 4500, capped at the
                // duration, so 4300 for a 4300 ms track.
                if (status == STATUS_PLAYLING && !buffering && !seeking && position == 0) {
                    logWithLevel("d", TAG, "onTimerNotifiyPlayingPos(): tempPosition==0 mPreviousTime = " + lastTimeMillis);
                    position = lastPosition + (int) (time - lastTimeMillis);
                    if (getTotalDuration() < position) {
                        position = getTotalDuration();
                    }
                }
                // The estimate becomes the base for the next tick, so repeated zero readings keep
                // advancing it.
                lastTimeMillis = time;
                lastPosition = position;
                String[] args = {String.valueOf(lastPosition), String.valueOf(getTotalDuration())};
                callJSFunction(host, "huf.pal.AudioPlayer.onTimerNotifiyPlayingPos", args);
            }
        }, 0, notifyIntervalMs);
    }

    private void stopPositionTimer() {
        if (positionTimer != null) {
            positionTimer.cancel();
            positionTimer = null;
        }
    }

    /**
     * Any out-of-range index, -1 included, is stored as -1; JS is told only when the stored index
     * changes, and the stored value is returned.
     */
    private int setCurrentIndex(int index) {
        int oldIndex = currentIndex;
        if (index < 0 || index >= playlist.size()) {
            currentIndex = -1;
        } else {
            currentIndex = index;
        }
        if (oldIndex != currentIndex) {
            onPlayIndexChange(currentIndex);
        }

        return currentIndex;
    }

    /**
     * Reports to JS only when the status changes, and returns the new status.
     */
    private String setStatus(String status) {
        String oldStatus = this.status;
        this.status = status;
        if (oldStatus != this.status) {
            onStatusChange(this.status);
        }

        return this.status;
    }

    /* JS Functions */
    @JavascriptInterface
    public void setUriList(String[] trackList) {
        // Replaces the whole list; clearPlaylist first stops a running track and resets the index
        // to -1.
        clearPlaylist();
        for (int i = 0; i < trackList.length; i++) {
            String track = trackList[i];
            if (!track.isEmpty()) {
                // Each non-empty entry is uri*type*cloudId*cloudPath with an optional fifth field
                // filePath, e.g. u*t*c*p*f; extra fields are ignored. With four fields filePath is
                // empty, and since split drops trailing empty fields, u*t*c*p* also has four,
                // while u*t*c** has three and throws.
                String[] split = track.split("\\*");
                TrackEntry trackEntry = (split.length == 4) ? new TrackEntry(split[0], split[2], split[1], split[3], "") : new TrackEntry(split[0], split[2], split[1], split[3], split[4]);
                playlist.add(trackEntry);
                int listSize = playlist.size();

                // The first entry added moves the index from -1 to 0 and sends
                // onPlayIndexChange(0) once; the call after the loop then changes nothing and
                // sends no event.
                if (currentIndex == -1) {
                    setCurrentIndex(0);
                }
            }
        }

        if (!playlist.isEmpty()) {
            setCurrentIndex(0);
        }
    }

    /**
     * stop() runs only for a running track; the index goes to -1 before the list is emptied.
     */
    private boolean clearPlaylist() {
        if (isRunning()) {
            stop();
        }
        setCurrentIndex(-1);
        playlist.clear();
        return true;
    }

    /**
     * cloud_device entries use the URL CacheManager holds for their cloud id and path when it has
     * one, else their own uri; an out-of-range index gives an empty string.
     */
    private String resolveUri(int index) {
        if (0 <= index && index < playlist.size()) {
            TrackEntry track = playlist.get(index);
            if (track.type.equals("cloud_device")) {
                String url = CacheManager.getUrl(host, track.cloudId, track.cloudPath);
                if (url == null) {
                    return track.uri;
                } else {
                    return url;
                }
            } else {
                return track.uri;
            }
        } else {
            return "";
        }
    }

    @JavascriptInterface
    public String getPlayingUri() {
        return resolveUri(currentIndex);
    }

    @JavascriptInterface
    public String getCurStatus() {
        return status;
    }

    @JavascriptInterface
    public boolean isRunning() {
        // Running means Playing or Paused; Preparing and Stopped do not count.
        return status == STATUS_PLAYLING || status == STATUS_PAUSED;
    }

    private boolean isPlaying() {
        return status == STATUS_PLAYLING;
    }

    /**
     * Asks other music players to pause and requests lasting focus on the music stream; callers
     * first call receiver.suppressNext so this player's own receiver ignores the broadcast.
     */
    private void sendPauseBroadcast2() {
        Log.v(TAG, "sendPauseBroadcast()");
        host.sendBroadcast(pauseIntent);
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        resumeOnFocus = false;
    }

    @JavascriptInterface
    public boolean play() {
        return this.play(currentIndex);
    }

    @JavascriptInterface
    public boolean play(final int index) {
        // Without storage permission the request is asynchronous, and true is returned before
        // anything plays.
        PermissionHelper.initialize();
        if (PermissionHelper.hasPermission(PermissionType.STORAGE, host)) {
            return playTrackAt(index);
        } else {
            PermissionHelper.requestPermissions(new PermissionType[]{PermissionType.STORAGE}, new PermissionCallback() {
                @Override
                public void onGranted() {
                    playTrackAt(index);
                }

                @Override
                public void onDenied(boolean goSetting) {
                    // When denied, playback goes ahead unless the user is sent to settings; then
                    // one runnable is both the activity-result listener and the dialog callback,
                    // and playTrackAt clears the listener when it runs.
                    boolean granted = PermissionHelper.hasPermission(PermissionType.STORAGE, host);
                    if (goSetting && !granted) {
                        Runnable onSettingResume = new Runnable() {
                            @Override
                            public void run() {
                                playTrackAt(index);
                            }
                        };
                        host.setOnActivityResultListener(onSettingResume);
                        host.showGoToSettingsDialog(PermissionType.STORAGE, onSettingResume);
                    } else {
                        playTrackAt(index);
                    }
                }
            }, host);
        }
        return true;
    }

    private boolean playTrackAt(final int index) {
        // Clears any settings-return listener left by play, so it cannot start playback a second
        // time.
        host.setOnActivityResultListener(null);

        // listen to call state changes
        if (PermissionHelper.hasPermission(PermissionType.PHONE_STATE, host)) {
            listenPhoneState();
        }

        // From API 16 playback is posted to the UI thread and true returns at once, so it does not
        // signal success; failures arrive through onPlaybackError.
        if (Build.VERSION.SDK_INT >= 16) {
            HufHost.runOnUiThread(host, new Runnable() {
                @Override
                public void run() {
                    playTrack(index);
                }
            });
            return true;
        } else {
            return playTrack(index);
        }
    }

    private boolean playTrack(int index) {
        boolean result = false;
        buffering = false;
        seeking = false;

        // A running track must be stopped before another can start; Preparing does not count as
        // running.
        if (playlist.isEmpty() || isRunning()) {
            return false;
        }

        String uri = resolveUri(index);
        {
            // to remove the new tag
            Long id = MediaStoreUtils.getMediaId2(host.getContentResolver(), uri);
            NewContentTracker.getInstance(host).removeNewTag(id, null, 2);

            // to count the most played media codec
            FlurryAnalytics.logCodec3(id.longValue(), "[Playback]Audio");
        }
        String filePath = "";

        if (0 <= index && index < playlist.size()) {
            filePath = playlist.get(index).filePath;
        }
        // Lower-cased extension of the entry's filePath; entries without a filePath have an empty
        // extension and skip the format check.
        String extension = FileNames.getExtension(filePath).toLowerCase();

        boolean isSupportedAudioFormat = extension.isEmpty() || isSupportedAudioFormat(extension);
        if (!isSupportedAudioFormat) {
            //file not supported
            onError(1, 0);
            return false;
        }
        if (0 <= index && index < playlist.size()) {
            // Entries of type remote are cast playback; any uri starting with http, http-cld and
            // https included, counts as http playback.
            dlnaPlayback = playlist.get(index).type.equals("remote");
        } else {
            dlnaPlayback = false;
        }

        httpPlayback = uri.startsWith("http");


        try {
            // Remote or http tracks send setFullscreen(false) to the service and local files send
            // the flag from isSubtitlesEnabled; errors are logged and loading continues.
            if (dlnaPlayback || httpPlayback) {
                player.setFullscreen(false);
            } else {
                player.setSubtitlesEnabled(isSubtitlesEnabled(filePath, extension));
            }
        } catch (Exception e) {
            e.printStackTrace();
            logWithLevel("e", TAG, e.getLocalizedMessage());
        }

        // An out-of-range index resolves to the empty string and ends here, after the tag removal
        // and analytics above have run.
        if (uri == "") {
            return false;
        }

        // Marks the next music-command broadcast as this player's own, so the one sent next is
        // ignored by its receiver instead of calling pause.
        receiver.suppressNext();
        this.sendPauseBroadcast2();

        // Reset before the new source loads; setDataSourceAndPrepare then moves it to Preparing.
        setStatus("Stopped");
        try {
            logWithLevel("d", TAG, "play() uri = " + uri);

            // Applies the saved equalizer preset to the service before the new source loads.
            int preset = AudioPreferences.getInstance(host).getEuqalizerSetting();
            player.setVolumeKeyframes(
                    EqualizerPresets.getBandFrequencies(),
                    EqualizerPresets.getPresetBands(preset),
                    EqualizerPresets.getPresetPreamp(preset));

            // To mute android side when cast the device.
            player.setMuted(dlnaPlayback);

            // Cleared for the new track: onStarted sets prepared again, and a cancel request left
            // from an earlier track is dropped.
            prepared = false;
            cancelPlayback = false;

            if (uri.startsWith("http-cld://")) {
                // A fresh id per request, stored so that only the latest request's callbacks act.
                final String requestId = FileNames.toFileName(new String[]{String.valueOf(System.currentTimeMillis())});
                cloudRequestId.set(requestId);
                final CloudManager cloudManager = CloudManager.getInstance(host);
                String path = uri.substring(11);
                cloudManager.getDownloadUrl(path, new Callback() {
                    private String expectedRequestId = requestId;

                    @Override
                    public void onFailure(Object arg1) {
                        CloudException error = (CloudException) arg1;

                        // The manager is released on every outcome, stale ones included.
                        cloudManager.release();

                        // A newer play stores another id and makes this result stale.
                        // INVALID_ACCESS_TOKEN and PATH_NOT_EXISTED get their own messages; any
                        // other code keeps Playback fail.
                        if (expectedRequestId == cloudRequestId.get()) {
                            String errorMessage = "Playback fail";
                            switch (error.code) {
                                case INVALID_ACCESS_TOKEN:
                                    errorMessage = "Invalid_Access_Token";
                                    break;
                                case PATH_NOT_EXISTED:
                                    errorMessage = "Cloud_Path_Not_Exist";
                                    break;
                                default:
                                    Log.v(AudioPlayer.TAG, "Unhandled cloud exception type: " + error.code);
                                    break;
                            }
                            handlePlaybackFailure(errorMessage);
                        }
                    }

                    @Override
                    public void onSuccess(Object arg0) {
                        final String url = (String) arg0;

                        cloudManager.release();

                        if (expectedRequestId == cloudRequestId.get()) {
                            // The download URL is loaded on the UI thread.
                            HufHost.runOnUiThread(host, new Runnable() {
                                @Override
                                public void run() {
                                    setDataSourceAndPrepare(Uri.parse(url));
                                }
                            });
                        }
                    }
                });
            } else {
                setDataSourceAndPrepare(Uri.parse(uri));
            }

            // For cloud URIs this only means the request was sent; the URL or the failure comes
            // later.
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            logWithLevel("e", TAG, e.getLocalizedMessage());
        }

        // The index changes after loading has begun, so JS sees the Stopped status before
        // onPlayIndexChange.
        setCurrentIndex(index);

        if (!result) {
            handlePlaybackFailure("Playback fail");
        }

        return result;
    }

    // extra formats are refused unless the preferences allow them
    private boolean isSupportedAudioFormat(String extension) {
        AppPreferences preferences = AppPreferences.getInstance(App.getAppContext());
        String musicExtraFormat;
        // Refuses an extension only when extra formats are off and the configured list contains it
        // as a substring: with list ape,dsf, ape is refused and mp3 allowed; a missing or empty
        // list allows everything.
        if (preferences != null && !preferences.getIsSupportExtraFormat()
                && (musicExtraFormat = preferences.getMusicExtraFormat()) != null
                && musicExtraFormat.length() > 0
                && musicExtraFormat.contains(extension)) {
            return false;
        }
        return true;
    }

    // decides the service flag for a local file from its format and codec
    private boolean isSubtitlesEnabled(String filePath, String extension) {
        // Below API 16 the flag is always false.
        if (Build.VERSION.SDK_INT < 16) {
            return false;
        }
        // Extensions outside this list give true without inspecting the file.
        switch (extension) {
            case "imy":
            case "mid":
            case "midi":
            case "mka":
            case "mxmf":
            case "ota":
            case "rtttl":
            case "rtx":
            case "smf":
            case "wav":
            case "wma":
            case "xmf":
                break;
            default:
                return true;
        }

        // For the listed formats the file is parsed for its MIME type and audio codec.
        ContentValues values = CLMediaInfo.parse(filePath);
        boolean isWma = false;
        boolean isMatroska = false;
        boolean isWav = false;
        // With a MIME type present, MIDI and iMelody give false, and a file whose MIME type from
        // FileNames is unknown or not decodable by the native codecs gives true; wav, wma and
        // Matroska are marked for the checks below.
        if (values.containsKey("mime_type")) {
            String mimeType = values.getAsString("mime_type");
            if (mimeType.contains("wav")) {
                isWav = true;
            } else if (mimeType.contains("wma")) {
                isWma = true;
            } else if (mimeType.contains("midi") || mimeType.contains("imelody")) {
                return false;
            } else if (mimeType.contains("x-matroska")) {
                isMatroska = true;
            }
            String codecMimeType = FileNames.getMimeType(filePath);
            if (codecMimeType == null || !CLMediaCodec.NativeCodecs.canDecode(codecMimeType)) {
                return true;
            }
        }

        // Empty or missing files skip the codec checks and give true.
        if (FileNames.getFileSize(filePath) > 0) {
            // WMA gives false only for a lossless codec.
            if (isWma) {
                if (values.containsKey("audio_codec")) {
                    return !values.getAsString("audio_codec").contains("lossless");
                }
                return true;
            }
            // WAV gives false for adpcm_ms audio or any sample rate above 48000, e.g. a 96000 Hz
            // file; Matroska gives false when its audio codec is WMA.
            if (isWav
                    ? values.containsKey("audio_codec")
                    && values.getAsString("audio_codec").contains("adpcm_ms")
                    || values.containsKey("sample_rate")
                    && values.getAsInteger("sample_rate").intValue() > 48000
                    : isMatroska && values.containsKey("audio_codec")
                    && values.getAsString("audio_codec").contains("wma")) {
                return false;
            }
        }
        return true;
    }

    private void setDataSourceAndPrepare(Uri uri) {
        // Loading is asynchronous: preparing stays true and status stays Preparing until the
        // service's onStarted callback, and a thrown error goes through onError.
        try {
            preparing = true;
            player.setDataSource(uri);
            setStatus("Preparing");
        } catch (Exception e) {
            Log.e(TAG, "Failed to setDataSource or to prepare: " + uri.toString(), e);
            prepared = false;
            setStatus("Stopped");
            onError(1, 0);
        }
    }

    @JavascriptInterface
    public boolean pause() {
        // Only a Playing track can pause; the timer stops first so no position is reported while
        // paused.
        if (playlist.isEmpty() || !isPlaying()) {
            return false;
        }

        stopPositionTimer();

        try {
            player.pause();
            // Passes false to the service through setLooping.
            stopForeground(false);
        } catch (Exception e) {
            Log.e(TAG, "pause", e);
        }

        setStatus("Paused");

        return true;
    }

    @JavascriptInterface
    public boolean resume() {
        // Only resumes from Paused; the suppressed broadcast pauses other players and regains
        // focus before playback restarts.
        if (playlist.isEmpty() || status != STATUS_PAUSED) {
            return false;
        }

        receiver.suppressNext();
        sendPauseBroadcast2();

        startPlayback();

        setStatus("Playing");
        startPositionTimer();
        return true;
    }

    @JavascriptInterface
    public boolean stop() {
        // Runs even when nothing is playing, so every call updates the notification state.
        stopNotificationForground();
        if (playlist.isEmpty() || !isRunning()) {
            return false;
        }

        stopPositionTimer();
        stopPlayback();

        setStatus("Stopped");
        return true;
    }

    @JavascriptInterface
    public void stopNotificationForground(){
        // Passes true unless setKeepNotification has set MediaNotification.active.
        stopForeground(!MediaNotification.active);
    }

    @JavascriptInterface
    public boolean seek(int position) {
        // When thr preparing has not done or the video is stopped, we didn't reponse the request.
        if (status == "Stopped" || preparing || !prepared) {
            return false;
        }

        // Accepts 0 up to but not including the duration: for a 200000 ms track, 199999 is
        // accepted and 200000 gives false. For http URIs the timer stops until onProgress sees the
        // target reached; seeking stays true until the service's onCompletion callback.
        if (position >= 0 && position < getTotalDuration()) {
            if (getPlayingUri().startsWith("http")) {
                seekPosition = position;
                stopPositionTimer();
            }
            seeking = true;
            seekToPosition(position);
            return true;
        }
        return false;
    }

    @JavascriptInterface
    public int getTotalDuration() {
        // 0 until the service reports the source ready.
        if (!prepared) {
            return 0;
        }
        return getDuration();
    }

    @JavascriptInterface
    public int getCurrentPos() {
        if (!prepared) {
            return 0;
        }
        int position = 0;
        try {
            position = player.getCurrentPosition();
        } catch (Exception e) {
            Log.e(TAG, "getCurrentPosition", e);
        }
        // Negative positions become 0, and a failed remote call also gives 0.
        if (position < 0) {
            position = 0;
        }
        return position;
    }

    @JavascriptInterface
    public void setVolumeRate(int volume) {
        // The int and double overloads let JS pass either number type; both end in the float
        // version.
        setVolumeRate((float) volume);
    }

    @JavascriptInterface
    public void setVolumeRate(double volume) {
        setVolumeRate((float) volume);
    }

    @JavascriptInterface
    public void setVolumeRate(float volume) {
        // Clamps to 0..1, scales to the stream's maximum index rounding down, and steps one index
        // at a time toward it: with maximum 15 and 0.5 the target is 7, so from 10 it takes three
        // steps down. JS receives the clamped rate.
        if (volume < 0) {
            volume = 0;
        } else if (volume > 1) {
            volume = 1;
        }

        int volumeLevel = (int) ((float) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) * volume);
        int curVolumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int offset = volumeLevel > curVolumeLevel ? 1 : -1;
        for (int i = 0; i < Math.abs(volumeLevel - curVolumeLevel); i++) {
            audioManager.adjustSuggestedStreamVolume(offset, AudioManager.STREAM_MUSIC, 0);
        }

        onVolumeChange(volume);
    }

    public void setVolumeIndexOffset(int step, int offset) {
        // Applies offset as the adjust direction step times, with no flags.
        for (int i = 0; i < step; i++) {
            audioManager.adjustSuggestedStreamVolume(offset, AudioManager.STREAM_MUSIC, 0);
        }
    }

    @JavascriptInterface
    public int getVolumeLevel() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @JavascriptInterface
    public int getMaxVolumeLevel() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    @JavascriptInterface
    public boolean setCancelPlayback(boolean cancel) {
        // Read only in onStarted, so it affects a track that is still preparing; playTrack clears
        // it for each new track.
        cancelPlayback = cancel;
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Permanent or transient loss pauses a Playing track and remembers it; gain resumes only
        // such a track. Ducking changes nothing.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.d(TAG, "AudioManager AUDIOFOCUS_GAIN");
                if (!isPlaying() && resumeOnFocus) {
                    resume();
                    resumeOnFocus = false;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.d(TAG, "AudioManager AUDIOFOCUS_LOSS");
                if (isPlaying()) {
                    pause();
                    resumeOnFocus = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.d(TAG, "AudioManager AUDIOFOCUS_LOSS_TRANSIENT");
                if (isPlaying()) {
                    pause();
                    resumeOnFocus = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.d(TAG, "AudioManager AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                break;
        }
    }

    private int getDuration() {
        int position = 0;

        try {
            // A failed remote call leaves the result at 0.
            position = player.getDuration();
        } catch (Exception e) {
            Log.e(TAG, "getDuration", e);
        }

        return position;
    }

    private void startPlayback() {
        try {
            // If play throws, startForeground is skipped and the failure is only logged.
            player.play();
            startForeground();
        } catch (Exception e) {
            Log.e(TAG, "start", e);
        }
    }

    @JavascriptInterface
    public void setKeepNotification(boolean active) {
        // Static flag shared by all instances and read by stopNotificationForground.
        MediaNotification.active = active;
    }

    @JavascriptInterface
    public void updatePlayPauseNotification(boolean playing) {
        MediaNotification.update(host, playing);
    }

    private void stopPlayback() {
        try {
            player.stop();
        } catch (Exception e) {
            Log.e(TAG, "stop", e);
        }
    }

    private void seekToPosition(int position) {
        try {
            player.seekTo(position);
        } catch (Exception e) {
            Log.e(TAG, "seekTo", e);
        }
    }

    private void startForeground() {
        Log.v(TAG, "startForeground");
        try {
            player.startForeground(1357, MediaNotification.getNotification(host));
        } catch (Exception e) {
            Log.e(TAG, "startForeground", e);
        }
    }

    private void stopForeground(boolean keepNotification) {
        Log.v(TAG, "stopForeground " + keepNotification);
        try {
            // The keepNotification flag reaches the service through setLooping.
            player.setLooping(keepNotification);
        } catch (Exception e) {
            Log.e(TAG, "stopForeground", e);
        }
    }

    /**
     * Listens on the music-service command action; a pause command pauses this player unless
     * announced in advance with suppressNext.
     */
    final class MusicCommandReceiver extends BroadcastReceiver {
        private int suppressCount = 0;

        public MusicCommandReceiver() {
            super();
            suppressCount = 0;
        }

        /**
         * Each call skips exactly one later broadcast, whatever its command, and calls add up.
         */
        public final void suppressNext() {
            suppressCount++;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            Log.d(AudioPlayer.TAG, "onReceive(com.android.music.musicservicecommand)" + " command  = " + intent.getStringExtra("command"));
            if (suppressCount > 0) {
                --suppressCount;
                return;
            }
            if (intent.getStringExtra("command") != null
                    && intent.getStringExtra("command").equals("pause")) {
                AudioPlayer.this.pause();
            }
        }
    }

    /**
     * One playlist entry; the constructor takes cloudId before type, unlike the field order, and
     * setUriList passes its fields to match.
     */
    static final class TrackEntry {
        final String uri;
        final String cloudPath;
        final String type;
        final String cloudId;
        final String filePath;

        TrackEntry(String uri, final String cloudId, final String type, final String cloudPath, final String filePath) {
            this.uri = uri;
            this.cloudPath = cloudPath;
            this.type = type;
            this.cloudId = cloudId;
            this.filePath = filePath;
        }
    }

    // Equalizer
    public String[] getEqualizerPresetList() {
        return EqualizerPresets.getPresetNames(host);
    }

    public void setEqualizerPreset(int index, boolean restart) {
        try {
            // Sends the bands and preamp of preset index to the service, passing restart through
            // unchanged.
            player.setVolumeKeyframesLooped(
                    EqualizerPresets.getBandFrequencies(),
                    EqualizerPresets.getPresetBands(index),
                    EqualizerPresets.getPresetPreamp(index),
                    restart);
        } catch (RemoteException e) {
            Log.e(TAG, "setEqualizerPreset fail", e);
        }
    }

    public boolean isDLNAPlayback() {
        return dlnaPlayback;
    }

    public boolean isHttpPlayback(){ return httpPlayback; }

    private void listenPhoneState() {
        // Creates the listener and manager once, then registers for call-state changes on every
        // play that has phone-state permission.
        if (phoneListener == null)
            phoneListener = new PhoneCallListener();
        if (telephonyManager == null)
            telephonyManager = (TelephonyManager) host
                    .getSystemService(Context.TELEPHONY_SERVICE);

        telephonyManager.listen(phoneListener,
                PhoneStateListener.LISTEN_CALL_STATE);
    }

    public final class PhoneCallListener extends PhoneStateListener {

        @Override
        public final void onCallStateChanged(int state, String incomingNumber) {

            Log.v(AudioPlayer.TAG, "onCallStateChanged(): ");

            // Forwards idle, ringing and offHook to the huf.pal.onCallStateChangeCallback JS
            // function; other states are ignored, and playback is not paused here.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE: {

                    Log.v(AudioPlayer.TAG, "CALL_STATE_IDLE(): ");

                    String[] args = {"idle"};
                    host.CallJSFunction("huf.pal.onCallStateChangeCallback", args);

                    break;
                }

                case TelephonyManager.CALL_STATE_RINGING: {

                    Log.v(AudioPlayer.TAG, "CALL_STATE_RINGING(): ");

                    String[] args = {"ringing"};
                    host.CallJSFunction("huf.pal.onCallStateChangeCallback", args);
                    break;
                }

                case TelephonyManager.CALL_STATE_OFFHOOK: {

                    Log.v(AudioPlayer.TAG, "CALL_STATE_OFFHOOK(): ");

                    String[] args = {"offHook"};
                    host.CallJSFunction("huf.pal.onCallStateChangeCallback", args);
                    break;
                }

                default:
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }

    }

}
