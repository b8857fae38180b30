/*
 * Runs the video player screen, where a local web page drives playback and native code does the
 * work. The page calls this activity through the "HUFVIDEOCONTROLLER" JavaScript interface, and
 * most calls are posted to mHandler or the UI thread before they touch the MediaPlayerController.
 * Player events come back through the inner PlayerEvents class and reach the page as
 * "huf.pal.VideoPlayer.*" calls made with CallJSFunction. onCreate must run before anything else,
 * because it builds the player, binds the views and gesture listeners and reads the ad settings
 * that later callbacks depend on; onDestroy releases them. Several fields are shared between the
 * touch gestures, the seek requests and the player callbacks: seeking, pendingSeekTo, the audio
 * and subtitle indexes, and the ad timing fields.
 */
package com.torletro.layout;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torletro.huf4android.App;
import com.torletro.huf4android.DisplayUtils;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.OptionDialog;
import com.torletro.huf4android.PipeControllerBridge;
import com.torletro.huf4android.TwoButtonDialog;
import com.torletro.media.CLMediaPlayerWrapper;
import com.torletro.media.video.CLVideoView;
import com.torletro.media.video.VideoOverlayStyle;
import com.torletro.media.video.VideoOverlayView;
import com.torletro.mediacloud.model.MediaType;
import com.torletro.player.MediaPlayerController;
import com.torletro.player.MediaPlayerController.PlayState;
import com.torletro.player.MediaTrack;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.dms.server.NativeBridge;
import com.torletro.util.AdMobBanner;
import com.torletro.util.FacebookNativeAdManager;
import com.torletro.util.FileNames;
import com.torletro.util.FlurryAnalytics;
import com.torletro.util.NoticeDialogs;
import com.torletro.util.GoogleNativeAdManager;
import com.torletro.util.IapDialogHelper;
import com.torletro.util.cast.CastHelper;
import com.torletro.util.cast.CastMainActivity;
import com.torletro.util.permission.PermissionCallback;
import com.torletro.util.permission.PermissionHelper;
import com.torletro.util.permission.PermissionType;
import com.torletro.widget.ControlBar;
import com.torletro.widget.MediaKeyRelay;
import com.torletro.widget.TutorialPage;
import com.torletro.wonton.AppPreferences;
import com.torletro.wonton.DeviceProfile;
import com.torletro.wonton.PipeManager;
import com.torletro.wonton.ProductActivation;
import com.torletro.wonton.VersionInfo;
import com.torletro.wonton.VideoPositionPreferences;
import com.facebook.ads.MediaView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * Also implements audio-focus and media-key callbacks. getCurrentController returns this activity,
 * so hardware previous, next and play/pause keys go to the same handlers as the on-screen buttons.
 */
public class VideoPlayerController extends HufHost implements AudioManager.OnAudioFocusChangeListener, MediaKeyRelay.MediaKeyListener, MediaKeyRelay.ControllerProvider {
    static final String TAG3 = "VideoPlayerController";
    /**
     * Device sets are rebuilt in onCreate and read by isForcedLowQualityPlayback and isBoostRTSP,
     * so those two methods need onCreate to have run first.
     */
    private static HashSet<DeviceProfile> forcedLowQualityDevices;
    private static HashSet<DeviceProfile> boostRtspCodecs;

    /**
     * Created at the end of onCreate. The route callback is added in onResume and removed in
     * onPause, so cast routes are watched only while the screen is in the foreground.
     */
    private MediaRouter mediaRouter;
    private MediaRouteSelector routeSelector;
    private MediaRouter.Callback routeCallback;

    /**
     * seekBar and simpleSeekBar share the 0..progressMax scale, set in onCreate; setTime and
     * onCompletion move both bars together.
     */
    private SeekBar seekBar = null;                               // The Seek Bar for timing.
    private SeekBar simpleSeekBar = null;
    private TextView fileNameText = null;
    /**
     * Label in the simple seek layer; handleSeekGesture writes the target time here while the full
     * control bars are hidden.
     */
    TextView currentTimeText = null;                    // The number for the current time.
    TextView seekTimeText = null;
    TextView currentVolumeText = null;
    View playerLayout = null;                                                // The layout everything is based off of.
    /**
     * Dialog builders exist only above SDK 11. A null builder in onCreate also leaves the matching
     * click listener null and skips the later menu and immersive setup.
     */
    private AlertDialog.Builder audioTrackDialog = null;
    private AlertDialog.Builder subtitleTrackDialog = null;

    LinearLayout seekMessageLayout = null;
    LinearLayout volumeMessageLayout = null;
    ImageView volumeIcon = null;
    private ImageView volumeButton = null;
    private ControlBar bottomControlBar = null;

    /**
     * The view the player renders into; onCreate hands it to the player, and it supplies the
     * overlay that subtitles are drawn on.
     */
    CLVideoView videoView = null;
    private VideoOverlayView videoOverlayView = null;
    MediaPlayerController player = null;
    /**
     * Created in registerExtraJavascriptInterface; onDestroy sets its pipe id to "-1".
     */
    private PipeControllerBridge pipeController = null;

    private DialogInterface.OnClickListener audioTrackListener = null;
    private DialogInterface.OnClickListener subtitleTrackListener = null;

    /**
     * Whether or not the activity has been disabled.
     */
    private boolean disabled = false;

    /**
     * Whether or not the video has completed its playback.
     * <p/>
     * Set to false by onPrepared()
     * <p/>
     * Set to true by onCompletion()
     */
    private boolean completed = false;

    /**
     * Set by onAudioStreamChanged. The next onPrepared keeps audioTrackIndex when this is true,
     * then clears the flag.
     */
    private boolean audioTrackChanged = false;

    //the max progress seek bar can show
    double progressMax = 100.0;
    /**
     * selectedAudioIndex is the radio row the user checked. audioTrackIndex is the index in
     * effect: it changes only when the player accepts the track, or when playback has completed so
     * the choice is kept for later.
     */
    int selectedAudioIndex = 0;
    int audioTrackIndex = 0;
    int preferredAudioIndex = 0;
    /**
     * A value of -1 means no subtitle has been chosen yet. clickMenuButton turns -1 into the last
     * entry ("None") when real tracks exist, and into 0 otherwise.
     */
    int subtitleIndex = -1;

    /**
     * The file that is being played
     */
    private String filePath = null;

    /**
     * Count reported by the page; updateVideoCount enables next and previous only when it is above
     * 1.
     */
    private int videoCount = 0;

    /**
     * In-App Payment utility
     */
    private IapDialogHelper iabUtil = null;
    /**
     * Banner overlay, used only when interstitialVariation is false; every call on it in this
     * class checks that flag or runs only in that mode.
     */
    private AdMobBanner adBanner = new AdMobBanner();

    /**
     * audioTrackIds and audioTrackNames are parallel: menu row i shows audioTrackNames[i] and
     * selects audioTrackIds.get(i).
     */
    ArrayList<Integer> audioTrackIds = null;
    private String[] audioTrackNames = null;
    /**
     * Tracks from the player with a "None" entry appended by loadSubtitles, so a size above 1
     * means at least one real subtitle exists.
     */
    ArrayList<MediaTrack> subtitleTracks = null;

    /**
     * Broadcast by sendPauseBroadcast, with a "pause" command extra, before playback starts or
     * toggles.
     */
    private Intent musicPauseIntent = null;

    /**
     * Set by clickLockButton and cleared by unlockScreen. While set, setControlsVisible does
     * nothing and both gesture handlers return early.
     */
    boolean locked = false;

    /**
     * -1 means no error. onError stores the code, onCompletion skips the automatic "Next" when it
     * is not -1 and then resets it, and onDestroy logs cast analytics only when it is -1.
     */
    private int errorCode = -1;

    /**
     * Display size in pixels from initDisplayMetrics; the volume step, the swipe speed threshold
     * and the seek step are all derived from it.
     */
    private Point displaySize = new Point();

    /**
     * The gesture handlers measure from gestureStartX/Y to gestureX/Y, then move the start point
     * by the pixels spent in whole steps, so the remainder carries into the next move.
     */
    float gestureStartX = 0;
    float gestureStartY = 0;
    float gestureX = 0;
    float gestureY = 0;

    /**
     * lastGestureTime holds the time of the previous speed classification; handleSeekGesture
     * divides the drag distance by the time since then to get a speed.
     */
    long lastGestureTime = 0;
    long currentGestureTime = 0;

    private final float slowSpeedFactor = 0.5F;
    private final float fastSpeedFactor = 2.0F;
    /**
     * One seek step is msPerSecond times gestureMode milliseconds: 1 s in slow mode, 2 s in fast
     * mode.
     */
    private final int msPerSecond = 1000;
    /**
     * Used for videos of 3 minutes or more, or of unknown length: seekStepPx = width * 1000 /
     * 90000, so a 1920 px wide display gives 21 px per second of seek.
     */
    private final int defaultDurationMs = 90 * 1000;

    //indicate the status of gesture seek bar.
    private final int modeSlow = 1;
    /**
     * gestureMode doubles as the seek multiplier. 0 means the speed class of the current drag has
     * not been chosen yet; resetSeekGesture sets it back to 0.
     */
    private final int modeFast = 2;

    private final int maxSeekSteps = 10;

    /**
     * Set to half the display width, in pixels per second; on a 1080 px wide display a first move
     * faster than 540 px/s selects fast mode.
     */
    int swipeSpeedThreshold = 0;

    int gestureMode = 0;

    //the step px of move
    int seekStepPx = 1;

    private final int minSeekSteps = 1;

    //because the max level of the volume isn't the 100%, here's the max level
    private int maxVolumeLevel = 1;

    //the step of volume change
    int volumeStepPx = 1;

    /**
     * hideSeekLayerTask leaves the seek layer up while this is true, and hideVolumeLayerTask does
     * the same for volumeLayerPinned.
     */
    boolean gestureSeeking = false;
    boolean volumeLayerPinned = false;

    int gestureSeekBase = 0;
    int gestureVolumeBase = 0;
    /**
     * Stream that getMaxVolumeLevel reads; the other volume calls name STREAM_MUSIC directly.
     */
    private final int audioStreamType = AudioManager.STREAM_MUSIC;

    /**
     * Running total shown as "[+time]" or "[-time]" during a drag; it restarts at 0 when the drag
     * reverses direction.
     */
    int seekOffsetMs = 0;
    boolean seekingForward = false;
    boolean seekingBackward = false;
    /**
     * Cleared when a seek gesture pauses a playing video; the page reads it through
     * isChangePlayBtnStatus.
     */
    boolean changePlayBtnEnabled = true;
    /**
     * Position the current drag steps from. It is read from the player on the first move and then
     * replaced by each seek target.
     */
    int gesturePosition = 0;
    /**
     * Set by playPauseTask. onSeekComplete checks it to decide whether to post another toggle.
     */
    boolean pendingPause = false;
    /**
     * True from issuing a seek until onSeekComplete. While it is set, seekTo drops new requests
     * and fastSeekTo keeps only the latest one in pendingSeekTo (-1 means none).
     */
    boolean seeking = false;
    int pendingSeekTo = -1;
    /**
     * onSeekComplete re-issues pendingSeekTo and resumes playback only when this is true.
     */
    boolean resumeAfterSeek = false;
    /**
     * Set true by onSeekComplete and cleared after a gesture issues fastSeekTo.
     */
    boolean gestureSeekPending = false;

    boolean isNetworkStream = false;
    private TutorialPage gestureTutorial = null;

    /**
     * Created on demand, either by setTime shortly before the trigger time or by onPrepared on
     * trigger plays, and shown from onBackPressed.
     */
    private InterstitialAd interstitialAd = null;
    /**
     * Set in onBackPressed when playback ran past adTriggerDurationMs or the play count sits at
     * its trigger value; it gates the end-of-video ad.
     */
    private boolean adShown = false;
    /**
     * Set in onPrepared. While it is 0, no video has been prepared, and both the back-press check
     * and the preload check in setTime ignore elapsed time.
     */
    private long playbackStartTime = 0;
    private long lastPlaybackStart = 0;
    /**
     * False when the ad-variation preference is not "Interstitial"; in that case the banner
     * overlay is used and every interstitial or native end-ad path is skipped.
     */
    private boolean interstitialVariation = true;
    /**
     * onCreate replaces this with the preference value in minutes times 60000; for example, 3
     * minutes becomes 180000 ms.
     */
    private long adTriggerDurationMs = 3 * 60 * 1000;
    /**
     * setTime starts loading the end ad this long before the trigger: with 180000 ms, loading
     * begins after 165000 ms of playback.
     */
    private long adPreloadLeadMs = 15 * 1000;
    /**
     * True when the end-ad type is not "Interstitial"; onBackPressed then shows a native ad dialog
     * instead of the interstitial.
     */
    private boolean nativeVideoEndAd = false;

    /**
     * Registered in PlayRequest only when PHONE_STATE permission is held; onDestroy unregisters it
     * and clears both fields.
     */
    private TelephonyManager telephonyManager = null;
    private PhoneStateListener phoneStateListener = null;
    /**
     * Registered on Settings.System in onCreate and unregistered in onStop.
     */
    private VolumeObserver volumeObserver = new VolumeObserver(new Handler());

    /**
     * Set while the storage-permission settings dialog flow is pending. It keeps onStop from
     * stopping the video and leaving, and it is cleared when result 109 arrives.
     */
    private boolean awaitingSettingsReturn = false;

    /**
     * Posted by onSeekComplete to resume after a seek. seekTo and fastSeekTo remove any pending
     * copy first, so a newer seek cancels a scheduled toggle.
     */
    final Runnable playPauseTask = new Runnable() {
        @Override
        public void run() {
            if (player == null) {
                return;
            }
            // Other music is paused and audio focus requested before the toggle.
            sendPauseBroadcast();
            pendingPause = true;
            player.togglePlayback();
        }
    };

    private boolean castRequested = false;
    /**
     * Shown only for ".mp4" files while a cast route is known; a click starts CastMainActivity
     * with request code 110.
     */
    private ImageView castButton = null;
    /**
     * URL of the current media, stored by PlayRequest and turned into a play-to URL when the cast
     * button is pressed.
     */
    private String mediaUrl = null;
    /**
     * True while the cast activity is open, so onStop does not stop playback; onActivityResult
     * clears it when result 110 returns with data.
     */
    private boolean castStarted = false;
    /**
     * Set by RouteCallback when a matching route appears; PlayRequest reads it when deciding
     * whether to show the cast button.
     */
    private boolean castRouteAvailable = false;
    /**
     * Recorded for the "[Cast]Video" analytics event logged in onDestroy.
     */
    private boolean castUsed = false;

    /**
     * Whichever native ad has loaded is kept here; onBackPressed picks the Facebook ad first, then
     * the Google content ad, then the Google install ad.
     */
    com.facebook.ads.NativeAd fbAd = null;
    NativeContentAd googleContentAd = null;
    NativeAppInstallAd googleInstallAd = null;

    /**
     * Stores a loaded Google native ad for the back-press dialog; a failure only logs, leaving the
     * fields as they were.
     */
    GoogleNativeAdManager.GoogleAdCallback googleAdListener = new GoogleNativeAdManager.GoogleAdCallback() {

        @Override
        public void onContentAdLoaded2(NativeContentAd nativeAd) {
            Log.i(TAG3, "onGoogleContentAdLoaded()!!");
            googleContentAd = nativeAd;
        }

        @Override
        public void onAppInstallAdLoaded2(NativeAppInstallAd nativeAd) {
            Log.i(TAG3, "onGoogleAppInstallAdLoaded()!!");
            googleInstallAd = nativeAd;
        }

        @Override
        public void onAdFailed() {
            Log.d(TAG3, "onGoogleNeedReload()!!");
        }
    };

