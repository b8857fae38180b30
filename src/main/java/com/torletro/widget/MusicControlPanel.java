/*
 * Keeps one control panel per host activity and connects the music bar's buttons, volume slider
 * and album art to a hosted script player controller. attach() must be given the inflated root
 * view before anything shows. It binds the listeners and replays the state remembered in
 * viewStates, visibilities, playbackStatus and albumArt, so state set earlier reappears on the new
 * views. Clicks and notification commands go to the script through HufHost.callJSFunction. The
 * script and the updaters refresh the views through work posted to the UI thread. release()
 * removes the host's entry and clears its cached views.
 */
package com.torletro.widget;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torletro.huf4android.HufHost;
import com.torletro.player.AudioPlayer;
import com.torletro.player.MediaNotification;
import com.torletro.powerdvd.PMA140804_01.R;

import java.util.HashMap;

/**
 * Per-activity controller of the music control bar and its playback buttons.
 */
public class MusicControlPanel {
    private static final String TAG = "d";
    /**
     * Registry keyed by host.toString(), giving one panel per host object. It is created lazily
     * and set back to null when the last panel is released.
     */
    private static HashMap<String, MusicControlPanel> instances;

    View rootView;
    public HufHost host;
    /**
     * Last mode from RepeatModeUpdater. Values 1 and 2 select the repeat_one_p and repeat_p
     * images; other values leave the image as it is.
     */
    int repeatMode;
    public NavigationListener listener;

    /**
     * Selected flag per button id, written by the repeat and shuffle updaters and replayed onto a
     * new root view by updateSelectedStates.
     */
    SparseBooleanArray viewStates = new SparseBooleanArray();
    /**
     * Visibility per view id, recorded by setControlBarVisible and replayed by applyVisibilities.
     */
    private SparseIntArray visibilities = new SparseIntArray();

    private String playbackStatus = "Stopped";
    /**
     * Tracks whether the bar was already shown, so the slide-in animation runs only when the bar
     * goes from hidden to visible.
     */
    private boolean controlBarVisible = false;
    private Drawable albumArt = null;
    private VolumeBar volumeSlider = null;

    public interface NavigationListener {
        void onPrevious();
        void onNext();
    }

    private MusicControlPanel(HufHost host) {
        this.host = host;
    }

    /**
     * Synchronized on the class, so two callers with the same host get one panel. A null host
     * returns null; otherwise the call returns the registered panel for host.toString(), creating
     * and registering one if none exists.
     */
    public static synchronized MusicControlPanel getInstance(HufHost host) {
        if (host == null)
            return null;

        if (instances == null)
            instances = new HashMap<String, MusicControlPanel>();

        String activityId = host.toString();
        MusicControlPanel instance = instances.get(activityId);

        if (instance == null) {
            instance = new MusicControlPanel(host);
            instances.put(activityId, instance);
        }

        return instance;
    }

    /**
     * Removes this host's entry and clears the host, root view and slider on it. When no panels
     * remain, the map is dropped and the next getInstance starts a new one.
     */
    public final synchronized void release() {
        // Release instance
        MusicControlPanel instance = instances.get(host.toString());
        if (instance != null) {
            instances.remove(host.toString());
            instance.host = null;
            instance.rootView = null;
            instance.volumeSlider = null;
        }
        if (instances.size() == 0)
            instances = null;
    }

    /**
     * Does nothing before attach() or when the layout lacks the id. Passing null removes the click
     * listener.
     */
    final void setClickListener(int viewId, View.OnClickListener listener) {
        if (rootView == null)
            return;
        View v = rootView.findViewById(viewId);
        if (v == null)
            return;

        v.setOnClickListener(listener);
    }

    /**
     * Long clicks are only ever set on the album-art button.
     */
    private void setLongClickListener(View.OnLongClickListener listener) {
        if (rootView == null)
            return;
        View v = rootView.findViewById(R.id.btnAlbumArt);
        if (v == null)
            return;

        v.setOnLongClickListener(listener);
    }

    /**
     * Needs rootView, so it runs from attach(). It reapplies each remembered selected flag, and
     * for a selected repeat button it also restores the image for repeatMode, matching
     * RepeatModeUpdater.
     */
    private void updateSelectedStates() {

        for (int i=0; i<viewStates.size(); i++) {
            int viewId = viewStates.keyAt(i);
            View v = rootView.findViewById(viewId);

            if (v == null)
                continue;

            boolean isSelected = viewStates.get(viewId);
            v.setSelected(isSelected);
            if (viewId == R.id.btnMusicRepeat && isSelected) {
                ImageButton btn = (ImageButton) rootView.findViewById(viewId);
                switch (repeatMode) {
                    case 1:
                        btn.setImageResource(R.drawable.player_btn_repeat_one_p);
                        break;

                    case 2:
                        btn.setImageResource(R.drawable.player_btn_repeat_p);
                        break;
                }
            }
        }
    }