    FacebookNativeAdManager.FacebookAdCallback fbAdListener = new FacebookNativeAdManager.FacebookAdCallback() {

        @Override
        public void onAdLoaded(com.facebook.ads.NativeAd nativeAd1) {
            Log.i(TAG3, "onFBAdLoaded()!!");
            fbAd = nativeAd1;
        }

        // When the Facebook ad fails, the Google native ad for the VideoPlayback page is requested
        // instead, with this activity's Google listener as the callback.
        @Override
        public void onAdFailed() {
            fbAd = null;
            final AppPreferences appPreferences = AppPreferences.getInstance(App.getAppContext());
            GoogleNativeAdManager.getInstance().callback = googleAdListener;
            final String adId = appPreferences.getNativeAdId(AppPreferences.AdNetwork.Google, AppPreferences.AdPage.VideoPlayback);

            Log.i(TAG3, "onFBNeedReload()!!" + adId);
            GoogleNativeAdManager.getInstance().loadAd(VideoPlayerController.this, adId);
        }

        @Override
        public void onAdReady() {
        }
    };

    /**
     * Passed to the serial number dialog from the banner click; activation needs no action here.
     */
    SerialNumberDialog.SerialCallback purchaseListener = new SerialNumberDialog.SerialCallback() {
        @Override
        public void onActivated() {
        }
    };

    /**
     * Fades the volume layer in and schedules a hide after 200 ms. handleVolumeGesture removes and
     * reposts that hide on each step, so the layer stays up while the user keeps dragging.
     */
    Runnable showVolumeLayerTask = new Runnable() {

        @Override
        public void run() {
            startFadeAnimation(volumeMessageLayout, new AlphaAnimation(0.0f, 1.0f));
            volumeMessageLayout.setVisibility(View.VISIBLE);
            mHandler.postDelayed(hideVolumeLayerTask, 200);
        }
    };