    @SuppressLint("NewApi")
    private void applyVisibilities() {
        for (int i=0; i<visibilities.size(); i++) {
            int viewId = visibilities.keyAt(i);
            View v = host.findViewById(viewId);

            if (v == null)
                if (viewId == R.id.musicControlBar)
                    setControlBarVisible(visibilities.get(viewId) == View.VISIBLE);
                else
                    continue;
            else
                v.setVisibility(visibilities.get(viewId));
        }
    }

    /**
     * rootView must be set before bindControls. Visibilities are replayed before the selected
     * states, album art and playback status, so the restored views reflect the latest recorded
     * state.
     */
    public final void attach(View rootView)
    {
        this.rootView = rootView;
        bindControls();
        applyVisibilities();
        updateSelectedStates();
        updateAlbumArt();
        // Reapplying the last status makes the play/pause images and the notification match the
        // new views.
        setPlaybackStatus(playbackStatus);
    }

    /**
     * Marked for JavaScript, which may call it off the UI thread, so all view work is posted
     * through HufHost.runOnUiThread.
     */
    @JavascriptInterface
    public void setPlaybackStatus(final String status) {
        HufHost.runOnUiThread(host, new Runnable() {
            public void run() {

                if (rootView == null)
                    return;

                // update equalizer
                View equalizer = rootView.findViewById(R.id.btnEqualizer);
                if (equalizer != null) {
                    AudioPlayer audioPlayer = host.getAudioPlayer();
                    // The equalizer button is shown only on API 16 or later and when playback is
                    // not DLNA; otherwise it is GONE.
                    equalizer.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                                            !audioPlayer.isDLNAPlayback() ?
                                            View.VISIBLE : View.GONE);
                }
                // Remembered for attach() and for the play/pause notification command.
                playbackStatus = status;

                // Statuses are compared exactly. Only "Playing" and "Paused" update the
                // notification, any other value leaves it unchanged, and every status except
                // "Playing" shows the play image.
                boolean isPlaying = "Playing".equals(status);
                boolean isPaused = "Paused".equals(status);
                // Update notification
                if(isPlaying) {
                    MediaNotification.update(host, true);
                } else if(isPaused) {
                    MediaNotification.update(host, false);
                }

                // update play / pause button
                ImageButton btn = (ImageButton) rootView.findViewById(R.id.btnMusicPlayPause);
                if (btn != null)
                    btn.setImageResource(isPlaying ? R.drawable.state_controller_pause
                                                   : R.drawable.state_controller_play);

                btn = (ImageButton) rootView.findViewById(R.id.btnNowplayingMusicPlayPause);
                if (btn != null)
                    btn.setImageResource(isPlaying ? R.drawable.state_controller_nowplaying_pause
                                                   : R.drawable.state_controller_nowplaying_play);
            }
        });
    }

    /**
     * A null volume is ignored. Otherwise updateThumb gets true when the volume is 0 or less, and
     * the progress is set to the value, which should fall within the range that bindControls set
     * from the stream maximum.
     */
    public final void setVolume(final Integer volume) {
        HufHost.runOnUiThread(host, new Runnable(){
            public void run() {

                if (volume == null)
                    return;

                if (volumeSlider != null) {
                    VolumeBar slider = volumeSlider;
                    int progress = volume;
                    slider.updateThumb(volume.intValue() <= 0);
                    slider.seekBar.setProgress(progress);
                }
            }
        });
    }

    /**
     * Ignored before attach() or when the layout has no control bar. The visibility is recorded
     * even when unchanged. The slide-in animation plays only on a hidden-to-visible change and
     * only on API 11 or later.
     */
    public final void setControlBarVisible(final boolean visible) {
        HufHost.runOnUiThread(host, new Runnable(){
            @SuppressLint("NewApi")
            public void run() {
                if (rootView == null)
                    return;

                RelativeLayout controlBar = (RelativeLayout) rootView.findViewById(R.id.musicControlBar);

                if (controlBar == null)
                    return;

                // Cancel animation
                controlBar.clearAnimation();

                int visibility = visible ? View.VISIBLE : View.GONE;
                controlBar.setVisibility(visibility);
                visibilities.put(R.id.musicControlBar, visibility);

                if (visible && !controlBarVisible) {
                    Animation anim = AnimationUtils.loadAnimation(host, R.anim.slide_show_from_right);
                    if(Build.VERSION.SDK_INT >= 11){
                        controlBar.startAnimation(anim);
                    }
                }

                controlBarVisible = visible;
            }

        });
    }

    /**
     * Before attach() the drawable is not stored, so it will not appear after a later attach.
     */
    public final void setAlbumArt(Drawable albumArt) {
        if (rootView == null)
            return;

        this.albumArt = albumArt;
        updateAlbumArt();
    }

    /**
     * Shows the stored drawable, or browser_music_list when none is set.
     */
    private void updateAlbumArt() {
        HufHost.runOnUiThread(host, new Runnable(){
            public void run() {

                if (rootView == null)
                    return;

                ImageView btn = (ImageView) rootView.findViewById(R.id.btnAlbumArt);

                if (btn == null)
                    return;

                if (albumArt != null)
                    btn.setImageDrawable(albumArt);
                else
                    btn.setImageResource(R.drawable.browser_music_list);
            }
        });
    }

    /**
     * Needs rootView. A VolumeBar is built only when the layout has seekBarVolume. Then every
     * button is wired, and setClickListener skips any ids the layout lacks.
     */
    private void bindControls() {

        // Initialize volume controller
        View volumeBar = rootView.findViewById(R.id.seekBarVolume);
        volumeSlider = volumeBar == null ? null : new VolumeBar(host, volumeBar, new VolumeRateListener(this));
        if (volumeSlider != null) {
            // Sync the slider with the current music stream volume
            VolumeBar slider = volumeSlider;
            AudioManager audioManager = (AudioManager) slider.activity.getSystemService(Context.AUDIO_SERVICE);
            int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            slider.updateThumb(streamVolume == 0);
            // The slider range is 0 to the music stream maximum, so progress equals the stream
            // volume index. For example, a maximum of 15 and a volume of 7 puts the thumb near the
            // middle.
            slider.seekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            slider.seekBar.setProgress(streamVolume);
        }

        setClickListener(R.id.btnAlbumArt, new AlbumArtClickListener(this));
        setClickListener(R.id.btnNowplayingMusicPlayPause, new NowPlayingPlayPauseListener(this));
        setLongClickListener(longClickListener);
        setClickListener(R.id.btnMusicRepeat, new RepeatClickListener(this));

        setClickListener(R.id.btnMusicPrevious, new PreviousClickListener(this));
        setClickListener(R.id.btnMusicPlayPause, new PlayPauseClickListener(this));
        setClickListener(R.id.btnMusicNext, new NextClickListener(this));
        setClickListener(R.id.btnMusicShuffle, new ShuffleClickListener(this));

        // Android version lower than 4.1 doesn't support equalizer
        View btnEqualizer = rootView.findViewById(R.id.btnEqualizer);
        // The listener is attached whenever the button exists; whether the button is shown is
        // decided in setPlaybackStatus.
        if (btnEqualizer != null)
            btnEqualizer.setOnClickListener(new EqualizerClickListener(this));
    }

    /**
     * On a long press of the album art, it detaches itself, hides the bar, tells the script player
     * to stop and resets the media notification. Returning true consumes the press.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            setLongClickListener(null);

            setControlBarVisible(false);

            // Stop media player
            HufHost.callJSFunction(host, "huf.MusicPlayerController.stop", null);

            MediaNotification.reset(host);
            MediaNotification.update(host, false);
            return true;
        }
    };
    /**
     * Handles music service commands carrying a NOTIFICATION_COMMAND extra.
     */
    public class CommandReceiver extends BroadcastReceiver {
        private final String TAG = CommandReceiver.class.getSimpleName();
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only music-service command broadcasts are handled. The NOTIFICATION_COMMAND extra
            // selects the action, and -1 means the extra is missing.
            if (intent != null && "com.android.music.musicservicecommand".equals(intent.getAction())) {
                int notifyCommand = intent.getIntExtra("NOTIFICATION_COMMAND", -1);
                // Command 4 runs the same stop sequence as the album-art long press.
                if (notifyCommand == 4) {
                    setLongClickListener(null);

                    setControlBarVisible(false);

                    // Stop media player
                    HufHost.callJSFunction(host, "huf.MusicPlayerController.stop", null);

                    MediaNotification.reset(host);
                    MediaNotification.update(host, false);
                    return;
                }
                // Commands 3, 1 and 2 go to the script's next, previous and play/pause handlers,
                // just like the on-screen buttons.
                if (notifyCommand == 3) {
                    HufHost.callJSFunction(host, "huf.MusicPlayerController.onNextButtonClick", null);
                    return;
                }
                if (notifyCommand == 1) {
                    HufHost.callJSFunction(host, "huf.MusicPlayerController.onPreviousButtonClick", null);
                    return;
                }
                if (notifyCommand == 2) {
                    HufHost.callJSFunction(host, "huf.MusicPlayerController.onPlayPauseButtonClick", null);
                    // The notification is refreshed from the stored playbackStatus.
                    MediaNotification.update(host, playbackStatus.equals("Playing"));
                    return;
                }

                // Any other value, including a missing extra, is only logged.
                Log.i(TAG, "Command = " + notifyCommand + " not for music notification");
            }
        }
    };
}