    /**
     * Fades the volume layer out unless volumeLayerPinned is set.
     */
    Runnable hideVolumeLayerTask = new Runnable() {

        @Override
        public void run() {
            if (!volumeLayerPinned) {
                startFadeAnimation(volumeMessageLayout, new AlphaAnimation(1.0f, 0.0f));
                volumeMessageLayout.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Shows the seek message and the simple bottom bar together, then schedules their hide after
     * 200 ms.
     */
    Runnable showSeekLayerTask = new Runnable() {
        @Override
        public void run() {
            startFadeAnimation(seekMessageLayout, new AlphaAnimation(0.0f, 1.0f));
            startFadeAnimation(bottomControlBar, new AlphaAnimation(0.0f, 1.0f));
            seekMessageLayout.setVisibility(View.VISIBLE);
            bottomControlBar.setVisibility(View.VISIBLE);
            mHandler.postDelayed(hideSeekLayerTask, 200);
        }
    };

    /**
     * Hides the seek message and simple bar together, unless a gesture seek is marked as in
     * progress.
     */
    Runnable hideSeekLayerTask = new Runnable() {

        @Override
        public void run() {
            if (!gestureSeeking) {
                startFadeAnimation(seekMessageLayout, new AlphaAnimation(1.0f, 0.0f));
                startFadeAnimation(bottomControlBar, new AlphaAnimation(1.0f, 0.0f));
                seekMessageLayout.setVisibility(View.INVISIBLE);
                bottomControlBar.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Sizes the unlock button to the font-scaled dialog width and schedules its hide 2 s later.
     */
    private Runnable showUnlockTask = new Runnable() {

        @Override
        public void run() {
            View btnUnlock = findViewById(R.id.btn_unlock);
            startFadeAnimation(btnUnlock, new AlphaAnimation(0.0f, 1.0f));
            btnUnlock.setVisibility(View.VISIBLE);
            btnUnlock.getLayoutParams().width = getEqualizerDialogWidth();
            mHandler.postDelayed(hideUnlockTask, 2 * 1000);
        }
    };

    /**
     * Fades the unlock button out. showUnlockButton removes a pending copy first, which extends
     * the display time.
     */
    Runnable hideUnlockTask = new Runnable() {

        @Override
        public void run() {
            View btnUnlock = findViewById(R.id.btn_unlock);
            startFadeAnimation(btnUnlock, new AlphaAnimation(1.0f, 0.0f));
            btnUnlock.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Keeps the system bars in step with the top control bar on API 16+: shown bars use the layout
     * flags, hidden bars also hide the system navigation and status bars.
     */
    private ControlBar.BarAnimationListener barAnimationListener = new ControlBar.BarAnimationListener() {
        @Override
        public void onBarShown() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                applyImmersiveMode();
            }
        }

        @Override
        public void onBarHidden() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                hideSystemBars();
            }
        }
    };

    /**
     * Taken from playVideo's "true"/"false" strings and used by the next onPrepared to restore the
     * saved audio and subtitle choice.
     */
    private boolean restoreAudioTrack = false;
    private boolean restoreSubtitle = false;

    public VideoPlayerController() {
    }

    /**
     * Dispatches results by request code: 109 runs the stored play request, 10001 goes to the
     * purchase helper, and 110 returns from the cast activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG3, "onActivityResult(" + requestCode + "," + resultCode + ","  + data);

        switch (requestCode) {
            case 109:
                // The pending listener is the PlayRequest stored when storage permission was
                // permanently denied; posting it retries playback after the user returns.
                if (onActivityResultListener != null) mHandler.post(onActivityResultListener); // run pending task
                awaitingSettingsReturn = false;
                break;

            case 10001:
                // Ignored when no purchase helper was created or the activity is closing.
                if (iabUtil == null || isFinishing()) {
                    break;
                }

                // Pass on the activity result to the helper for handling
                if (iabUtil.handleActivityResult(requestCode, resultCode, data)) {
                    Log.d(TAG3, "onActivityResult handled by IABUtil.");
                }
                break;

            case 110:
                if (data != null) {
                    // Progress comes back on the 0..progressMax scale. For example, progress 40 of
                    // a 600000 ms video gives 0.4, so fastSeekTo(240000).
                    double percent = data.getIntExtra("progress", 0) / progressMax;
                    fastSeekTo((int) (getDuration() * percent));
                    castStarted = false;
                }
                break;
        }
    }

    public String getAudioNotSupportedString() {
        return getString(R.string.audio_not_support);
    }

    /**
     * Toast.setMargin takes fractions of the container size, so x and y offset the centred toast
     * by a share of the screen.
     */
    public void showToast (final String message, final int duration, final float x, final float y) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), message, duration);
                toast.setGravity(Gravity.CENTER, 0, 0);

                toast.setMargin(x, y);
                toast.show();
            }
        });
    }

    /**
     * Clears the percentage label that onPercentChanged fills.
     */
    @JavascriptInterface
    public void cleanTextPercent() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView textPercent = (TextView) findViewById(R.id.textPercent);
                if (textPercent != null)
                    textPercent.setText("");
            }
        });
    }

    /**
     * When the activity stops while not finishing, with the screen on and none of the exceptions
     * active, the video is stopped and the player closed. The exceptions are resume-from-home
     * being enabled, a pending settings return, and an active cast. The screen check lets a screen
     * lock keep the player open.
     */
    @Override
    public synchronized void onStop() {

        Log.v(TAG3, "onStop(): ");
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean screenOn = pm.isScreenOn();

        if (!isFinishing() && !getHufPalCore().isResumeVideoFromHome() && screenOn && !awaitingSettingsReturn && !castStarted) {
            stopVideo();
            super.onBackPressed();
        }
        // The volume observer registered in onCreate is removed here.
        getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
        super.onStop();
    }

    /**
     * Volume key changes are passed to the page, which decides how to react.
     */
    @Override
    public final void onVolumeChanged() {
        CallJSFunction("huf.pal.VideoPlayer.onVolumeKeyEvent", null);
    }

    /**
     * Paired with onPause. The video view resumes, playback is toggled back on when
     * resume-from-home is enabled, and the noisy-audio receiver is registered so onPause can
     * unregister it.
     */
    @Override
    public void onResume() {
        Log.v(TAG3, "onResume(): ");
        super.onResume();
        if (!interstitialVariation) {
            adBanner.resume();
        }
        videoView.onResume();

        if (!isFinishing() && getHufPalCore().isResumeVideoFromHome()) {
            Log.v(TAG3, "onResume(): !isFinishing(): ");
            playPauseVideo();
        }
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(getNoisyAudioReceiver(), filter);
        if (mediaRouter != null) mediaRouter.addCallback(routeSelector, routeCallback, 5);
    }

    /**
     * The route callback is removed before the superclass call. When the activity is not
     * finishing, playback is paused asynchronously with control updates.
     */
    @Override
    public void onPause() {
        Log.v(TAG3, "onPause(): ");
        if (mediaRouter != null) mediaRouter.removeCallback(routeCallback);

        super.onPause();
        videoView.onPause();
        if (!interstitialVariation) {
            adBanner.pause();
        }

        if (!isFinishing()) {
            Log.v(TAG3, "onPause(): !isFinishing(): ");
            pauseVideo();
        }
        // Unregisters the receiver that onResume registered; the two must stay paired.
        unregisterReceiver(getNoisyAudioReceiver());
    }

    /**
     * Logs cast analytics for ".mp4" files that ended without error, then releases the player,
     * ads, audio focus, phone listener and cached track lists.
     */
    @Override
    public void onDestroy() {
        Log.v(TAG3, "onDestroy");
        super.onDestroy();

        if (filePath != null && filePath.toLowerCase().endsWith(".mp4")) {
            if (castButton != null && errorCode == -1) {
                HashMap<String, String> castSituationMap = new HashMap<String, String>();
                // A visible cast button means a cast route was found during this session.
                if (castButton.getVisibility() == View.VISIBLE) {//Chrome Cast Device
                    castSituationMap.put("castSituation", (castUsed ? "Use Cast" : "No Use Cast"));
                } else {
                    castSituationMap.put("castSituation", "No Chrome Cast Device");
                }
                FlurryAnalytics.logEvent("[Cast]Video", castSituationMap);
            }
        }

        if (pipeController != null) {
            pipeController.setVideoPipeId("-1");
        }

        if (player != null) {
            MediaPlayerController mediaPlayer = player;
            Log.d("VideoPlayer", "VideoPlayer destroy");
            // The listener is cleared before release so no further player callbacks reach this
            // activity.
            mediaPlayer.setPlayState(PlayState.DESTROY);
            mediaPlayer.listener = null;
            // Without a player thread the media player is released directly; otherwise the release
            // is sent as a command and the thread's loop flag is cleared.
            if (mediaPlayer.playerThread == null) {
                mediaPlayer.releaseMediaPlayer();
            } else {
                MediaPlayerController.PlayerThread playerThread = mediaPlayer.playerThread;
                playerThread.sendCommand(MediaPlayerController.Command.RELEASE_MEDIAPLAYER, new String[0]);
                playerThread.running = false;
            }
            mediaPlayer.debugMode = false;
            mediaPlayer.debugMessages.clear();
            player = null;
        }

        if (iabUtil != null) {
            iabUtil.dispose();
            iabUtil = null;
        }
        if (adBanner != null) {
            adBanner.detachFrom(playerLayout);
        }

        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(playPauseTask);
        }

        if (gestureTutorial != null) {
            gestureTutorial.dismiss();
            gestureTutorial = null;
        }

        // Unregistering with LISTEN_NONE stops the call-state callbacks that PlayRequest
        // registered.
        if (telephonyManager != null && phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phoneStateListener = null;
            telephonyManager = null;
        }
        // Cached track lists are cleared last, together with the ringer receiver from onCreate.
        clearAudioTracks();
        clearSubtitles();
        unregRingerModeChangedReceiver();
    }

    /**
     * Saves the position to continue from
     * @param fileLocation The file location
     * @param duration The duration of the file
     * @param position The current position
     */
    @JavascriptInterface
    public void saveResumeInfo(final String fileLocation, final long duration, long position) {

        // The labelled block lets a zero position break out before the player's own resume save.
        // Locations beginning with "http:" skip the whole block, so nothing is saved for them.
        x:
        {
            if (fileLocation == null || !fileLocation.startsWith("http:")) {

                // The subtitle is saved by name, and stays "" when subtitleIndex is outside the
                // current list.
                String subtitleName = "";
                if (subtitleTracks != null) {

                    if (subtitleIndex >= 0 && subtitleTracks.size() > subtitleIndex)
                        subtitleName = subtitleTracks.get(subtitleIndex).name;
                }

                int audioTrackIndex = this.audioTrackIndex;

                VideoPositionPreferences appPreference = VideoPositionPreferences
                        .getInstance(this);

                // The saved position drops to 0 when the minimum is negative or the video is
                // shorter than the minimum in milliseconds. For example, a minimum of 60 with a
                // 45000 ms video gives 45000 < 60000, so the position becomes 0.
                long minimumDuration = appPreference.getResumeVideoMinimumDuration();
                if (minimumDuration < 0 || duration < minimumDuration * 1000) {
                    // The minimum duration is negative, or the duration is less than
                    // the minimum duration in milliseconds.
                    // Set the position to the start of the file.
                    position = 0l;
                }

                long size = 0;
                if (fileLocation != null) {

                    // The id derived from the path is the second key, next to the location, for
                    // all three saved values.
                    size = FileNames.idFromPath(fileLocation);

                    appPreference.saveResumePoint(fileLocation, size,
                            duration, position);

                    appPreference.saveResumeSubtitleName(fileLocation, size, subtitleName);

                    appPreference.saveResumeAudioTrackIndex(fileLocation, size, audioTrackIndex);
                }

                Log.d(TAG3, "huf.pal.VideoPlayer.saveResumePoint url = " + fileLocation
                        + "; duration = " + duration + "; position = " + position + "; size = " + size);

                // A zero position skips the player-side save below.
                if (position == 0)
                    break x;

                // The player saves the same position under a file name built from the location.
                String key = FileNames.toFileName(new String[] { fileLocation });
                player.saveResumePoint(position, key);
                return;
            }
        }
    }

    /**
     * An open menu is closed first. Otherwise playback stops and the screen either closes directly
     * or shows an end ad, as decided by the ad variation, whether the ad is due, and what has
     * loaded.
     */
    @Override
    @JavascriptInterface
    public void onBackPressed() {
        View view_menu = playerLayout.findViewById(R.id.view_menu);

        if (view_menu != null && view_menu.getVisibility() != View.GONE) {
            hideMenu();
        } else {
            Log.v(TAG3, "onBackPressed(): ");
            boolean interstitialAdIsReady;
            AppPreferences appPreferences = AppPreferences.getInstance(App.getAppContext());
            VideoPositionPreferences vPrefs = VideoPositionPreferences.getInstance(this);

            if (interstitialVariation) {
                // By the operator order this is true only when the product is not
                // activation-enabled-and-activated, AdMob is enabled in config, and the
                // AdMob-shown preference is set.
                interstitialAdIsReady = !(ProductActivation.isActivationEnabled() && ProductActivation.isProductActivated()
                        || !App.getBoolean(R.bool.CONFIG_ENABLE_ADMOB) || !appPreferences.isAdMobIsShown());

                long mTimePlaybackEnd = System.currentTimeMillis();
                Log.d(TAG3, "onBackPressed: (mTimePlaybackEnd - mTimePlaybackStart) = " + (mTimePlaybackEnd - playbackStartTime));
                Log.d(TAG3, "onBackPressed: (appPreference.getTimesOfPlaying() ==  " + vPrefs.getTimesOfPlaying());
                // The && binds first, so either condition alone marks the ad as due. For example,
                // with a trigger of 3 files, a play count of 2 is enough even for a short video.
                if (mTimePlaybackEnd - playbackStartTime > adTriggerDurationMs && playbackStartTime != 0 || vPrefs.getTimesOfPlaying() == appPreferences.getTriggerAdFiles() - 1)
                    adShown = true;

            } else {
                interstitialAdIsReady = true;
            }
            Log.d(TAG3, "onBackPressed: variation  " + adShown + interstitialVariation + interstitialAdIsReady);
            // The stop is posted, so it runs after this method returns and after any dialog setup
            // posted earlier.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (player != null)
                        player.stop(false);
                }
            });

            if (nativeVideoEndAd) {
                if (adShown && interstitialVariation && interstitialAdIsReady) {
                    // No native ad has loaded, so the screen closes without an ad.
                    if (fbAd == null && googleInstallAd == null && googleContentAd == null) {
                        super.onBackPressed();
                        return;
                    } else if (fbAd != null) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // The Facebook ad is shown in a two-button dialog whose negative
                                // action closes the player.
                                final TwoButtonDialog.TwoButtonParams params = new TwoButtonDialog.TwoButtonParams(VideoPlayerController.this);
                                com.facebook.ads.NativeAd nativeAd1 = fbAd;
                                LayoutInflater inflater;

                                inflater = (LayoutInflater) params.context
                                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                TwoButtonDialog dialog = new TwoButtonDialog(params.context, params);
                                View view = inflater.inflate(R.layout.native_ad_dialog, null);
                                if (view != null) {
                                    dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                    dialog.setContentView(view);

                                    MediaView nativeAdMedia = (MediaView) view.findViewById(R.id.ImageViewNativeAds);
                                    TextView nativeAdTitle = (TextView) view.findViewById(R.id.TextViewNativeAds);
                                    Button btnCall = (Button) view.findViewById(R.id.native_ad_call_to_action);
                                    View adChoiceHolder = view.findViewById(R.id.AdChoice);

                                    // Setting the Text
                                    btnCall.setText(nativeAd1.getAdCallToAction());
                                    btnCall.setVisibility(View.VISIBLE);
                                    nativeAdTitle.setText(nativeAd1.getAdTitle());

                                    nativeAdMedia.setNativeAd(nativeAd1);

                                    nativeAdMedia.setAutoplay(true);

                                    // Add adChoices icon
                                    if (params.adView == null || ((RelativeLayout) adChoiceHolder).indexOfChild(params.adView) == -1) {
                                        // The ad-choices view is added once to its holder; a
                                        // second dialog reuses the existing view.
                                        params.adView = new com.facebook.ads.AdChoicesView(params.context, nativeAd1);
                                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) params.adView.getLayoutParams();
                                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                        params.adView.setLayoutParams(layoutParams);
                                        ((RelativeLayout) adChoiceHolder).addView(params.adView);
                                    }

                                    view.setVisibility(View.VISIBLE);
                                    nativeAd1.registerViewForInteraction(view);
                                    // The ad is marked expired once registered, so the manager
                                    // will not serve it again.
                                    FacebookNativeAdManager.getInstance().markAdExpired(nativeAd1.getPlacementId());

                                    final Button closeBtn = (Button) view.findViewById(R.id.ad_dialog_close);
                                    if (closeBtn != null) {
                                        closeBtn.setText(R.string.Close);
                                        closeBtn.setOnClickListener(new com.torletro.huf4android.FbAdCloseListener(params, dialog));
                                    }
                                }

                                // Dismissing through the negative action finishes the back
                                // navigation that the ad dialog delayed.
                                params.negativeListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        VideoPlayerController.super.onBackPressed();
                                    }
                                };

                                dialog.ownerActivity = VideoPlayerController.this;
                                dialog.autoDismiss = true;
                                dialog.show();
                            }
                        });
                    } else if (googleInstallAd != null || googleContentAd != null) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                final OptionDialog.DialogParams params = new OptionDialog.DialogParams(VideoPlayerController.this);
                                // Copies are taken on the UI thread; the content ad is used when
                                // both Google ads have loaded.
                                final NativeContentAd googleContentAd1 = googleContentAd;
                                final NativeAppInstallAd googleInstallAd1 = googleInstallAd;
                                LayoutInflater inflater;

                                inflater = (LayoutInflater) params.context
                                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                OptionDialog dialog = new OptionDialog(params.context, params);
                                if (googleContentAd1 != null) {
                                    View view = inflater.inflate(R.layout.google_native_content_ad_dialog, null);

                                    if (view != null) {
                                        dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                        dialog.setContentView(view);

                                        final NativeContentAdView contentAdView = (NativeContentAdView) view
                                                .findViewById(R.id.nativeContentAdView);
                                        if (contentAdView != null) {
                                            contentAdView.setHeadlineView(contentAdView.findViewById(R.id.TextViewNativeAds));
                                            contentAdView.setImageView(contentAdView.findViewById(R.id.ImageViewNativeAds));
                                            contentAdView.setCallToActionView(contentAdView.findViewById(R.id.native_ad_call_to_action));
                                            ((TextView) contentAdView.getHeadlineView()).setText(googleContentAd1
                                                    .getHeadline());
                                            ((TextView) contentAdView.getCallToActionView()).setText(googleContentAd1.getCallToAction());

                                            contentAdView.getCallToActionView().setVisibility(View.VISIBLE);

                                            // The content ad may have no images, so the image view
                                            // is filled only when one exists.
                                            if (googleContentAd1.getImages().size() > 0) {
                                                ((ImageView) contentAdView.getImageView()).setImageDrawable(googleContentAd1.getImages().get(0)
                                                        .getDrawable());
                                            }
                                            // Assign native ad object to the native view.
                                            contentAdView.setNativeAd(googleContentAd1);
                                            contentAdView.setVisibility(View.VISIBLE);
                                        }

                                        final Button closeBtn = (Button) view.findViewById(R.id.ad_dialog_close);
                                        if (closeBtn != null) {
                                            closeBtn.setText(R.string.Close);
                                            closeBtn.setOnClickListener(new com.torletro.huf4android.GoogleContentCloseListener(params, dialog));
                                        }
                                    }
                                } else if (googleInstallAd1 != null) {
                                    View view = inflater.inflate(R.layout.google_native_install_ad_dialog, null);
                                    if (view != null) {
                                        dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                        dialog.setContentView(view);

                                        final NativeAppInstallAdView installAdView = (NativeAppInstallAdView) view
                                                .findViewById(R.id.nativeAppInstallAdView);
                                        if (installAdView != null) {
                                            installAdView.setHeadlineView(installAdView.findViewById(R.id.TextViewNativeAds));
                                            installAdView.setImageView(installAdView.findViewById(R.id.ImageViewNativeAds));
                                            installAdView.setCallToActionView(installAdView.findViewById(R.id.native_ad_call_to_action));
                                            ((TextView) installAdView.getHeadlineView()).setText(googleInstallAd1
                                                    .getHeadline());
                                            ((TextView) installAdView.getCallToActionView()).setText(googleInstallAd1.getCallToAction());

                                            // The install-ad branch reads the first image
                                            // directly, with no size check.
                                            installAdView.getCallToActionView().setVisibility(View.VISIBLE);
                                            ((ImageView) installAdView.getImageView()).setImageDrawable(googleInstallAd1.getImages().get(0)
                                                    .getDrawable());

                                            // Assign native ad object to the native view.
                                            installAdView.setNativeAd(googleInstallAd1);
                                            installAdView.setVisibility(View.VISIBLE);
                                        }

                                        TextView ad_dialog_close = (TextView) view.findViewById(R.id.ad_dialog_close);
                                        if (ad_dialog_close != null) {
                                            ad_dialog_close.setText(R.string.Close);
                                            ad_dialog_close.setOnClickListener(new com.torletro.huf4android.GoogleInstallCloseListener(params, dialog));
                                        }
                                    }
                                }

                                params.negativeListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        VideoPlayerController.super.onBackPressed();
                                    }
                                };

                                dialog.ownerActivity = VideoPlayerController.this;
                                dialog.autoDismiss = true;
                                dialog.show();
                            }
                        });
                    }
                    // The play counter is reset to trigger − 1 after a native ad is shown. The
                    // modulo check in onPrepared then fires again at 2·trigger − 1, for example 5
                    // for a trigger of 3.
                    vPrefs.setTimesOfPlaying(appPreferences.getTriggerAdFiles() - 1);
                }
                else {
                    super.onBackPressed();
                }
            } else {
                // In the interstitial path the screen closes first, and the ad is shown only if it
                // has finished loading.
                super.onBackPressed();

                if (interstitialAd != null && adShown && interstitialVariation && interstitialAdIsReady && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    vPrefs.setTimesOfPlaying(appPreferences.getTriggerAdFiles() - 1);
                }
            }
        }
    }

    @Override
    public final void registerExtraJavascriptInterface() {
        // Registers each native helper under the name the page script uses; the pipe controller is
        // also kept in a field for onDestroy.
        addJavascriptInterface(this, "HUFVIDEOCONTROLLER");
        addJavascriptInterface(new PipeManager(this), "HUFPIPEMANAGER");
        addJavascriptInterface(new DisplayUtils(this), "HUFPALSYSUTIL");
        pipeController = new PipeControllerBridge();
        addJavascriptInterface(pipeController, "HUFPIPECONTROLLER");
        addJavascriptInterface(new VersionInfo(), "HUFANDROIDPROFILE");
        addJavascriptInterface(VideoPositionPreferences.getInstance(this), "HUFPREFERENCESVIDEO");
        addJavascriptInterface(new NativeBridge(this), "HufUPnPDMSPlugin");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Consent is checked first; later code reads the GDPR flag before handling intent data and
        // ads.
        checkGdprConsent();

        // A purchase helper exists only for DTS purchase or bundle builds, and most IAP methods
        // return early when it is null.
        if (getHufPalCore().isEnabledDTSPurchase() || App.getBoolean(R.integer.CONFIG_IS_BUNDLE_VER)) {
            iabUtil = new IapDialogHelper(this);
        }

        AppPreferences appPreferences = AppPreferences.getInstance(VideoPlayerController.this);

        String adVariation = appPreferences.getAdVariation();
        // Any variation other than "Interstitial" turns on the banner overlay.
        if (!adVariation.equals("Interstitial")) {
            interstitialVariation = false;
        }

        String adType = appPreferences.getVideoEndAdType();
        if (!adType.equals("Interstitial")) {
            nativeVideoEndAd = true;
        }
        VideoPositionPreferences vPrefs = VideoPositionPreferences.getInstance(this);
        // The play-count trigger from app preferences is copied into the video preferences.
        vPrefs.setTriggerAdTimes(appPreferences.getTriggerAdFiles());
        adTriggerDurationMs = appPreferences.getTriggerAdDuration() * 60 * 1000;

        adShown = false;

        awaitingSettingsReturn = false;

        // Intent sent by sendPauseBroadcast to pause other music playback.
        musicPauseIntent = new Intent("com.android.music.musicservicecommand");
        musicPauseIntent.putExtra("command", "pause");

        CLMediaPlayerWrapper.Engine defaultEngine = CLMediaPlayerWrapper.Engine.AUTO;

        // A config value of "0" forces the Android player engine; any other value leaves AUTO.
        String clMediaPlayer_period = getString(R.string.CONFIG_CLMEDIAPLAYER);
        if ("0".equals(clMediaPlayer_period))
            defaultEngine = CLMediaPlayerWrapper.Engine.ANDROID_PLAYER;

        player = new MediaPlayerController(this, defaultEngine);

        // PlayerEvents receives every player callback and forwards it to the page.
        player.listener = new PlayerEvents();

        if (Integer.parseInt(getString(R.string.CONFIG_KEYBOARD)) == 1)
            keyboardManager = new MediaKeyRelay(this);

        // Ringer mode changes refresh the volume icon from the current stream level.
        regRingerModeChangedReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateVolumeIcon(volumeButton, getVolumeLevel());
            }
        });
        getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);

        Intent intent = getIntent();
        String intentAction = getIntent().getAction();

        String newPageParameters = "";
        // External "view" intents become a JSON page parameter for single playback. Without GDPR
        // consent the intent is dropped, and the page parameter stays "".
        if ("com.cooliris.media.action.REVIEW".equals(intentAction) || Intent.ACTION_VIEW.equals(intentAction)) {
            if (!AppPreferences.getInstance(VideoPlayerController.this).isGDPRAccepted()) {
                intent = null;
            }

            Uri uri = null;
            if (intent != null)
                uri = intent.getData();

            if (uri != null) {
                String rootPath;

                // File URIs pass their path; other schemes pass the whole URI string.
                if (uri.getScheme() != null
                        && uri.getScheme().equals("file"))
                    rootPath = uri.getPath();
                else
                    rootPath = uri.toString();
                newPageParameters = JSONObject.quote(rootPath);


                // Produces {"mediaResource": <quoted path>, "singlePlayback": true} as text.
                newPageParameters = "{\r\n" + "\t\t\"mediaResource\" : " + newPageParameters + ",\r\n" +
                        "\t\t\"singlePlayback\" : true"
                        + "\r\n}\r\n";
            }
        }
        // With no external media, the stored videoJson is used; it is then cleared so a later
        // launch cannot reuse it.
        pageParam = newPageParameters.equals("") ? HufHost.VideoJsonHolder.videoJson : newPageParameters;
        HufHost.VideoJsonHolder.videoJson = "";
        // initialize Display related properties
        initDisplayMetrics();

        // Knowing Device Profile
        forcedLowQualityDevices = new HashSet<DeviceProfile>();
        // Device profiles that are checked through isForcedLowQualityPlayback and isBoostRTSP.
        forcedLowQualityDevices.add(DeviceProfile.HTC_FLYER_P510E);
        forcedLowQualityDevices.add(DeviceProfile.HTC_FLYER_P512);
        boostRtspCodecs = new HashSet<DeviceProfile>();
        boostRtspCodecs.add(DeviceProfile.HTC_SENSATION_XE);
        boostRtspCodecs.add(DeviceProfile.ME863);
        boostRtspCodecs.add(DeviceProfile.GT_I9000);

        if (player != null) {
            videoView = (CLVideoView) findViewById(R.id.videoView);
            videoOverlayView = videoView.getOverlayView();
            videoView.setOverlayStretched(false);
            player.videoView = videoView;
            // Debug mode adds an info overlay and starts the player's debug thread, which
            // onDestroy turns off again.
            if (isDebugMode()) {
                ViewGroup debuggerView = (ViewGroup) getLayoutInflater().inflate(R.layout.view_videoplayer_debugger, null, false);
                addContentView(debuggerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                TextView tag = (TextView) debuggerView.findViewById(R.id.textViewDebugInfo);
                TextView msg = (TextView) debuggerView.findViewById(R.id.textViewDebug);
                MediaPlayerController mediaPlayer = player;
                MediaPlayerController.DebugInfoView debugInfoView = new MediaPlayerController.DebugInfoView(tag, msg);
                mediaPlayer.debugMode = true;
                mediaPlayer.debugInfoView = debugInfoView;
                if (mediaPlayer.debugMode) {
                    mediaPlayer.debugStartTime = System.currentTimeMillis();
                    mediaPlayer.new DebugThread().start();
                }
            }

            // Initialize Player UI
            playerLayout = findViewById(R.id.video_player_ui);
            if (Build.VERSION.SDK_INT > 11) {
                audioTrackDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
                subtitleTrackDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
            } else {
                audioTrackDialog = null;
                subtitleTrackDialog = null;
            }

            // Both bars use progressMax (100) as their maximum, so setTime's fraction times max
            // gives the position.
            seekBar = (SeekBar) playerLayout.findViewById(R.id.seekBar);
            seekBar.setMax((int) progressMax);
            simpleSeekBar = (SeekBar) playerLayout.findViewById(R.id.simpleSeekBar);
            simpleSeekBar.setMax((int) progressMax);

            seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));

            volumeButton = (ImageView) findViewById(R.id.imgVolume);
            volumeButton.setOnClickListener(new VolumeClickListener(VideoPlayerController.this));
            updateVolumeIcon(volumeButton, getVolumeLevel());

            fileNameText = (TextView) playerLayout.findViewById(R.id.layerFileName);

            currentTimeText = (TextView) playerLayout.findViewById(R.id.layerCurrentTime);
            seekTimeText = (TextView) playerLayout.findViewById(R.id.layerSeekTime);
            currentVolumeText = (TextView) playerLayout.findViewById(R.id.layerCurrentVolume);
            seekMessageLayout = (LinearLayout) playerLayout.findViewById(R.id.layerSeekMsg);
            volumeMessageLayout = (LinearLayout) playerLayout.findViewById(R.id.layerVolumeMsg);
            volumeIcon = (ImageView) playerLayout.findViewById(R.id.image_icon_volume);
            bottomControlBar = (ControlBar) playerLayout.findViewById(R.id.layerBottomSimpleUI);

            // The top and bottom bars share one touch listener, and the full-screen touch layer
            // gets the gesture listener that drives seek and volume drags.
            ControlTouchListener topTouchListener = new ControlTouchListener(VideoPlayerController.this);
            GestureTouchListener touchListener = new GestureTouchListener(VideoPlayerController.this);

            playerLayout.findViewById(R.id.layerTopUI).setOnTouchListener(topTouchListener);
            playerLayout.findViewById(R.id.layerBottomUI).setOnTouchListener(topTouchListener);
            playerLayout.findViewById(R.id.layerTouch).setOnTouchListener(touchListener);

            // The seek, volume and simple layers are hidden below through setControlsVisible, not
            // here.
            showControlDefault();

            // Subtitle and menu setup are nested inside the audio dialog branch, so on old SDKs
            // the overlay listener, immersive mode and bar animation listener are not set.
            if (audioTrackDialog == null) {
                Log.w(TAG3, "initUI() mSelectAudioView == null");
                audioTrackListener = null;
            } else {
                audioTrackListener = new AudioTrackClickListener(VideoPlayerController.this);
                audioTrackDialog.setTitle("Audio Tracks");
                audioTrackDialog.setCancelable(true);
                audioTrackDialog.setNeutralButton("Cancel", audioTrackListener);

                if (subtitleTrackDialog == null) {
                    Log.w(TAG3, "initUI() mSelectSubtitleView == null");
                    subtitleTrackListener = null;
                } else {
                    subtitleTrackListener = new SubtitleClickListener(VideoPlayerController.this);
                    subtitleTrackDialog.setTitle(getString(R.string.Subtitle_Tracks));
                    subtitleTrackDialog.setCancelable(true);
                    subtitleTrackDialog.setNeutralButton(getString(R.string.Cancel), subtitleTrackListener);

                    ImageButton btnMenu = (ImageButton) playerLayout.findViewById(R.id.ImageButtonMenu);
                    // The menu stays disabled until onPrepared finds more than one audio or
                    // subtitle track.
                    btnMenu.setEnabled(false);
                    videoOverlayView.setOnDrawnListener(new OverlayDrawnListener(this));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityListener(this));
                        applyImmersiveMode();
                    }

                    ControlBar topControlBar = (ControlBar) playerLayout.findViewById(R.id.layerTopUI);
                    topControlBar.setBarAnimationListener(barAnimationListener);
                }
            }

            // Sizes the resume page to the display and sets the crop buttons for the current
            // orientation.
            refreshLayoutSize();
            if (!interstitialVariation) {
                setupAdOverlay();
            }

            View btnUnlock = findViewById(R.id.btn_unlock);
            if (btnUnlock != null) {
                btnUnlock.setOnClickListener(new ControlClickListener(this));
            }

            // The tutorial is shown once per install, keyed by "Video_Gesture_Tutorial".
            if (gestureTutorial == null) {
                gestureTutorial = TutorialPage.showIfNotShown("Video_Gesture_Tutorial", VideoPlayerController.this, (RelativeLayout) playerLayout);
            } else {
                TutorialPage tutorial = gestureTutorial;
                RelativeLayout tutorialContainer = (RelativeLayout) playerLayout;
                if (!AppPreferences.getInstance(tutorial.context).isTutorialPageShown("Video_Gesture_Tutorial")) {
                    if (tutorial.parent != null && tutorial.view != null
                            && tutorial.parent.indexOfChild(tutorial.view) >= 0) {
                        tutorial.parent.removeView(tutorial.view);
                        tutorial.view.setOnTouchListener(null);
                    }
                    tutorial.parent = tutorialContainer;
                    if (tutorial.parent != null) {
                        tutorial.view = TutorialPage.inflateInto("Video_Gesture_Tutorial", tutorial.context, tutorial.parent);
                        // As in TutorialPage.showIfNotShown: a touch dismisses, the empty click
                        // listener keeps touches from the views beneath.
                        tutorial.view.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                tutorial.dismiss();
                                return false;
                            }
                        });
                        tutorial.view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {}
                        });
                    }
                }
            }
        }

        castButton = (ImageView) findViewById(R.id.imgCast);
        if (castButton != null) {
            castButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    // Nothing happens when no play-to URL can be built for the current media.
                    String playToUrl = CastHelper.getLocalPlayToUrlFromDMS(VideoPlayerController.this, mediaUrl, MediaType.Video);
                    if (playToUrl == null || playToUrl.length() == 0) {
                        return;
                    }

                    castStarted = true;
                    castUsed = true;
                    Intent intent = new Intent(VideoPlayerController.this, CastMainActivity.class);
                    intent.putExtra("mediaType", MediaType.Video.value);
                    intent.putExtra("playToUrl", playToUrl);
                    intent.putExtra("filePath", filePath);
                    intent.putExtra("title", fileNameText.getText());
                    intent.putExtra("duration", getDuration());
                    // Progress is sent on the 0..100 seek bar scale, and result 110 returns it on
                    // that scale.
                    intent.putExtra("progress", seekBar.getProgress());
                    startActivityForResult(intent, 110);
                }
            });
        }
        mediaRouter = MediaRouter.getInstance(getApplicationContext());
        // Only routes that support remote playback are watched.
        routeSelector = new MediaRouteSelector.Builder().addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build();
        routeCallback = new RouteCallback();

        // Cast state starts fresh each time the activity is created.
        castStarted = false;
        castRouteAvailable = false;
        castUsed = false;
    }

    private void initDisplayMetrics() {
        Display display = getWindowManager().getDefaultDisplay();
        // From API 17 the real size, which includes the system bars, is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            displaySize = FileNames.getRealDisplaySize(display);
        else
            display.getSize(displaySize);

        int maxVolumeLevelTmp = getMaxVolumeLevel();
        if (maxVolumeLevelTmp > 0) {
            maxVolumeLevel = maxVolumeLevelTmp;
            // One volume step per display height divided by the maximum level. For example, 1080
            // px tall with a maximum of 15 gives 72 px per step. With no audio manager, the steps
            // stay 1 px.
            volumeStepPx = displaySize.y * 1 / maxVolumeLevel;
        }
        // Half the width, in pixels per second, is the fast-swipe threshold.
        swipeSpeedThreshold = (int)(displaySize.x * 0.5);
    }

    final void showUnlockButton() {
        // Removing the pending hide first means a second tap extends the display instead of hiding
        // it early.
        this.mHandler.removeCallbacks(hideUnlockTask);

        if (findViewById(R.id.btn_unlock).getVisibility() != View.VISIBLE)
            this.mHandler.post(showUnlockTask);
        else
            this.mHandler.postDelayed(hideUnlockTask, 2 * 1000);

    }

    /**
     * Re-applies layout that depends on orientation: crop mode, subtitle padding, the menu flyout,
     * resume page backgrounds, the ad overlay and the gesture metrics.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.w(TAG3, "onConfigurationChanged " + newConfig.toString());
        super.onConfigurationChanged(newConfig);
        if (player == null) {
            return;
        }

        //only Vertical screen need to set back.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && videoView.getDisplayAspectRatio() != 0.0) {
            // Portrait drops any crop aspect ratio back to 0, which is the plain fit.
            videoView.setDisplayAspectRatio(0.0);
        }

        player.refreshLayout();

        if (videoView != null) {
            // SSA/ASS subtitles carry their own placement, so they get no padding and no
            // stretching.
            if (isSubStationAlphaSubtitle(subtitleIndex)) {
                videoView.setOverlayStretched(false);
                setSubtitlePadding(0.0f);
            } else {
                videoView.setOverlayStretched(true);
                // Landscape pads by 6% of the shorter side, portrait by 15% of the longer side.
                // For example, 1920×1080 gives 64.8 px in landscape and 288 px in portrait.
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (videoView.getHeight() > videoView.getWidth()) {
                        setSubtitlePadding(videoView.getWidth() * 0.06f);
                    } else {
                        setSubtitlePadding(videoView.getHeight() * 0.06f);
                    }
                } else {
                    if (videoView.getHeight() > videoView.getWidth()) {
                        setSubtitlePadding(videoView.getHeight() * 0.15f);
                    } else {
                        setSubtitlePadding(videoView.getWidth() * 0.15f);
                    }
                }
            }
        }

        if (playerLayout != null) {
            View menuFlyouView = playerLayout.findViewById(R.id.view_menu_flyout);
            if (menuFlyouView != null) {
                if (menuFlyouView.getVisibility() == View.VISIBLE) {
                    ViewGroup.LayoutParams params = menuFlyouView.getLayoutParams();
                    LinearLayout.LayoutParams paramsLinear = (LinearLayout.LayoutParams)params;
                    // An open flyout takes the configured weight before the menu is closed.
                    paramsLinear.weight = App.getInteger(R.integer.videoplayer_menu_weight);

                }
                hideMenu();
            }
        }

        if (playerLayout != null) {
            View resumeView = playerLayout.findViewById(R.id.view_resume);
            if (resumeView != null && resumeView.getVisibility() == View.VISIBLE) {
                View viewResumeDefaultFrame = resumeView.findViewById(R.id.view_resume_default_frame);
                // Clearing the background first makes the view reload the drawable for the new
                // orientation.
                viewResumeDefaultFrame.setBackgroundResource(0);
                viewResumeDefaultFrame.setBackgroundResource(R.drawable.bg_resume_full);

                View viewResumeMaskFrame = resumeView.findViewById(R.id.view_resume_mask_frame);
                viewResumeMaskFrame.setBackgroundResource(0);
                viewResumeMaskFrame.setBackgroundResource(R.drawable.bg_resume);

                LinearLayout.LayoutParams paramsButton = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, getResources().getInteger(R.integer.videoplayer_resume_button_weight));
                resumeView.findViewById(R.id.layout_resume).setLayoutParams(paramsButton);
                resumeView.findViewById(R.id.layout_restart).setLayoutParams(paramsButton);

                LinearLayout.LayoutParams paramsLeft = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, getResources().getInteger(R.integer.videoplayer_resume_left_mergin_weight));
                resumeView.findViewById(R.id.view_resume_mergin_left).setLayoutParams(paramsLeft);

                LinearLayout.LayoutParams paramsBottom = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, getResources().getInteger(R.integer.videoplayer_resume_background_bottom_weight));
                resumeView.findViewById(R.id.view_resume_frame_mergin_bottom).setLayoutParams(paramsBottom);
            }
        }
        refreshLayoutSize();

        if (playerLayout != null && !interstitialVariation) {
            // The old ad view is removed and a new one inflated from the current orientation's
            // layout before the overlay is attached again.
            adBanner.detachFrom(playerLayout);
            View adLayout = playerLayout.findViewById(R.id.layout_advertisement);
            if (adLayout != null) {
                ViewGroup parent = (ViewGroup) adLayout.getParent();
                if (parent != null) parent.removeView(adLayout);
            }

            // Re-inflate an observing ad view in response to orientation changes.
            ViewGroup mainLayout = (ViewGroup) playerLayout;
            View observerView = getLayoutInflater().inflate(R.layout.view_admob_videoplayer, mainLayout, false);
            mainLayout.addView(observerView);

            setupAdOverlay();

            if (canShowControls()) {
                showControlsIfAllowed();
            }
        }

        // Display size, volume step and swipe threshold are recomputed for the new orientation.
        initDisplayMetrics();
    }

    final boolean isResumePageShown() {
        if (playerLayout == null) { return false; }
        View view = playerLayout.findViewById(R.id.view_resume);
        return (view != null && view.getVisibility() == View.VISIBLE);
    }

    private void refreshLayoutSize() {
        if (playerLayout == null) {
            return;
        }

        // Uses the host's display size; its aspect decides whether crop buttons appear.
        Point posDisplay = getHufPalCore().getDisplaySize();

        View viewResume = playerLayout.findViewById(R.id.view_resume);
        if (viewResume != null) {
            viewResume.getLayoutParams().width = posDisplay.x;
            viewResume.getLayoutParams().height = posDisplay.y;
        }
        updateCropToFillButton(videoView.getDisplayAspectRatio(), posDisplay.x > posDisplay.y);
    }

    /**
     * Rebuilds the audio radios only while the menu is visible; onAudioStreamChanged and the IAP
     * handler call this.
     */
    public void refreshAudioMenu() {
        View viewMenu = playerLayout.findViewById(R.id.view_menu);
        if (viewMenu != null) {
            if (viewMenu.getVisibility() == View.VISIBLE) {
                updateAudioTrackMenu();
            }
        }
    }

    /**
     * Asks the purchase helper to re-check status; nothing happens without the helper.
     */
    public void notifyDtsPurchase(boolean closeAd) {
        if (iabUtil == null)
            return;

        iabUtil.checkPurchaseStatus(closeAd);
    }

    @Override
    public void handleIAPNoAction() {
        refreshAudioMenu();
    }

    @Override
    public void handleIAPUpgradeAction() {
        // After an upgrade the source that was waiting is reloaded so the new features apply.
        if (null != player.pendingSource) {
            player.stop(false);
            player.loadMedia(player.pendingSource, player.pendingTitle);
        }
    }

    @Override
    public void handleIAPCheckGoogleAccountAction() {
        onBackPressed();
    }

    /**
     * Rebuilds one radio per audio track, with spacer views between them. The section is shown
     * only when there is more than one track.
     */
    private void updateAudioTrackMenu() {
        Log.d(TAG3, "initAudioTrackOptions mAudioStreamCurrIdx = " + audioTrackIndex);
        RadioGroup group = (RadioGroup) playerLayout.findViewById(R.id.RadioGroupAudioTrack);
        group.removeAllViews();
        // Track names are loaded lazily the first time the menu opens.
        if (null == audioTrackNames) {
            loadAudioTracks();
        }

        if (null != audioTrackNames && audioTrackNames.length > 1) {
            for ( int i = 0; i < audioTrackNames.length; ++i)
            {
                ViewGroup.LayoutParams reLayoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (i != 0)
                {
                    View view = new View(this);
                    view.setLayoutParams(reLayoutParam);
                    group.addView(view);
                }
                RadioButton radio = createMenuRadioButton();
                radio.setPadding(radio.getPaddingLeft() + 10, 10, radio.getPaddingRight(), 10);
                radio.setHeight((int) getResources().getDimension(R.dimen.f45dp));
                radio.setText(audioTrackNames[i]);
                radio.setEllipsize(TextUtils.TruncateAt.valueOf("MIDDLE"));
                radio.setSingleLine(true);

                group.addView(radio);
                // The radio is checked before its listener is bound, so marking the current track
                // does not trigger a new selection.
                if (i == audioTrackIndex) {
                    radio.setChecked(true);
                }
                bindAudioTrackListener(radio, i);
            }

            playerLayout.findViewById(R.id.viewAudioTracksMenu).setVisibility(View.VISIBLE);
            group.setVisibility(View.VISIBLE);

        } else {
            playerLayout.findViewById(R.id.viewAudioTracksMenu).setVisibility(View.GONE);
        }
    }

    /**
     * Builds the shared menu radio style: custom drawable, full width, white text.
     */
    private RadioButton createMenuRadioButton() {
        RadioButton radio = new RadioButton(this);
        ViewGroup.LayoutParams reLayoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        radio.setButtonDrawable(R.drawable.state_radio_btn);
        radio.setLayoutParams(reLayoutParam);
        radio.setTextColor(Color.argb(255, 255, 255, 255));
        return radio;
    }

    /**
     * Returns true for "application/x-ssa" or "application/x-ass" tracks. Out-of-range indexes and
     * the "None" entry return false.
     */
    boolean isSubStationAlphaSubtitle(int subtitleIndex){
        boolean isSubStationAlpha = false;
        if(subtitleIndex >= 0 && subtitleTracks != null && subtitleTracks.size() > subtitleIndex){
            try{
                String MIMEType = subtitleTracks.get(subtitleIndex).mimeType;
                Log.d(TAG3, "[isSRTSubtitle] MIMEType = "+MIMEType);
                if("application/x-ssa".equals(MIMEType)||
                        "application/x-ass".equals(MIMEType)){
                    isSubStationAlpha=true;
                }
            }
            catch (Exception e)
            {
                Log.w(TAG3, "[isSubStationAlphaSubtitle] Exception e = "+e);
                isSubStationAlpha=false;
            }
        }
        return isSubStationAlpha;
    }

    void setSubtitlePadding(float bottomPadding) {
        if(videoView == null){
            return;
        }
        // Starts from the overlay's current style and adds the padding, a black shadow and a
        // stroke.
        VideoOverlayStyle.Builder builder = new VideoOverlayStyle.Builder();
        VideoOverlayStyle videoOverlayStyle = builder
        .inheritViewStyles(videoView.getOverlayView())
        .setPaddingBottom(bottomPadding)
        .setShadowLayer(5.0f, 0.0f, 0.0f, Color.BLACK)
        .setStrokeWidth(3.0f)
        .build();

        videoView.setOverlayStyle(videoOverlayStyle);
    }

    /**
     * The choice is recorded even before it applies; after completion or without a player it
     * becomes audioTrackIndex directly, otherwise only if the player accepts the track.
     */
    private void bindAudioTrackListener(RadioButton button, final int index)
    {
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(
                    CompoundButton buttonView,
                    boolean isChecked) {
                if (isChecked)
                {
                    selectedAudioIndex = index;
                    if (player == null || PlayState.PLAYBACK_COMPLETED == player.getPlayState())
                    {
                        audioTrackIndex = selectedAudioIndex;
                        return;
                    }

                    boolean isSelected = player.selectAudioTrack(audioTrackIds.get(selectedAudioIndex));
                    if (isSelected)
                        audioTrackIndex = selectedAudioIndex;
                }
            }

        });
    }

    /**
     * Layout click handler; behaves as the back key does.
     */
    public void clickBackButton(View view) {
        onBackPressed();
    }

    @JavascriptInterface
    public void hideMenu() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // A missing menu still refreshes the controls.
                if (playerLayout == null) return;
                View viewMenu = playerLayout.findViewById(R.id.view_menu);
                if (viewMenu == null) {
                    showControlsIfAllowed();
                    return;
                }
                // Controls are re-evaluated only when the menu was actually open.
                if (viewMenu.getVisibility() != View.GONE) {
                    viewMenu.setVisibility(View.GONE);
                    showControlsIfAllowed();
                }
            }
        });
    }

    public void toggleCropToFill(View v) {
        Point posDisplay = getHufPalCore().getDisplaySize();
        boolean landscape = posDisplay.x > posDisplay.y;
        // The player returns the new aspect ratio, which decides which of the two buttons shows.
        double newAspectRatio = player.toggleCropToFill();
        updateCropToFillButton(newAspectRatio, landscape);
    }

    /**
     * Ratio 0 is the plain fit, so landscape offers the crop button; otherwise it offers the
     * letterbox button. Portrait hides both.
     */
    public void updateCropToFillButton(double aspectRatio, boolean landscape) {
        if (landscape) {
            if (aspectRatio == 0.0) {
                playerLayout.findViewById(R.id.ImageButtonLetterbox).setVisibility(View.GONE);
                playerLayout.findViewById(R.id.ImageButtonCrop).setVisibility(View.VISIBLE);
            } else {
                playerLayout.findViewById(R.id.ImageButtonLetterbox).setVisibility(View.VISIBLE);
                playerLayout.findViewById(R.id.ImageButtonCrop).setVisibility(View.GONE);
            }
        } else {
            playerLayout.findViewById(R.id.ImageButtonLetterbox).setVisibility(View.GONE);
            playerLayout.findViewById(R.id.ImageButtonCrop).setVisibility(View.GONE);
        }
    }

    /**
     * Opens the options menu: positions the flyout, rebuilds the audio and subtitle radios and
     * shows the control bars.
     */
    public void clickMenuButton(View view) {
        final View viewMenu = playerLayout.findViewById(R.id.view_menu);
        // Tapping outside the flyout closes the menu.
        viewMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideMenu();
            }
        });
        viewMenu.setVisibility(View.VISIBLE);

        View menuFlyouView = playerLayout.findViewById(R.id.view_menu_flyout);
        if (menuFlyouView != null) {
            Point posDisplay = getHufPalCore().getDisplaySize();
            Point posWindow = getHufPalCore().getWindowSize();

            int marginForVideoPlayer = getResources().getDimensionPixelSize(R.dimen.video_player_menu_margin_bottom);
            int marginForVideoPlayerRight = getResources().getDimensionPixelSize(R.dimen.video_player_menu_margin_right);
            ViewGroup.LayoutParams currentParams = menuFlyouView.getLayoutParams();
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) currentParams;
            // The margins add the window-minus-display difference, such as a navigation bar, to
            // the configured margins.
            params.bottomMargin = (posWindow.y - posDisplay.y) + marginForVideoPlayer;
            params.rightMargin = (posWindow.x - posDisplay.x) + marginForVideoPlayerRight;
            // In portrait the flyout starts a third of the screen height down; for example, 1920
            // px gives a 640 px top margin.
            int isTwoThirdComfortZone = getResources().getDisplayMetrics().heightPixels / 3;
            isTwoThirdComfortZone = isTwoThirdComfortZone * 1;

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                params.topMargin = isTwoThirdComfortZone;
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                params.topMargin = getResources().getDimensionPixelSize(R.dimen.video_player_menu_margin_top_land);
            }
            menuFlyouView.setLayoutParams(params);
        }

        updateAudioTrackMenu();

        RadioGroup group = (RadioGroup) playerLayout.findViewById(R.id.RadioGroupSubtitles);
        group.removeAllViews();

        if (null == subtitleTracks) {
            loadSubtitles();
        }

        if (null != subtitleTracks && subtitleTracks.size() > 1) {
            // With real tracks present, an unset index selects the last entry, which is "None".
            if(subtitleIndex == -1) {
                subtitleIndex = subtitleTracks.size() - 1;
            }

            for (int i = 0; i < subtitleTracks.size(); ++i)
            {
                ViewGroup.LayoutParams reLayoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (i != 0)
                {
                    View separator = new View(this);
                    separator.setLayoutParams(reLayoutParam);
                    group.addView(separator);
                }
                RadioButton radio = createMenuRadioButton();
                radio.setPadding(radio.getPaddingLeft() + 10, 10, radio.getPaddingRight(), 10);
                radio.setHeight((int) getResources().getDimension(R.dimen.f45dp));
                radio.setText(subtitleTracks.get(i).label);
                radio.setEllipsize(TextUtils.TruncateAt.valueOf("MIDDLE"));
                radio.setSingleLine(true);
                // Each subtitle radio gets its own listener that carries its list index.
                radio.setOnCheckedChangeListener(new SubtitleCheckedListener(this, i));
                group.addView(radio);
                if (subtitleIndex == i) {
                    radio.setChecked(true);
                }

            }

            TextView subtitleTextView = (TextView) playerLayout.findViewById(R.id.textSubtitle);
            // The subtitle heading uses a middle background when the audio section sits above it,
            // and a top background otherwise.
            if(audioTrackNames != null && audioTrackNames.length > 1){
                subtitleTextView.setBackgroundResource(R.drawable.subtitle_selection_titlte_bg_medium);
            }else{
                subtitleTextView.setBackgroundResource(R.drawable.subtitle_selection_titlte_bg_top);
            }
            playerLayout.findViewById(R.id.viewSubtitleMenu).setVisibility(View.VISIBLE);
            group.setVisibility(View.VISIBLE);
        } else {
            // With no real subtitles, an unset index becomes 0.
            if(subtitleIndex == -1){
                subtitleIndex = 0;
            }
            playerLayout.findViewById(R.id.viewSubtitleMenu).setVisibility(View.GONE);
        }

        if (!interstitialVariation) {
            adBanner.hideAd(true);
        }
        // The banner is hidden first, then the bars are shown around the menu.
        setControlsVisible(true);
    }

    public void clickPrevButton(View view) {

        AppPreferences appPreferences = AppPreferences.getInstance(App.getAppContext());
        VideoPositionPreferences vPrefs = VideoPositionPreferences.getInstance(this);

        // When the counter sits at trigger − 1, a manual skip steps it back. The next onPrepared
        // then returns it to trigger − 1 instead of moving past the trigger.
        if (vPrefs.getTimesOfPlaying() == appPreferences.getTriggerAdFiles() - 1) {
            vPrefs.setTimesOfPlaying(vPrefs.getTimesOfPlaying() - 1);
        }

        // The page handles the move; "-1" steps back one video.
        CallJSFunction("huf.pal.VideoPlayer.Next", new String[]{"-1", "true"});

    }

    public void clickNextButton(View view) {

        AppPreferences appPreferences = AppPreferences.getInstance(App.getAppContext());
        VideoPositionPreferences vPrefs = VideoPositionPreferences.getInstance(this);

        if (vPrefs.getTimesOfPlaying() == appPreferences.getTriggerAdFiles() - 1) {
            vPrefs.setTimesOfPlaying(vPrefs.getTimesOfPlaying() - 1);
        }

        // "1" steps forward one video.
        CallJSFunction("huf.pal.VideoPlayer.Next", new String[]{"1", "true"});

    }

    /**
     * Play and pause both go through the page's PlayPause toggle.
     */
    public void clickPlayButton(View view) {
        CallJSFunction("huf.pal.VideoPlayer.PlayPause", null);
    }

    public void clickPauseButton(View view) {
        CallJSFunction("huf.pal.VideoPlayer.PlayPause", null);
    }

    private void loadAudioTracks() {
        clearAudioTracks();

        // Names and ids are fetched together so the two lists stay parallel.
        audioTrackNames = player.getAudioTrackNames();
        audioTrackIds = player.getAudioTrackIds();
    }

    private void clearAudioTracks() {
        if (null != audioTrackNames) {
            audioTrackNames = null;
        }
        if (null != audioTrackIds) {
            audioTrackIds.clear();
            audioTrackIds = null;
        }
    }

    /**
     * Rebuilds the subtitle list from the player and appends the "None" entry at the end.
     */
    @SuppressLint("InlinedApi")
    private void loadSubtitles() {
        Log.i(TAG3, "getSubtitleFileInfo");
        clearSubtitles();

        subtitleTracks = player.getSubtitleTracks();

        // A null list from the player stays null, so the menu hides the subtitle section.
        if (null != subtitleTracks)
        {
            // "None" entry at the end of the list
            subtitleTracks.add(new MediaTrack("", getString(R.string.None), 3, "", 0));
        }
    }

    private void clearSubtitles()
    {
        if (null != subtitleTracks)
        {
            subtitleTracks.clear();
            subtitleTracks = null;
        }
    }

    /**
     * The new count is stored at once; the buttons update on the UI thread.
     */
    @JavascriptInterface
    public void updateVideoCount(final int videoCount2) {
        videoCount = videoCount2;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (playerLayout == null) return;
                playerLayout.findViewById(R.id.ImageButtonNext).setEnabled(videoCount > 1);
                playerLayout.findViewById(R.id.ImageButtonPrevious).setEnabled(videoCount > 1);
            }
        });
    }

    public boolean isGestureSeeking() {
        return gestureSeeking;
    }

    @JavascriptInterface
    public void hideResumePage() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                View resumeView = playerLayout.findViewById(R.id.view_resume);
                if (resumeView != null) {
                    resumeView.setVisibility(View.GONE);
                }
                // The listeners are detached after hiding the page.
                Button resumeTopBackButton = (Button) resumeView.findViewById(R.id.resume_top_back_button);
                resumeTopBackButton.setOnClickListener(null);
                Button btnResume = (Button) resumeView.findViewById(R.id.btn_resume);
                btnResume.setOnClickListener(null);
            }
        });
    }

    /**
     * Shows the resume prompt with title, position and cached frame. Its buttons report "true"
     * (resume) or "false" (restart) to the page.
     */
    @JavascriptInterface
    public void showResumePage(final String resumePosition, final String filePath, final String videTitle) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                final View resumeView = playerLayout.findViewById(R.id.view_resume);
                if (resumeView == null) return;
                resumeView.setVisibility(View.VISIBLE);
                // A touch listener returning false lets the click listener below run, and that
                // empty click stops touches from reaching the player layers beneath.
                resumeView.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }
                });
                resumeView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                    }
                });
                Button resumeTopBackButton = (Button) resumeView.findViewById(R.id.resume_top_back_button);
                resumeTopBackButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CallJSFunction("huf.pal.VideoPlayer.Stop", null);
                    }
                });

                final Button btnResume = (Button) resumeView.findViewById(R.id.btn_resume);
                btnResume.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Each button hides the page and removes its own listener before answering
                        // the page, so a second tap does nothing.
                        resumeView.setVisibility(View.GONE);
                        btnResume.setOnClickListener(null);
                        String[] args = {"true"};
                        CallJSFunction("huf.pal.VideoPlayer.onResumePageCallback", args);

                        applyImmersiveMode();
                    }
                });
                final Button btnRestart = (Button) resumeView.findViewById(R.id.btn_restart);
                btnRestart.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        resumeView.setVisibility(View.GONE);
                        btnRestart.setOnClickListener(null);
                        String[] args = {"false"};
                        CallJSFunction("huf.pal.VideoPlayer.onResumePageCallback", args);

                        applyImmersiveMode();
                    }
                });
                TextView videTitleView = (TextView) resumeView.findViewById(R.id.resume_textview);
                videTitleView.setText(videTitle);
                TextView resumePositionView = (TextView) resumeView.findViewById(R.id.resume_position_textview);
                resumePositionView.setText(getString(R.string.from) + " " + resumePosition);

                String key = FileNames.toFileName(new String[] { filePath } );
                File cacheDir = new File(FileNames.getCacheDir(VideoPlayerController.this), "FrameCapture");
                if (cacheDir.exists()) {
                    File frameFile = new File(cacheDir, key + ".png");
                    Log.d(TAG3, "showResumePage frameFile = " + frameFile);
                    // With no frame the image is made invisible; if the cache directory is
                    // missing, the image view is left as it was.
                    if (frameFile.exists()) {
                        Bitmap frame = BitmapFactory.decodeFile(frameFile.getPath());
                        ImageView image = (ImageView) resumeView.findViewById(R.id.view_resume_frame);
                        image.setVisibility(View.VISIBLE);
                        image.setImageBitmap(frame);
                    } else {
                        Log.d(TAG3, "showResumePage !frameFile.exists()");
                        ImageView image = (ImageView) resumeView.findViewById(R.id.view_resume_frame);
                        image.setVisibility(View.INVISIBLE);
                    }
                }
                // Immersive flags are re-applied; with the resume page visible they also hide the
                // status bar.
                applyImmersiveMode();
            }
        });
    }

    /**
     * Logs only, and only when not disabled.
     */
    @JavascriptInterface
    public void resetUI() {
        if (disabled) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG3, "resetUI");
            }
        });
    }


    @JavascriptInterface
    public void setVolume(final String position) {
        if (disabled) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG3, "setVolume: position: " + position);
                CallJSFunction("huf.pal.VideoPlayer.onVolumeChange", null);
                // position is parsed as a stream volume level for the icon.
                updateVolumeIcon(volumeButton, Integer.parseInt(position));
            }
        });

    }

    /**
     * Updates the time labels and seek bars from the page's strings, then checks whether the end
     * ad should start loading.
     */
    @JavascriptInterface
    public void setTime(final String currentTime1, final String totalTime1, final String percent1) {
        if (disabled) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (playerLayout == null) return;
                // An invalidate is requested while the bars are up, so they redraw with the new
                // time.
                if (isControlBarShowUp())
                    playerLayout.findViewById(R.id.video_player_ui).invalidate();

                // After completion the updates stop, so the bars stay at full.
                if (completed) {
                    return;
                }

                TextView curTimeLabel1 = (TextView) playerLayout.findViewById(R.id.textViewCurrent);
                if( curTimeLabel1 != null)  curTimeLabel1.setText(currentTime1);
                TextView curTimeLabel2 = (TextView) playerLayout.findViewById(R.id.textViewDuration);
                if( curTimeLabel2 != null)  curTimeLabel2.setText(totalTime1);

                try
                {
                    // percent1 is a fraction: "0.25" puts both bars at 25 of 100. A string that
                    // does not parse is logged and skipped.
                    double percent = Double.valueOf(percent1);
                    seekBar = (SeekBar) playerLayout.findViewById(R.id.seekBar);
                    seekBar.setProgress((int) (seekBar.getMax() * percent));
                    simpleSeekBar = (SeekBar) playerLayout.findViewById(R.id.simpleSeekBar);
                    simpleSeekBar.setProgress((int) (simpleSeekBar.getMax() * percent));

                } catch (Exception e ) {
                    Log.e(TAG3, "Cannot setTime", e);
                }

            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs once playback is within adPreloadLeadMs of the trigger time, and only in
                // the interstitial variation after a video has been prepared.
                if (interstitialVariation && System.currentTimeMillis() - playbackStartTime > adTriggerDurationMs - adPreloadLeadMs && playbackStartTime != 0) {
                    if (nativeVideoEndAd || interstitialAd != null) {
                        // Native mode with an ad already loaded, or an interstitial already
                        // created, does nothing; native mode without an ad starts a preload.
                        if (!nativeVideoEndAd || fbAd != null || googleContentAd != null || googleInstallAd != null) {
                            return;
                        } else {
                            preloadNativeAd(VideoPlayerController.this);

                            return;
                        }
                    } else {
                        Log.d(TAG3, "near the point of trigger interstitial ad, preload advertisment");
                        // The interstitial is created once and loads in the background, ready for
                        // onBackPressed.
                        interstitialAd = new InterstitialAd(VideoPlayerController.this);
                        AppPreferences appPreferences = AppPreferences.getInstance(App.getAppContext());
                        String adID = appPreferences.gePlaybackInterstitailID();

                        interstitialAd.setAdUnitId(adID);

                        AdRequest adRequest = AdMobBanner.createAdRequest();

                        interstitialAd.loadAd(adRequest);

                        interstitialAd.setAdListener(new LoggingAdListener(VideoPlayerController.this));

                    }
                }
            }
        });
    }

    /**
     * Shows or hides the loading layer from the handler.
     */
    @JavascriptInterface
    public void toggleLoading(final boolean show) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG3, "toggleLoading: show: " + show);
                if (show) {
                    findViewById(R.id.layerLoading).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.layerLoading).setVisibility(View.GONE);
                }
            }
        });
    }

    @JavascriptInterface
    public void showControlHQ() {
        if (disabled) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (playerLayout == null) return;
            }
        });
    }

    @JavascriptInterface
    public void showControlDefault() {
        if (disabled) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (playerLayout == null) return;
            }
        });
    }

    @JavascriptInterface
    public void showControlLocal() {
        if (disabled) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (playerLayout == null) return;
            }
        });
    }

    @JavascriptInterface
    public void togglePlayPause(final boolean isPlay) {
        if (disabled) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (playerLayout == null) return;
                Log.v(TAG3, "togglePlayPause: isPlay: " + isPlay);
                // The Pause and Play buttons swap visibility based on isPlay.
                playerLayout.findViewById(R.id.ImageButtonPause).setVisibility(isPlay ? View.GONE : View.VISIBLE);
                playerLayout.findViewById(R.id.ImageButtonPlay).setVisibility(isPlay ? View.VISIBLE : View.GONE);
            }
        });

    }

    /**
     * Starts with the seek, volume and simple layers hidden.
     */
    @Override
    public void onAttachedToWindow() {
        Log.i(TAG3, "onAttachedToWindow");
        setControlsVisible(false);
    }

    /**
     * Reads the top bar's shown state; the bottom bar is assumed to match.
     */
    @JavascriptInterface
    public boolean isControlBarShowUp() {
        return ((ControlBar) playerLayout.findViewById(R.id.layerTopUI)).shown;
    }

    /**
     * Sets both bars and hides the seek, volume and simple layers; it does nothing while the
     * screen is locked.
     */
    void setControlsVisible(boolean isVisible)  {
        if (locked) {
            return;
        }
        bringPlayerToFront();

        ((ControlBar) playerLayout.findViewById(R.id.layerTopUI)).setBarVisible(isVisible);
        ((ControlBar) playerLayout.findViewById(R.id.layerBottomUI)).setBarVisible(isVisible);
        seekMessageLayout.setVisibility(View.INVISIBLE);
        bottomControlBar.setVisibility(View.INVISIBLE);
        volumeMessageLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides both bars without the lock check; clickLockButton relies on this.
     */
    final void hideControlBars() {
        bringPlayerToFront();
        ((ControlBar) playerLayout.findViewById(R.id.layerTopUI)).hide();
        ((ControlBar) playerLayout.findViewById(R.id.layerBottomUI)).hide();
    }

    /**
     * Posted, so it runs after the current visibility changes.
     */
    void bringPlayerToFront() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                playerLayout.bringToFront();
                playerLayout.requestLayout();
            }
        });
    }

    @TargetApi(16)
    void applyImmersiveMode() {
        // Re-applies the layout flags; on API 21+ the status and navigation bars also become
        // transparent.
        setSystemUiFlags(getSystemUiFlags());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(0);
            getWindow().setNavigationBarColor(0);
        }
    }

    // Layout flags; the status bar is also hidden while the resume page is shown.
    @TargetApi(16)
    final int getSystemUiFlags() {
        // The layout extends under the system bars without hiding them.
        int layoutFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        return isResumePageShown() ?
                layoutFlags | View.SYSTEM_UI_FLAG_FULLSCREEN : layoutFlags;
    }

    @TargetApi(16)
    private void setSystemUiFlags(final int flags) {
        // Flags are applied on the UI thread on API 16+, and not at all on older SDKs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getWindow().getDecorView().setSystemUiVisibility(flags);
                }

            });
        }
    }

    @TargetApi(19)
    final void hideSystemBars() {
        // The resume page keeps its own flags, so nothing changes while it is shown.
        if (!isResumePageShown()) {
            int systemUiFlags = getSystemUiFlags() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            // The navigation and status bars are hidden; on API 19+ the immersive flag is added.
            setSystemUiFlags(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? systemUiFlags | View.SYSTEM_UI_FLAG_IMMERSIVE : systemUiFlags);
        }
    }

    /**
     * Plays with an unknown title, no web request id (-1), no restore and no extra data.
     */
    public void playVideo(String mediaUrl, String filePath) {
        playVideo(mediaUrl, filePath, "(Unknown)", -1, "false", "false", "", null);
    }

    /**
     * Resets per-file state, then runs a PlayRequest once storage permission is settled. Permanent
     * denial routes through the settings dialog.
     */
    @JavascriptInterface
    public void playVideo(final String mediaUrl, final String filePath, final String title, final int webRequestID,
                          String restoreAudio, String restoreTracks, final String data, final String mimeType) {
        errorCode = -1;
        seeking = false;
        restoreAudioTrack = "true".equals(restoreAudio);
        restoreSubtitle = "true".equals(restoreTracks);
        // A null filePath would throw here, before any permission check.
        isNetworkStream = filePath.startsWith("rtsp://") || filePath.startsWith("http://");
        PermissionHelper.initialize();
        // With permission already held, playback is only posted, not run inline.
        if (PermissionHelper.hasPermission(PermissionType.STORAGE, this)) {
            mHandler.post(new PlayRequest(mediaUrl, filePath, title, webRequestID, data, mimeType));
            return;
        }
        requestPermissions(new PermissionType[]{PermissionType.STORAGE}, new PermissionCallback() {
            @Override
            public void onGranted() {
                mHandler.post(new PlayRequest(mediaUrl, filePath, title, webRequestID, data, mimeType));
            }

            @Override
            public void onDenied(boolean permanentlyDenied) {
                final PlayRequest request = new PlayRequest(mediaUrl, filePath, title, webRequestID, data, mimeType);
                boolean granted = PermissionHelper.hasPermission(PermissionType.STORAGE, VideoPlayerController.this);
                // When permanently denied, the request is kept as the activity-result task and
                // also posted when the settings dialog's runnable runs. awaitingSettingsReturn
                // keeps onStop from stopping playback meanwhile.
                if (permanentlyDenied && !granted) {
                    awaitingSettingsReturn = true;
                    setOnActivityResultListener(request);
                    showGoToSettingsDialog(PermissionType.STORAGE, new Runnable() {
                        @Override
                        public void run() {
                            mHandler.post(request);
                        }
                    });
                    return;
                }
                // A non-permanent denial still posts the request; whether the file opens is then
                // up to the player.
                mHandler.post(request);
            }
        });
    }

    /**
     * Holds one playback request until it runs on the handler.
     */
    final class PlayRequest implements Runnable {
        private String mediaUrl;
        private String filePath;
        private String title;
        private int webRequestID;
        private String data;
        private String mimeType;

        PlayRequest(String mediaUrl, String filePath, String title, int webRequestID, String data, String mimeType) {
            this.mediaUrl = mediaUrl;
            this.filePath = filePath;
            this.title = title;
            this.webRequestID = webRequestID;
            this.data = data;
            this.mimeType = mimeType;
        }

        @Override
        public void run() {

            // The request no longer waits on an activity result, so it will not run twice.
            setOnActivityResultListener(null);

            // The URLs are stored before the player check so cast and analytics still see them.
            VideoPlayerController.this.mediaUrl = mediaUrl;
            VideoPlayerController.this.filePath = filePath;
            if (player == null) return;

            // Call-state events reach the page only when phone-state permission is held; the
            // listener and manager are created once and reused.
            if (PermissionHelper.hasPermission(PermissionType.PHONE_STATE, VideoPlayerController.this)) {
                if (phoneStateListener == null) phoneStateListener = new CallStateListener();
                if (telephonyManager == null) telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);
            }

            fileNameText.setText(resolveMediaTitle(mediaUrl, filePath, title, data));
            sendPauseBroadcast();
            MediaPlayerController mediaPlayer = player;
            // Opening runs on the player's activity UI thread.
            mediaPlayer.activity.runOnUiThread(new MediaPlayerController.OpenMediaTask(mediaPlayer, mediaUrl, webRequestID, filePath, mimeType));

            // ".mp4" with a known cast route shows the button; a non-mp4 file hides it; an mp4
            // with no route leaves the button as it was.
            if (null != castButton && castRouteAvailable
                    && VideoPlayerController.this.filePath.toLowerCase().endsWith(".mp4")) {
                castButton.setVisibility(View.VISIBLE);
            } else if (null != castButton
                    && !VideoPlayerController.this.filePath.toLowerCase().endsWith(".mp4")) {
                castButton.setVisibility(View.GONE);
            }

            // The controls are hidden while the new file opens.
            hideControlsNow();
        }
    }

    final class RouteCallback extends MediaRouter.Callback {
        private RouteCallback() {
        }

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            // Counts only routes with a non-zero device type whose id contains "cast".
            if (route != null && route.getDeviceType() != 0 && route.getId().toLowerCase().contains("cast")) {
                castRouteAvailable = true;
                if (null != castButton && null != VideoPlayerController.this.filePath
                        && VideoPlayerController.this.filePath.toLowerCase().endsWith(".mp4")) {
                    castButton.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Changed routes are checked the same way, so a route that becomes available later also
         * reveals the button.
         */
        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            if (route != null && route.getDeviceType() != 0 && route.getId().toLowerCase().contains("cast")) {
                castRouteAvailable = true;
                if (null != castButton && null != VideoPlayerController.this.filePath
                        && VideoPlayerController.this.filePath.toLowerCase().endsWith(".mp4")) {
                    castButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * An explicit title wins. Otherwise the file name comes from the path, which is URL-decoded
     * with encodingName as the charset when one is given. With an empty path or URL the title is
     * "".
     */
    private String resolveMediaTitle(String mediaUrl, String filePath, String title, String encodingName) {
        // Resolve the playing media title both for streaming and local playback.
        if (!TextUtils.isEmpty(title)) {
            return title;
        }

        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(mediaUrl))
            return "";
        Uri uri = null;
        if (encodingName == null || encodingName.isEmpty())
            uri = Uri.parse(filePath);
        else
            try {
                Log.v(TAG3, "Use " + encodingName + " to decode " + filePath);
                // An unsupported charset falls back to the undecoded path.
                uri = Uri.parse(URLDecoder.decode(filePath, encodingName));

            } catch (UnsupportedEncodingException uee) {
                uri = Uri.parse(filePath);
            }
        return FileNames.getFileName(FileNames.getPathFromUri(this, uri));
    }

    @JavascriptInterface
    public boolean isChangePlayBtnStatus() {
        return changePlayBtnEnabled;
    }

    /**
     * Pause playback
     */
    @JavascriptInterface
    public void pauseVideo() { pauseVideo(true, false); }

    /**
     * sync=true pauses inline, while the gesture code needs the pause before its seek; otherwise
     * the pause is posted.
     */
    public void pauseVideo(final boolean shouldUpdateControls, boolean sync) {
        if (sync) {
            if (player == null) return;
            player.pause();
            if (shouldUpdateControls) {
                showControlsIfAllowed();
            }
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (player == null) return;
                    player.pause();
                    if (shouldUpdateControls) {
                        showControlsIfAllowed();
                    }
                }
            });
        }
    }

    /**
     * Pause / Play the video.
     */
    @JavascriptInterface
    public void playPauseVideo() { playPauseVideo(true); }

    /**
     * Posted; hides the controls, sends the pause broadcast, then toggles.
     */
    public void playPauseVideo(final boolean shouldUpdateControls) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shouldUpdateControls) {
                    hideControlsNow();
                }
                if (player == null) return;
                sendPauseBroadcast();
                player.togglePlayback();
            }
        });
    }

    /**
     * Stop video playback
     */
    @JavascriptInterface
    public void stopVideo() { stopVideo(false); }

    /**
     * Stops and raises onCompletion directly, so completion handling, including the automatic
     * next, runs as if the video had ended.
     */
    public void seekToStopVideo() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (player == null) return;
                MediaPlayerController mediaPlayer = player;
                mediaPlayer.stop(false);
                if (mediaPlayer.listener != null) {
                    mediaPlayer.listener.onCompletion();
                }
            }
        });
    }

    /**
     * Posted stop; quickRestart is passed to the player.
     */
    @JavascriptInterface
    public void stopVideo(final boolean quickRestart) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (player == null) return;
                player.stop(quickRestart);
            }
        });
    }

    @JavascriptInterface
    public PlayState getCurState() {
        // DESTROY stands in for the state when there is no player.
        if (player == null) return PlayState.DESTROY;
        return player.getPlayState();
    }

    /**
     * Returns the amount of time the file currently playing on this
     * MediaPlayer takes to play.
     *
     * @return Returns the duration in milliseconds.
     */
    @JavascriptInterface
    public int getDuration() {
        if (player == null) return 0;
        return player.duration;
    }

    /**
     * Returns the current playing time.
     *
     * @return Return the current playing time, in milliseconds.
     */
    @JavascriptInterface
    public int getPosition() {
        if (player == null) return 0;
        return player.getPosition();
    }

    /**
     * Returns the maximum volume level.
     *
     * @return Returns the maximum volume level, or -1 if unavailable.
     */
    public int getMaxVolumeLevel() {
        // -1 means no player or no audio manager; initDisplayMetrics then keeps its defaults.
        if (player == null) return -1;
        if (null == player.audioManager) return -1;
        return player.audioManager.getStreamMaxVolume(audioStreamType);
    }

    @JavascriptInterface
    public void seekTo(final int position) {
        seekTo(position, false);
    }

    /**
     * Cancels a scheduled toggle, then issues the seek unless one is already running, in which
     * case this request is dropped.
     */
    public void seekTo(final int position, final boolean quickResume) {
        mHandler.removeCallbacks(playPauseTask);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (player == null) return;
                if (!seeking) {
                    seeking = true;
                    player.seekTo(position, quickResume);
                    pendingSeekTo = -1;
                }
            }
        });
    }

    /**
     * A fast seek made during another seek replaces pendingSeekTo, so the newest target wins. For
     * example, three quick drag targets issue the first and keep only the third.
     */
    public void fastSeekTo(final int position) {
        mHandler.removeCallbacks(playPauseTask);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (player == null) return;
                if (seeking) {
                    pendingSeekTo = position;
                    return;
                }
                seeking = true;
                player.fastSeek(position);
                pendingSeekTo = -1;
            }
        });
    }

    /**
     * A stopped flag or missing media player counts as not playing.
     */
    public boolean isPlaying() {
        if (player == null) return false;
        if (player.mediaPlayer == null) return false;
        if (player.stopped) return false;
        return player.mediaPlayer.isPlaying();
    }

    public void sendPauseBroadcast() {
        Log.v(TAG3, "sendPauseBroadcast()");
        sendBroadcast(musicPauseIntent);
        // Requests full focus on the music stream; focus changes are ignored in
        // onAudioFocusChange.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * rate is clamped to 0..1 and the volume stepped one unit at a time without UI. For example,
     * maximum 15 and rate 0.5 give 7; from 10 that is 3 lowering steps.
     */
    public void setVolumeRate(final float rate){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (player == null) return;
                MediaPlayerController mediaPlayer = player;
                float clampedRate = rate;
                if (clampedRate < 0.0f) {
                    clampedRate = 0.0f;
                } else if (clampedRate > 1.0f) {
                    clampedRate = 1.0f;
                }
                int targetVolume = (int) (mediaPlayer.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * clampedRate);
                int streamVolume = mediaPlayer.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                int direction = targetVolume > streamVolume ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER;
                for (int i = 0; i < Math.abs(targetVolume - streamVolume); i++) {
                    mediaPlayer.audioManager.adjustSuggestedStreamVolume(direction, AudioManager.STREAM_MUSIC, 0);
                }
            }
        });
    }

    /**
     * 0 without a player, -1 without an audio manager.
     */
    @JavascriptInterface
    public int getVolumeLevel() {
        if (player == null) return 0;
        if (player.audioManager != null) {
            return player.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        return -1;
    }

    @JavascriptInterface
    public void setMute(final boolean mute) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (player == null) return;
                player.audioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
                // The icon drops to level 0 whatever the mute value.
                volumeButton.setImageLevel(0);
            }
        });
    }

    public boolean isForcedLowQualityPlayback() {
        return forcedLowQualityDevices.contains(DeviceProfile.getCurrent());
    }

    public boolean isBoostRTSP() {
        return boostRtspCodecs.contains(DeviceProfile.getCurrent());
    }

    /**
     * Stored on the player for its next open.
     */
    @JavascriptInterface
    public void setMimeType(String mime) {
        player.mimeType = mime;
    }

    @Override
    public void onMediaKeyPrevious() {
        clickPrevButton(null);
    }

    @Override
    public void onMediaKeyNext() {
        clickNextButton(null);
    }

    @Override
    public void onMediaKeyPlayPause() {
        clickPlayButton(null);
    }

    /**
     * Attaches the banner. A click hides the bars, then either re-checks the purchase or offers
     * the serial dialog when the product is not activated.
     */
    private void setupAdOverlay() {
        if (interstitialVariation) {
            return;
        }
        // AdView
        adBanner.attachTo(playerLayout);
        adBanner.addAdView(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideControlBars();
                if (AppPreferences.getInstance(VideoPlayerController.this).isIAPAdClose()) {
                    notifyDtsPurchase(true);
                } else {
                    if (!ProductActivation.isProductActivated())
                        SerialNumberDialog.showSerialDialog(VideoPlayerController.this,
                                purchaseListener, App.getResourceString(R.string.Please_enter_your_serial_number), false);
                }
            }
        }, App.getInteger(R.integer.AD_HIDDEN_MINUTES_DURATION));
    }

    /**
     * In the interstitial variation canShowControls returns false, so this method hides the
     * controls there.
     */
    final void showControlsIfAllowed() {
        if(canShowControls() && !locked) {
            if (!interstitialVariation) {
                adBanner.showAd(true);
            }
            setControlsVisible(true);
        } else {
            hideControlsNow();
        }
    }

    private void hideControlsNow() {
        if (!interstitialVariation) {
            adBanner.hideAd(true);
        }
        setControlsVisible(false);
    }

    /**
     * Controls may show only with the banner variation, no menu open, the player paused or
     * completed, and the banner allowed to show.
     */
    @TargetApi(17)
    final boolean canShowControls() {
        if (isFinishing()) {
            return false;
        }

        // isDestroyed exists from API 17, so older SDKs skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
            return false;
        }

        if (playerLayout == null || player == null) {
            return false;
        }

        // Do not display banner ads while menu is visible.
        if (!interstitialVariation) {
            View viewMenu = playerLayout.findViewById(R.id.view_menu);
            if (viewMenu != null) {
                if (viewMenu.getVisibility() == View.VISIBLE) {
                    return false;
                }
            }

            PlayState state = player.getPlayState();
            return (state == PlayState.PAUSED || state == PlayState.PLAYBACK_COMPLETED) && adBanner.canShowAd();
        } else {
            return false;
        }
    }

    /**
     * A headset change pauses playback that is running.
     */
    @Override
    public final void onHeadsetChanged() {
        if (player == null) return;
        if (isPlaying()) {
            player.pause();
        }
    }

    /**
     * Maps volume to a percentage of the maximum and picks one of four icon levels. For example, 7
     * of 15 is 46%, so level 2.
     */
    private void updateVolumeIcon(ImageView imgVolume, int volume) {
        int x = volume * 100 / getMaxVolumeLevel();
        if (x > 70) {
            imgVolume.setImageLevel(3);
        } else if (x > 35) {
            imgVolume.setImageLevel(2);
        } else if (x > 0) {
            imgVolume.setImageLevel(1);
        } else if (x <= 0) {
            imgVolume.setImageLevel(0);
        }
    }

    /**
     * Locks the screen orientation and hides the controls.
     *
     * @param view
     */
    public void clickLockButton(View view)
    {
        // The lock pins the current orientation and hides the controls; only the unlock button
        // stays reachable.
        locked = true;
        int recentDisplayRotation = this.getWindowManager().getDefaultDisplay().getRotation();
        Point screenSize = getHufPalCore().getDisplaySize();

        // Odd rotations are 90° and 270°. If that disagrees with the screen's shape, the device's
        // natural orientation is landscape, so the rotation shifts one place. For example,
        // rotation 0 on a wider-than-tall screen becomes 1 and picks LANDSCAPE.
        if ((screenSize.x < screenSize.y && (recentDisplayRotation % 2) != 0) || (screenSize.x > screenSize.y && (recentDisplayRotation % 2) == 0)){
            recentDisplayRotation++;
            recentDisplayRotation %= 4;
        }

        switch (recentDisplayRotation){
            case Surface.ROTATION_0: setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); break;
            case Surface.ROTATION_90: setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); break;
            case Surface.ROTATION_180: setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT); break;
            case Surface.ROTATION_270: setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE); break;
        }

        if (!interstitialVariation) {
            adBanner.hideAd(true);
        }
        hideControlBars();

        ((TextView) findViewById(R.id.textview_lock)).setText(R.string.Locked);
        ((ImageView) findViewById(R.id.img_lock)).setImageDrawable(getResources().getDrawable(R.drawable.state_controller_lock));

        ((LinearLayout) findViewById(R.id.btn_unlock)).setClickable(false);
        // Shows the unlock button briefly; it hides again after 2 s.
        showUnlockButton();
    }

    /**
     * Cancels the hide timer, removes the unlock button, returns to sensor orientation and
     * re-evaluates the controls.
     */
    final void unlockScreen() {
        mHandler.removeCallbacks(hideUnlockTask);
        View btnUnlock = findViewById(R.id.btn_unlock);
        if (btnUnlock != null) {
            btnUnlock.clearAnimation();
            btnUnlock.setVisibility(View.GONE);
        }
        locked = false;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        showControlsIfAllowed();
    }

    /**
     * Requests a native ad for the configured network, after consent and connectivity checks; the
     * listeners fill the ad fields when it loads.
     */
    private static void preloadNativeAd(final VideoPlayerController context) {
        final AppPreferences appPreferences = AppPreferences.getInstance(App.getAppContext());

        if (!appPreferences.isGDPRAccepted()) return;

        if (!DisplayUtils.isNetworkAvailable(context)) return;

        final String nativeAdsType = appPreferences.getNativeAdsType();
        if(nativeAdsType.contentEquals(AppPreferences.AdNetwork.Facebook.toString())) {
            FacebookNativeAdManager.getInstance().callback = context.fbAdListener;
            final String adId = appPreferences.getNativeAdId(AppPreferences.AdNetwork.Facebook, AppPreferences.AdPage.VideoPlayback);
            FacebookNativeAdManager.getInstance().loadAd(context, adId, false);
        } else if (nativeAdsType.contentEquals(AppPreferences.AdNetwork.Google.toString())) {
            // Choosing Google clears any Facebook ad, so the back-press dialog uses the Google
            // one.
            context.fbAd = null;
            GoogleNativeAdManager.getInstance().callback = context.googleAdListener;
            final String adId = appPreferences.getNativeAdId(AppPreferences.AdNetwork.Google, AppPreferences.AdPage.VideoPlayback);

            GoogleNativeAdManager.getInstance().loadAd(context, adId);
        }
    }

    /**
     * Fades over 500 ms on top; clearing first replaces a running fade.
     */
    static void startFadeAnimation(View view, AlphaAnimation animation) {
        animation.setDuration(500);
        animation.setZAdjustment(Animation.ZORDER_TOP);
        view.clearAnimation();
        view.startAnimation(animation);
    }

    final int getEqualizerDialogWidth() {
        float fontScale = NoticeDialogs.getSystemFontScale(this);
        // A fixed dp width scaled by the system font scale, then converted to pixels.
        int width = DisplayUtils.pixalFromDp(this, 123.200005F * fontScale);
        Log.v(TAG3, "getEqulizerDialogWidth() " + width + "px, fontScale: " + fontScale);
        return width;
    }

    // Called on touch down: the next drag takes a new speed class, base position and offset label.
    final void resetSeekGesture() {
        gestureMode = 0;
        seekOffsetMs = 0;
        seekingForward = false;
        seekingBackward = false;
    }

    // Seeks by the horizontal gesture distance; a fast swipe seeks in larger steps.
    final void handleSeekGesture() {
        // Seeks only while playing or paused, and not while locked.
        if (getCurState() != PlayState.PLAYING && getCurState() != PlayState.PAUSED || locked) {
            return;
        }
        float distance = gestureX - gestureStartX;
        // The first move of a drag picks the speed class. For example, 300 px over 0.2 s is 1500
        // px/s; with a 540 px/s threshold that is fast mode. A zero interval counts as slow.
        if (gestureMode == 0) {
            currentGestureTime = System.currentTimeMillis();
            float seconds = (currentGestureTime - lastGestureTime) / 1000.0F;
            double speed = seconds > 0.0F ? Math.abs(distance) / seconds : 0.0;
            lastGestureTime = currentGestureTime;
            if (speed > swipeSpeedThreshold) {
                gestureMode = modeFast;
            } else {
                gestureMode = modeSlow;
            }
            gesturePosition = getPosition();
        }
        // Whole steps only. For example, a 100 px drag with 21 px steps gives 4 steps: 4000 ms
        // slow or 8000 ms fast.
        int absDistance = (int) Math.abs(distance);
        if (absDistance >= seekStepPx) {
            int steps;
            if (seekStepPx > 0) {
                steps = absDistance / seekStepPx;
            } else {
                steps = 0;
            }
            int offset = steps * msPerSecond * gestureMode;
            int target;
            if (distance > 0.0F) {
                seekingForward = true;
                // A reversal restarts the offset label.
                if (seekingBackward) {
                    seekOffsetMs = 0;
                    seekingBackward = false;
                }
                target = getDuration();
                int next = gesturePosition + offset;
                // Past the end, the target stays at the duration and the offset grows only by the
                // distance that remained.
                if (next > target) {
                    seekOffsetMs += target - gesturePosition;
                } else {
                    seekOffsetMs += offset;
                    target = next;
                }
                // Only the pixels spent in steps move the start point, so the remainder counts
                // toward the next step.
                gestureStartX += (float) (steps * seekStepPx);
                seekTimeText.setText("[+" + com.torletro.mediacloud.util.TimeUtils.formatDuration(seekOffsetMs) + "]");
            } else {
                seekingBackward = true;
                if (seekingForward) {
                    seekOffsetMs = 0;
                    seekingForward = false;
                }
                target = gesturePosition - offset;
                // Before 0, the target clamps to 0 and the offset grows by the position that
                // remained.
                if (target < 0) {
                    seekOffsetMs += gesturePosition;
                    target = 0;
                } else {
                    seekOffsetMs += offset;
                }
                gestureStartX -= (float) (steps * seekStepPx);
                seekTimeText.setText("[-" + com.torletro.mediacloud.util.TimeUtils.formatDuration(seekOffsetMs) + "]");
            }
            // Playback is paused synchronously before seeking, and the page is told not to change
            // the play button.
            if (getCurState() == PlayState.PLAYING) {
                changePlayBtnEnabled = false;
                pauseVideo(false, true);
            }
            fastSeekTo(target);
            gestureSeekPending = false;
            // With the bars up, they are refreshed; otherwise the simple layer shows the target
            // and the duration.
            if (isControlBarShowUp()) {
                setControlsVisible(true);
            } else {
                TextView simpleCurrent = (TextView) playerLayout.findViewById(R.id.textSimpleViewCurrent);
                if (simpleCurrent != null) {
                    simpleCurrent.setText(com.torletro.mediacloud.util.TimeUtils.formatDuration(target));
                }
                TextView simpleDuration = (TextView) playerLayout.findViewById(R.id.textSimpleViewDuration);
                if (simpleDuration != null) {
                    simpleDuration.setText(com.torletro.mediacloud.util.TimeUtils.formatDuration(getDuration()));
                }
                currentTimeText.setText(com.torletro.mediacloud.util.TimeUtils.formatDuration(target));
                // Re-arming the 200 ms hide keeps the layer up while the drag continues.
                mHandler.removeCallbacks(hideSeekLayerTask);
                if (seekMessageLayout.getVisibility() == View.VISIBLE) {
                    mHandler.postDelayed(hideSeekLayerTask, 200);
                } else {
                    mHandler.post(showSeekLayerTask);
                }
            }
            // The next step starts from this target, not from the player's position.
            gesturePosition = target;
        }
    }

    // Changes the volume by the vertical gesture distance.
    final void handleVolumeGesture() {
        // Raises the volume on upward drags and lowers it on downward drags, by whole steps of
        // volumeStepPx. For example, 150 px with a 72 px step gives 2 steps.
        if (!locked) {
            float distance = gestureY - gestureStartY;
            int absDistance = (int) Math.abs(distance);
            if (absDistance >= volumeStepPx) {
                int steps = 0;
                if (volumeStepPx > 0) {
                    steps = absDistance / volumeStepPx;
                }
                if (distance < 0.0F) {
                    player.adjustVolume(steps, 1);
                    gestureStartY -= (float) (steps * volumeStepPx);
                } else {
                    player.adjustVolume(steps, -1);
                    gestureStartY += (float) (steps * volumeStepPx);
                }
                // With the bars up, they are refreshed instead of showing the volume layer.
                if (isControlBarShowUp()) {
                    setControlsVisible(true);
                    return;
                }
                int volumeLevel = getVolumeLevel();
                currentVolumeText.setText(String.valueOf(volumeLevel));
                updateVolumeIcon(volumeIcon, volumeLevel);
                mHandler.removeCallbacks(hideVolumeLayerTask);
                if (volumeMessageLayout.getVisibility() == View.VISIBLE) {
                    mHandler.postDelayed(hideVolumeLayerTask, 200);
                    return;
                }
                mHandler.post(showVolumeLayerTask);
            }
        }
    }

    final void toggleControlBars() {
        // Hidden bars are shown for the usual while (ControlBar.setBarVisible(false): shown, then
        // hidden again on their own); shown bars are hidden.
        if (!isControlBarShowUp() && !locked) {
            setControlsVisible(false);
            return;
        }
        // Shown bars, or bars while locked, are hidden.
        hideControlBars();
    }

    @Override
    public final int getContentViewId() {
        return R.layout.activity_videoplayer;
    }

    @Override
    public MediaKeyRelay.MediaKeyListener getCurrentController() {
        return this;
    }

    @Override
    public final String getWebPageUrl() {
        return "file:///android_asset/VideoPlayer.html";
    }

    /**
     * Focus changes are ignored; pausing on headset changes is handled by onHeadsetChanged.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
    }

    @Override
    public void release() {

    }

    /**
     * Any change under Settings.System, not only volume, triggers the page's volume event.
     */
    final class VolumeObserver extends ContentObserver {
        VolumeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            CallJSFunction("huf.pal.VideoPlayer.onVolumeKeyEvent", null);
        }
    }

    public final class CallStateListener extends PhoneStateListener {
        /**
         * Maps idle, ringing and off-hook to "idle", "ringing" and "offHook" for the page; other
         * states are not forwarded.
         */
        @Override
        public void onCallStateChanged(int state,String incomingNumber){
            Log.v(TAG3, "onCallStateChanged(): ");
            switch(state){
                case TelephonyManager.CALL_STATE_IDLE:
                {
                    Log.v(TAG3, "CALL_STATE_IDLE(): ");
                    String[] args = {"idle"};
                    CallJSFunction("huf.pal.onCallStateChangeCallback", args);
                }
                break;
                case TelephonyManager.CALL_STATE_RINGING:
                {
                    Log.v(TAG3, "CALL_STATE_RINGING(): ");
                    String[] args = {"ringing"};
                    CallJSFunction("huf.pal.onCallStateChangeCallback", args);
                }
                break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                {
                    Log.v(TAG3, "CALL_STATE_OFFHOOK(): ");
                    String[] args = {"offHook"};
                    CallJSFunction("huf.pal.onCallStateChangeCallback", args);
                }
                break;
                default:
                break;
            }

            super.onCallStateChanged(state, incomingNumber);
        }
    }

    /**
     * Receives player events, updates native UI state and forwards each event to the page.
     */
    final class PlayerEvents implements MediaPlayerController.PlayerEvents {
        @Override
        public void onSeekComplete() {
            // Clears seeking so the next seek can start; a queued target is re-issued only when
            // resumeAfterSeek is set.
            gestureSeekPending = true;
            seeking = false;
            if (pendingSeekTo >= 0 && resumeAfterSeek) {
                seekTo(pendingSeekTo, true);
            }
            // Resumes after a seek unless playback completed or the target was the very end. A
            // pause during the seek, or a visible Pause button while paused, posts a toggle.
            if (resumeAfterSeek && getCurState() != PlayState.PLAYBACK_COMPLETED && gesturePosition != getDuration())
            {
                if (pendingPause)
                {
                    mHandler.post(playPauseTask);
                }
                else
                {
                    final ImageButton pauseBtn = (ImageButton) playerLayout.findViewById(R.id.ImageButtonPause);
                    if ((pauseBtn.getVisibility() == View.VISIBLE) &&
                            (getCurState() == PlayState.PAUSED)) {
                        mHandler.post(playPauseTask);
                    }
                }
            }
            // The page hears about the seek after any resume has been posted.
            CallJSFunction("huf.pal.VideoPlayer.onSeekComplete", null);
        }

        @Override
        public void onBufferingChanged(boolean change) {
            String[] args = new String[1];
            // true maps to "BufferStart" and false to "BufferEnd".
            if (change){
                args[0] = "BufferStart";
            } else {
                args[0] = "BufferEnd";
            }
            CallJSFunction("huf.pal.VideoPlayer.onBufferingStateChanged", args);
        }

        @Override
        public void onCompletion() {
            // Set first so that setTime stops moving the bars away from their final position.
            completed = true;
            CallJSFunction("huf.pal.VideoPlayer.onCompletion", null);
            if (playerLayout == null) return;
            seekBar = (SeekBar) playerLayout.findViewById(R.id.seekBar);
            // Both bars are filled and the current-time labels copy the duration labels.
            seekBar.setProgress((int) (seekBar.getMax() * 1.0));
            simpleSeekBar = (SeekBar) playerLayout.findViewById(R.id.simpleSeekBar);
            simpleSeekBar.setProgress((int) (simpleSeekBar.getMax() * 1.0));
            ((TextView) playerLayout.findViewById(R.id.textViewCurrent)).setText(((TextView) playerLayout.findViewById(R.id.textViewDuration)).getText());
            ((TextView) playerLayout.findViewById(R.id.textSimpleViewCurrent)).setText(((TextView) playerLayout.findViewById(R.id.textSimpleViewDuration)).getText());
            // With the menu closed, the screen is unlocked and the controls are shown for the
            // finished video.
            View viewMenu = playerLayout.findViewById(R.id.view_menu);
            if (viewMenu != null && viewMenu.getVisibility() != View.VISIBLE) {
                unlockScreen();
                showControlsIfAllowed();
                applyImmersiveMode();

            }
            // Moves to the next video only after a clean finish, then clears the error for the
            // next file.
            if (errorCode == -1) {
                CallJSFunction("huf.pal.VideoPlayer.Next", new String[]{"1", "true"});
            }
            errorCode = -1;
        }

        @Override
        public void onPrepared() {
            // Sets the gesture seek step. Short videos (under 3 minutes) map a full-width drag to
            // half the video. For example, 1920 px and 60000 ms give 1920000 / 30000 = 64 px per
            // second, so a full drag covers 30 s.
            int duration = getDuration();
            if (duration < 180000 && duration > 0)
            {
                seekStepPx = displaySize.x * msPerSecond / (duration / 2);
            }
            else
            {
                // Longer or unknown durations use 90 s across the width: 1920 px gives 21 px per
                // second.
                seekStepPx = (displaySize.x * msPerSecond / defaultDurationMs);
            }

            CallJSFunction("huf.pal.VideoPlayer.onPrepared", null);
            completed = false;
            // The indexes reset unless a stream change or subtitle restore is carrying them over.
            if (!audioTrackChanged && !restoreSubtitle) {
                audioTrackIndex = 0;
            }
            audioTrackChanged = false;
            if (!restoreSubtitle) {
                subtitleIndex = -1;
            }
            if(player == null)  return;
            // Prepared media starts through a toggle.
            player.togglePlayback();

            AppPreferences appPreferences = AppPreferences.getInstance(VideoPlayerController.this);
            VideoPositionPreferences vPrefs = VideoPositionPreferences.getInstance(VideoPlayerController.this);
            // Counts plays. With a trigger of 3, counts 2, 5, 8 and so on satisfy the modulo test
            // and load the end ad early.
            vPrefs.setTimesOfPlaying(vPrefs.getTimesOfPlaying() + 1);
            if (interstitialVariation && vPrefs.getTimesOfPlaying() % appPreferences.getTriggerAdFiles() == appPreferences.getTriggerAdFiles() - 1) {
                if (interstitialAd == null && !nativeVideoEndAd) {
                    interstitialAd = new InterstitialAd(VideoPlayerController.this);

                    String adID = AppPreferences.getInstance(App.getAppContext()).gePlaybackInterstitailID();
                    interstitialAd.setAdUnitId(adID);

                    AdRequest adRequest = AdMobBanner.createAdRequest();
                    interstitialAd.loadAd(adRequest);

                    interstitialAd.setAdListener(new LoggingAdListener(VideoPlayerController.this));
                } else if (fbAd == null && nativeVideoEndAd) {
                    preloadNativeAd(VideoPlayerController.this);
                }
            }
            // Starts the elapsed-time clock used by setTime and onBackPressed.
            playbackStartTime = System.currentTimeMillis();
            Log.d(TAG3, "onPrepared: (mTimePlaybackStart) " + playbackStartTime);
            lastPlaybackStart = playbackStartTime;
            // Tracks are reloaded for the new media; the menu is enabled only when a list has more
            // than one entry.
            loadAudioTracks();
            loadSubtitles();

            ImageButton menuButton = (ImageButton) playerLayout.findViewById(R.id.ImageButtonMenu);
            if (menuButton != null) {
                if ((null != audioTrackNames && audioTrackNames.length > 1) || (subtitleTracks != null && subtitleTracks.size() > 1)) {
                    menuButton.setEnabled(true);
                } else {
                    menuButton.setEnabled(false);
                }
            }

            if (restoreAudioTrack) {
                restoreAudioTrack = false;

                if(filePath != null) {
                    long size = FileNames.idFromPath(filePath);

                    // The saved audio index is looked up with the same location and id keys that
                    // saveResumeInfo used.
                    audioTrackIndex = vPrefs.getResumeAudioTrackIndex(filePath, size);

                    // A saved index outside the current track list is not applied.
                    if (audioTrackIds != null && audioTrackIndex >= 0 && audioTrackIds.size() > audioTrackIndex) {
                        player.selectAudioTrack(audioTrackIds.get(audioTrackIndex));
                    }

                    // The subtitle is matched by saved name and defaults to the last entry,
                    // "None". A null name keeps that default.
                    String subtitleName = vPrefs.getResumeSubtitleName(filePath, size);
                    if (subtitleTracks != null) {
                        subtitleIndex = subtitleTracks.size() - 1;
                        for (int i = 0; i < subtitleTracks.size(); ++i) {
                            if (null == subtitleName)
                            {
                                break;
                            }
                            else if (subtitleName.equals(subtitleTracks.get(i).name))
                            {
                                subtitleIndex = i;
                                break;
                            }
                        }

                        // "None", the last entry, needs no selection, so the method ends here.
                        if (null == subtitleTracks || subtitleTracks.size() - 1 <= subtitleIndex || subtitleTracks.size() <= 0) return;
                        player.selectSubtitle(subtitleTracks.get(subtitleIndex).path, true);
                        if(videoView == null){
                            return;
                        }
                        if(isSubStationAlphaSubtitle(subtitleIndex))
                        {
                            videoView.setOverlayStretched(false);
                            setSubtitlePadding(0.0f);
                        }
                        else
                        {
                            // Plain subtitles get 15% of the height as padding when the view is
                            // taller than wide, and 6% otherwise.
                            videoView.setOverlayStretched(true);
                            if (videoView.getHeight() > videoView.getWidth()) {
                                setSubtitlePadding(videoView.getHeight()*0.15f);
                            } else {
                                setSubtitlePadding(videoView.getHeight()*0.06f);
                            }
                        }
                    }
                }
            } else if (restoreSubtitle && subtitleTracks != null) {
                // Without a saved restore, the indexes kept from the previous video are re-applied
                // to the new tracks.
                if (audioTrackIds != null && audioTrackIndex >= 0 && audioTrackIds.size() > audioTrackIndex) {
                    player.selectAudioTrack(audioTrackIds.get(audioTrackIndex));
                }

                // A negative index or the trailing "None" entry ends the method here without
                // selecting a subtitle.
                if (null == subtitleTracks || subtitleIndex < 0 || subtitleTracks.size() - 1 <= subtitleIndex || subtitleTracks.size() <= 0) return;
                player.selectSubtitle(subtitleTracks.get(subtitleIndex).path, true);
                if(videoView == null){
                    return;
                }
                if(isSubStationAlphaSubtitle(subtitleIndex))
                {
                    videoView.setOverlayStretched(false);
                    setSubtitlePadding(0.0f);
                }
                else
                {
                    videoView.setOverlayStretched(true);
                    if (videoView.getHeight() > videoView.getWidth()) {
                        setSubtitlePadding(videoView.getHeight()*0.15f);
                    } else {
                        setSubtitlePadding(videoView.getHeight()*0.06f);
                    }
                }
            }
        }

        @Override
        public void onError(int errorCode) {
            // Stored so onCompletion skips the automatic next; the controls are shown so the user
            // can act.
            VideoPlayerController.this.errorCode = errorCode;
            String[] args = {String.valueOf(errorCode)};
            CallJSFunction("huf.pal.VideoPlayer.onError", args);

            setControlsVisible(true);
            applyImmersiveMode();
        }

        /**
         * The state name is passed as a string.
         */
        @Override
        public void onStatusChanged(PlayState status) {
            String[] args = { status.toString() };
            CallJSFunction("huf.pal.VideoPlayer.onStatusChange", args);

        }

        @Override
        public void onAudioStreamChanged(int audioOptionID) {
            Log.d(TAG3, "onAudioStreamChanged index: " + audioOptionID);

            // Tracks are reloaded, and the next onPrepared is told to keep the index.
            loadAudioTracks();
            audioTrackChanged = true;

            // Finds the list row for the player's track id; an id that is not found falls back to
            // row 0.
            int idx = 0;
            if (audioTrackIds != null) {
                for (int i = 0; i < audioTrackIds.size(); ++i) {
                    if (audioTrackIds.get(i) == audioOptionID) {
                        Log.d(TAG3, "getAudioTrackListIndex playerindex:" + audioOptionID + " result:" + i);
                        idx = i;
                        break;
                    }
                }
            }
            selectedAudioIndex = idx;
            audioTrackIndex = selectedAudioIndex;
            refreshAudioMenu();
        }

        /**
         * Shows the percentage on the UI thread; cleanTextPercent clears it.
         */
        @Override
        public void onPercentChanged(final Integer percent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView textPercent = (TextView) findViewById(R.id.textPercent);
                    if (textPercent != null)
                        textPercent.setText(percent.toString() + "%");
                }
            });

        }
    }
}
