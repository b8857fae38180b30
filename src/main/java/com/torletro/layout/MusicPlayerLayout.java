/*
 * Drives the music playback page. Track metadata, album-art URIs and the shuffle order arrive
 * through @JavascriptInterface methods and are rendered into the page's views on the UI thread.
 * Drags on the touch layer are classified as horizontal seek or vertical volume gestures; these
 * call the audio player directly and flash a fading message overlay. Album art is decoded on a
 * worker thread from a snapshot of the URI list, and the shared atomic current index lets stale
 * loads abort. activate wires listeners, receivers and the cast button, deactivate frees bitmaps
 * and the ringer receiver, and release unregisters the music-service receiver.
 */
package com.torletro.layout;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.mediacloud.model.MediaType;
import com.torletro.player.AudioPlayer;
import com.torletro.player.MediaNotification;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.spark.download.DownloadTypes;
import com.torletro.util.BitmapUtil;
import com.torletro.util.FileNames;
import com.torletro.util.MediaResourceHelper;
import com.torletro.util.MediaStoreUtils;
import com.torletro.util.cast.CastHelper;
import com.torletro.util.cast.CastMainActivity;
import com.torletro.widget.MusicControlPanel;
import com.torletro.widget.RepeatModeUpdater;
import com.torletro.widget.ShuffleStateUpdater;
import com.torletro.wonton.AppPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class MusicPlayerLayout extends BasePageController {

    static final String TAG = "m";

    /**
     * Created lazily in activate and set back to null in deactivate, so the memory-cache helpers
     * below only work while the page is active.
     */
    BitmapLruCache bitmapCache  = null;

    /**
     * Album-art URIs indexed by track position, filled from JavaScript; its size is also used as
     * the track count for wrap-around and button state. Writers and the loader thread lock on the
     * list itself.
     */
    ArrayList<String>   albumArtList    = new ArrayList<String>();
    /**
     * Track indices in play order; while shuffle is on, a track's position in this list decides
     * whether it is first or last for the navigation buttons.
     */
    private ArrayList<Integer>  playList = new ArrayList<Integer>();
    /**
     * Maps a view id to the visibility last set through showHideAlbum, so postConfigChanged can
     * reapply it to the views.
     */
    private SparseIntArray      visibilityMap = new SparseIntArray();
    /**
     * Atomic because JavaScript-bridge threads write it while the UI thread and the album-art
     * loader thread read and compare it.
     */
    AtomicInteger       currentIndex    = new AtomicInteger( 0 );
    private String      title           = "";
    private String      album           = "";
    private String      artist          = "";
    /**
     * Formatted playback position shown in textViewCurrent; written by JavaScript and by the seek
     * gesture.
     */
    String currentPositionText  = "";
    private String      durationText    = "";
    String              thumbnailPath   = "";
    /**
     * 64-pixel square crop of the current track's art, owned here: recycled before it is replaced
     * and passed to the control panel as its background art.
     */
    Bitmap              thumbnailBitmap = null;
    /**
     * Full-size album art shown in albumArtImage; recycled when replaced or on deactivate, and
     * reused by activate when albumArtLoaded is set.
     */
    Bitmap              albumArtBitmap  = null;

    private boolean repeat;
    private boolean shuffle;
    /**
     * Stored only to be forwarded to the control panel through RepeatModeUpdater.
     */
    private int     repeatMode;

    /**
     * True while the user holds the seek bar thumb; setPlayingProgress and setCurrentPositionText
     * skip their updates so the thumb does not jump under the finger.
     */
    boolean seeking;
    /**
     * Set once a loader result has been applied; activate only restores the album art image when
     * this is true.
     */
    boolean albumArtLoaded = false;
    /**
     * Track length as sent by setDuration; used to map seek bar progress to a position and to
     * compute the cast progress percentage.
     */
    int     duration;

    private BroadcastReceiver ringerModeReceiver = null;
    private BroadcastReceiver musicServiceReceiver = null;

    /**
     * Track count from JavaScript; activate disables Next and Previous when it is exactly 1.
     */
    private int musicCount = 0;
    AudioPlayer audioPlayer = null;

    // For touch gestures
    private RelativeLayout containerLayout = null;
    /**
     * Anchor of the current drag, not just the down point: each consumed seek or volume step moves
     * it by the pixels used, so leftover movement carries into the next step.
     */
    float                  touchDownX = 0;
    float                  touchDownY = 0;
    float                  touchX = 0;
    float                  touchY = 0;
    /**
     * volumeGesture and seekGesture lock a drag into one mode until ACTION_UP; the counters tally
     * consecutive qualifying moves before a mode is chosen.
     */
    boolean                volumeGesture = false;
    int                    volumeGestureCount = 0;

    /**
     * Example: three ACTION_MOVE events whose |dy|/|dx| is at most 0.5 lock the drag into seeking;
     * three with a ratio of at least 2.0 lock it into volume. A perfectly flat or vertical move
     * qualifies only past 10 pixels.
     */
    private final int       gestureThreshold = 3;           // Check continuous 3 events of "move" in the same direction
    private final float     maxSlopeRatio    = 0.5f;        // Horizontal trend
    private final float     verticalSlopeRatio = 2.0f;      // Vertical trend
    private final int       swipeDistanceThreshold = 10;    // Min: swipe

    // For volume
    int                  volumeMax = 1;
    /**
     * Pixels of vertical drag per volume step; while it equals defaultStep it is recomputed on the
     * next ACTION_DOWN, and postConfigChanged resets it to force that.
     */
    int                  pixelsPerVolumeStep = 1;      // changed when onTouch down
    private final int    defaultStep = 1;
    /**
     * Read from the audio player at construction; when zero, the volume step stays at one pixel.
     */
    int                  maxVolumeLevel = 0;
    TextView             volumeText = null;
    ImageView            volumeIcon = null;
    LinearLayout         volumeMsgLayout = null;
    LinearLayout         seekMsgLayout = null;
    RelativeLayout       touchLayer = null;

    // For seek
    TextView             currentTimeText = null;
    TextView             seekTimeText = null;
    boolean              seekGesture = false;
    /**
     * Consecutive horizontal moves seen so far; reset on ACTION_DOWN and when a mode is locked in.
     */
    int                  horizontalGestureCount = 0;
    boolean              seekRequested = false;
    /**
     * Player position the next seek step is measured from; taken from the player on the first step
     * and advanced after every step.
     */
    int                  seekStartPosition = 0;
    /**
     * Zero means no seek step has run in this drag yet; the first step sets it to baseStep and
     * reads the start position. Reset on ACTION_UP.
     */
    int                  seekSpeedMultiplier = 0;
    long                 pendingTimestamp = 0;
    long                 lastTimestamp = 0;

    private final int   baseStep = 1;
    /**
     * Pixels of horizontal drag that move playback by one second, computed on ACTION_DOWN from the
     * display width and seekRangeMillis.
     */
    int                 pixelsPerSeekStep = 1;      // 1 seek step in pixels, changed when onTouch down
    private final int   oneSecondMillis = 1000;

    /**
     * Seek span for a drag across the full display width: 60 seconds in portrait, 90 in landscape.
     */
    private final int   portraitTimeout = 60000;
    private final int   landscapeTimeout = 90000;
    /**
     * Starts at the portrait span; the constructor and preConfigChanged switch it by orientation.
     */
    int                 seekRangeMillis = portraitTimeout;
    /**
     * seekForward and seekBackward record the direction of the last step so seekOffsetMillis
     * restarts from zero when the drag reverses.
     */
    boolean             seekForward = false;
    boolean             seekBackward = false;
    /**
     * Running offset shown in the seek overlay, such as [+0:05]; cleared on reversal and on
     * ACTION_UP.
     */
    int                 seekOffsetMillis = 0;

    // Temp
    Point               displaySize = new Point();

    private RelativeLayout loadingLayout = null;
    /**
     * Written from the JavaScript thread in showHideLoading and read by loadingUpdater on the UI
     * thread.
     */
    private boolean loadingVisible = false;
    private CastHelper castHelper = new CastHelper();
    private View.OnClickListener castClickListener = new CastClickListener();

    /**
     * Applies loadingVisible to the loading overlay; skipped until activate has looked up the
     * overlay.
     */
    protected Runnable loadingUpdater = new Runnable() {
        @Override
        public void run() {
            if (loadingLayout != null) {
                loadingLayout.setVisibility(loadingVisible ? View.VISIBLE : View.GONE);
            }
        }
    };

    /**
     * Takes the audio player from the host, so every later audioPlayer call depends on the host
     * supplying one. Orientation value 2 is Configuration.ORIENTATION_LANDSCAPE.
     */
    public MusicPlayerLayout(HufHost host) {
        super(host, LayoutPage.MusicPlayer);
        audioPlayer = host.getAudioPlayer();
        maxVolumeLevel = audioPlayer.getMaxVolumeLevel();
        seekRangeMillis = mHufHost.getResources().getConfiguration().orientation == 2 ? landscapeTimeout : portraitTimeout;
    }

    /**
     * Node of the cache's doubly linked list; key is kept so an evicted node can also be removed
     * from the map.
     */
    static final class CacheEntry {
        public String key = null;
        public Bitmap bitmap = null;
        public CacheEntry prev;
        public CacheEntry next;

        public CacheEntry(String k, Bitmap b) {
            this.key = k;
            this.bitmap = b;
        }
    }

    /**
     * Map from key to node plus a list between two sentinels: new keys go right after head, and
     * when the count passes maxSize the node before tail, the oldest insertion, is evicted.
     * Replacing an existing key's bitmap does not move its node.
     */
    static final class BitmapLruCache{
        HashMap<String, CacheEntry> entries = new HashMap<String, CacheEntry>();
        private int maxSize = 15;
        /**
         * Sentinels with null key and bitmap, so insert and unlink never test for null neighbours.
         */
        private CacheEntry head = new CacheEntry(null, null);
        private CacheEntry tail = new CacheEntry(null, null);

        public BitmapLruCache() {
            head.next = tail;
            tail.prev = head;
        }

        /**
         * Recycles the bitmap and unlinks the node, but leaves it in the map; callers remove the
         * key or drop the whole cache.
         */
        final synchronized void evictEntry(CacheEntry entry) {
            if (entry.bitmap != null) {
                entry.bitmap.recycle();
                entry.bitmap = null;
            }
            entry.prev.next = entry.next;
            entry.next.prev = entry.prev;
        }

        /**
         * For an existing key, the old bitmap is recycled and swapped in place; otherwise a node
         * is linked at the front.
         */
        public final synchronized void putBitmap(String key, Bitmap value) {
            CacheEntry existingEntry = entries.get(key);
            if (existingEntry != null) {
                if (existingEntry.bitmap != null) {
                    existingEntry.bitmap.recycle();
                }
                existingEntry.bitmap = value;
            } else {
                CacheEntry entry = new CacheEntry(key, value);
                entries.put(key, entry);
                entry.next = head.next;
                entry.prev = head;
                head.next.prev = entry;
                head.next = entry;
                // With maxSize 15, the sixteenth distinct key evicts the entry next to tail and
                // removes its key, keeping the map and list the same size.
                if (entries.size() > maxSize) {
                    CacheEntry eldest = tail.prev;
                    evictEntry(eldest);
                    entries.remove(eldest.key);
                }
            }
        }
    }

    /**
     * A stored background id of -1, or no preferences object, falls back to R.drawable.bg.
     */
    @Override
    public int getBGDrawable() {
        int id = -1;
        AppPreferences uPref = AppPreferences.getInstance( App.getAppContext() );
        if( uPref != null ) {
            id = uPref.getBackgroundID();
        }
        if( id == -1 ) {
            id = R.drawable.bg;
        }
        return id;
    }

    /**
     * Does nothing beyond the base call while the page is hidden, so seekRangeMillis is then
     * refreshed only at construction.
     */
    @Override
    public void preConfigChanged() {
        super.preConfigChanged();
        if( getRootView().getVisibility() == View.GONE ) return;

        int orientation = mHufHost.getResources().getConfiguration().orientation;
        if( orientation == 2 )
        {
            seekRangeMillis = landscapeTimeout;
        }
        else
        {
            seekRangeMillis = portraitTimeout;
        }
    }

    /**
     * Reapplies the cached title, album, artist, time texts and stored visibilities to the views,
     * and pushes the current thumbnail to the control panel even while the page is hidden.
     */
    @Override
    public void postConfigChanged() {
        super.postConfigChanged();

        updateBackgroundBitmap( thumbnailBitmap );

        if( getRootView().getVisibility() != View.GONE ) {

            updateTrackInfoText();
            updateCurrentPositionText2();
            updateDurationText2();

            // Each stored id is looked up in the root view; ids recorded by showHideAlbum are
            // expected to exist there.
            for( int i=0; i<visibilityMap.size(); i++ ) {
                int resId = visibilityMap.keyAt(i);
                int visibility = visibilityMap.get(resId);
                View view = getRootView().findViewById( resId );
                view.setVisibility( visibility );
            }
        }

        // Forces the next ACTION_DOWN to recompute the volume step from the touch layer's new
        // height.
        pixelsPerVolumeStep = defaultStep;
    }

    /**
     * Sets up the page each time it is shown: creates the cache, attaches the control panel, wires
     * the seek bar, touch layer, receivers and cast button, and restores the album art. The
     * receiver null checks keep repeated activations from registering twice.
     */
    @Override
    public void activate(){

        if( bitmapCache == null ) {
            bitmapCache = new BitmapLruCache();
        }

        MusicControlPanel playback = MusicControlPanel.getInstance( this.mHufHost );
        if( playback != null ) {
            playback.attach( getRootView() );
            // Previous and Next on the panel only move currentIndex here; the new track's details
            // arrive later through setPlayitemInfo.
            playback.listener = new MusicControlPanel.NavigationListener() {
                @Override
                public void onPrevious() {
                    switchToPreviousItem();
                }

                @Override
                public void onNext() {
                    switchToNextItem();
                }
            };

            // Registered once and kept across deactivate; only release unregisters it.
            if( musicServiceReceiver == null ) {
                musicServiceReceiver = playback.new CommandReceiver();
                App.getAppContext().registerReceiver( musicServiceReceiver, new IntentFilter( "com.android.music.musicservicecommand" ) );
            }
        }

        View activateView = getRootView();
        if(activateView != null) {

            activateView.findViewById(R.id.TopBackButton).setOnClickListener(backClickListener);

            // With exactly one track both buttons are disabled; a count of zero leaves them
            // enabled.
            activateView.findViewById(R.id.btnMusicNext).setEnabled(musicCount!=1);
            activateView.findViewById(R.id.btnMusicPrevious).setEnabled(musicCount!=1);

            SeekBar seekBar = (SeekBar) activateView.findViewById(R.id.seekBar);
            // Progress is a percentage, matching the 0..1 fractions that setPlayingProgress scales
            // by getMax.
            seekBar.setMax(100);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!fromUser)
                        return;

                    // Maps the percentage back to a position, e.g. progress 25 of 100 with
                    // duration 180000 sends "45000" to the JavaScript seek handler. Programmatic
                    // changes are ignored by the fromUser check.
                    float d = (float) progress / seekBar.getMax() * duration;
                    String[] args = new String[1];
                    args[0] = Integer.toString((int)d);
                    HufHost.callJSFunction(mHufHost, "huf.MusicPlayerController.onSeekBarChange", args);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // seeking brackets the thumb drag so incoming progress updates cannot
                    // overwrite it.
                    seeking = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    seeking = false;
                }
            });

            if (mHufHost != null) {
                // Any ringer-mode change asks the JavaScript side to refresh the volume display;
                // deactivate clears this receiver so the next activate makes a new one.
                if (ringerModeReceiver == null) {
                    ringerModeReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            HufHost.callJSFunction(mHufHost, "huf.MusicPlayerController.updateMusicPlayerVolume", null);
                        }
                    };
                    mHufHost.regRingerModeChangedReceiver(ringerModeReceiver);
                }

                volumeText = (TextView) getRootView().findViewById(R.id.layerCurrentVolume);
                volumeIcon = (ImageView) getRootView().findViewById(R.id.image_icon_volume);
                volumeMsgLayout = (LinearLayout) getRootView().findViewById(R.id.layerVolumeMsg);
                seekMsgLayout = (LinearLayout) getRootView().findViewById(R.id.layerSeekMsg);
                currentTimeText = (TextView) getRootView().findViewById(R.id.layerCurrentTime);
                seekTimeText = (TextView) getRootView().findViewById(R.id.layerSeekTime);
                touchLayer = (RelativeLayout) getRootView().findViewById(R.id.layerTouch);
                loadingLayout = (RelativeLayout) getRootView().findViewById(R.id.layerLoading);

                // Classifies each drag on the touch layer: after three consistent moves it is
                // locked into seeking (horizontal) or volume (vertical) until the finger lifts.
                touchLayer.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                // Init
                                Display display = mHufHost.getWindowManager().getDefaultDisplay();
                                // getRealDisplaySize is used on API 17 and above; older releases
                                // fall back to Display.getSize.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    displaySize = FileNames.getRealDisplaySize(display);
                                } else {
                                    display.getSize(displaySize);
                                }

                                // Example: a 1080-pixel-wide portrait display over 60000 ms gives
                                // 1080*1000/60000 = 18 pixels per second of seek; a 1920-pixel
                                // landscape width over 90000 ms gives 21.
                                pixelsPerSeekStep = (displaySize.x * oneSecondMillis) / seekRangeMillis;

                                // Example: a 1500-pixel-high layer with a maximum level of 15
                                // gives 100 pixels per volume step. Computed only while the step
                                // still holds its default.
                                if (maxVolumeLevel > 0 && pixelsPerVolumeStep == defaultStep) {
                                    volumeMax = maxVolumeLevel;
                                    pixelsPerVolumeStep = touchLayer.getHeight() * defaultStep / volumeMax;
                                }

                                // Clears every per-drag flag and counter so the new drag is
                                // classified from scratch.
                                touchDownX = event.getX();
                                touchDownY = event.getY();
                                volumeGesture = false;
                                volumeGestureCount = 0;
                                seekGesture = false;
                                horizontalGestureCount = 0;
                                seekRequested = false;
                                seekStartPosition = 0;
                                break;
                            }
                            // Distances are measured from the anchor, which step handling moves,
                            // so later moves compare against the last consumed position.
                            case MotionEvent.ACTION_MOVE: {
                                touchX = event.getX();
                                touchY = event.getY();

                                float deltaX = Math.abs(touchX - touchDownX);
                                float deltaY = Math.abs(touchY - touchDownY);
                                // Stays -1 for purely vertical movement, which fails the
                                // horizontal test and leaves the vertical test to the deltaX == 0
                                // branch.
                                float slopeRatio = -1.0f;

                                if (deltaX > 0) {
                                    slopeRatio = deltaY / deltaX;
                                }

                                // Only counts horizontal moves and consumes the event until the
                                // third one; after that, or once seeking, control falls through to
                                // the seek branch.
                                if ((((slopeRatio <= maxSlopeRatio) && (slopeRatio > 0)) || (deltaY == 0.0f && deltaX > swipeDistanceThreshold))
                                        && horizontalGestureCount < gestureThreshold && !seekGesture) {
                                    horizontalGestureCount++;
                                    break;
                                }

                                // Parsed as (count reached and not already volume) or already
                                // seeking, so a drag locked into seeking stays there whatever its
                                // later direction.
                                if (horizontalGestureCount == gestureThreshold && !volumeGesture || seekGesture) {

                                    seekGesture = true;
                                    horizontalGestureCount = 0;
                                    volumeGestureCount = 0;

                                    // Seeking only acts while the player reports Playing or
                                    // Paused; in other states the drag is still locked into
                                    // seeking but does nothing.
                                    if (audioPlayer.getCurStatus() == "Playing" || audioPlayer.getCurStatus() == "Paused") {
                                        float deltaX2 = touchX - touchDownX;
                                        // The first seek step of a drag reads the player's
                                        // position as the base for this and later steps.
                                        if (seekSpeedMultiplier == 0) {
                                            seekSpeedMultiplier = baseStep;
                                            seekStartPosition = audioPlayer == null ? 0 : audioPlayer.getCurrentPos();
                                        }

                                        int pixelsDeltaX = (int) Math.abs(deltaX2);

                                        // Steps are whole seconds: e.g. 40 pixels at 18 pixels per
                                        // step gives 2 steps, 2000 ms, and the 4 pixels left over
                                        // stay for the next move.
                                        if(pixelsDeltaX >= pixelsPerSeekStep) {

                                            int numberOfSteps = pixelsDeltaX / pixelsPerSeekStep;
                                            int seekMilliseconds = numberOfSteps * oneSecondMillis * seekSpeedMultiplier;
                                            int currentTimeMillis = seekStartPosition;
                                            // deltaX2 is signed here, unlike deltaX, so its sign
                                            // gives the direction.
                                            if (deltaX2 > 0) { // Check seek direction

                                                {
                                                    seekForward = true;
                                                    // Reversing direction restarts the displayed offset
                                                    // at zero.
                                                    if (seekBackward) {
                                                         seekOffsetMillis=0;
                                                         seekBackward = false;
                                                    }
                                                    int total = getTotalDuration();
                                                    // Clamped at the end of the track: start 170000,
                                                    // total 180000 and a 20000 ms step yield 180000 with
                                                    // only 10000 added to the offset.
                                                    if (currentTimeMillis + seekMilliseconds > total) {
                                                        seekOffsetMillis += (total-seekStartPosition);
                                                        currentTimeMillis = total;
                                                    }
                                                    else {
                                                        currentTimeMillis += seekMilliseconds;
                                                        seekOffsetMillis += seekMilliseconds;
                                                    }
                                                    // The anchor moves by the pixels consumed, here 2 *
                                                    // 18 = 36, not by the full drag.
                                                    touchDownX += (numberOfSteps) * pixelsPerSeekStep;
                                                    seekTimeText.setText("["+"+"+ com.torletro.mediacloud.util.TimeUtils.formatDuration(seekOffsetMillis)+"]");

                                                }
                                            } else {
                                                // Backward
                                                {
                                                    // Mirror of the forward branch, with the position
                                                    // clamped at zero instead of at the total duration.
                                                    seekBackward = true;
                                                    if (seekForward) {
                                                        seekOffsetMillis=0;
                                                        seekForward = false;
                                                    }
                                                    currentTimeMillis -= seekMilliseconds;

                                                    // Going below zero clamps to 0 and adds the whole
                                                    // start position to the offset, e.g. start 3000 with
                                                    // a 5000 ms step adds 3000.
                                                    if (currentTimeMillis < 0) {
                                                        seekOffsetMillis +=seekStartPosition;
                                                        currentTimeMillis = 0;
                                                    }
                                                    else {
                                                        seekOffsetMillis +=seekMilliseconds;
                                                    }
                                                    touchDownX -= (numberOfSteps) * pixelsPerSeekStep;
                                                    seekTimeText.setText("["+"-"+ com.torletro.mediacloud.util.TimeUtils.formatDuration(seekOffsetMillis)+"]");

                                                }
                                            }
                                            // The player is seeked on every step during the drag,
                                            // and the page's own texts and seek bar are updated
                                            // here too.
                                            audioPlayer.seek(currentTimeMillis);

                                            currentPositionText = com.torletro.mediacloud.util.TimeUtils.formatDuration(currentTimeMillis);
                                            updateCurrentPositionText2();

                                            // Fraction of the total length for the float
                                            // setPlayingProgress overload, which scales it by the
                                            // seek bar's max of 100.
                                            final float progress = (float) currentTimeMillis / getTotalDuration();
                                            setPlayingProgress(progress);
                                            currentTimeText.setText(com.torletro.mediacloud.util.TimeUtils.formatDuration(currentTimeMillis));

                                            // A pending hide is cancelled first; if the overlay is
                                            // already shown it is re-armed for 200 ms, otherwise
                                            // showSeekMsgTask fades it in.
                                            mHufHost.getHandler().removeCallbacks(hideSeekMsgTask);
                                            if (seekMsgLayout.getVisibility() == View.VISIBLE) {
                                                mHufHost.getHandler().postDelayed(hideSeekMsgTask, 200);
                                            } else {
                                                mHufHost.getHandler().post(showSeekMsgTask);
                                            }
                                            // The next step is measured from where this one
                                            // landed, so steps accumulate.
                                            seekStartPosition = currentTimeMillis;
                                        }
                                    }
                                    break;
                                }

                                // Steep moves, ratio at least 2.0, or straight vertical moves over
                                // 10 pixels, count towards a volume gesture until three are seen.
                                if ((slopeRatio >= verticalSlopeRatio || (deltaX == 0.0f && deltaY > swipeDistanceThreshold))
                                        && volumeGestureCount < gestureThreshold && !volumeGesture) {
                                    // Steep incline
                                    volumeGestureCount++;
                                    break;
                                }

                                // Reached once three vertical moves are counted or the drag is
                                // already a volume gesture.
                                if (volumeGestureCount == gestureThreshold || volumeGesture) {

                                    volumeGesture = true;
                                    volumeGestureCount = 0;

                                    float deltaY2 = touchY - touchDownY;
                                    int pixelsDeltaY = (int) Math.abs(deltaY2);
                                    if (pixelsDeltaY >= pixelsPerVolumeStep) {
                                        int numberOfSteps = pixelsDeltaY / pixelsPerVolumeStep;
                                        // Dragging up (negative y) raises the volume by the whole
                                        // number of steps, down lowers it, and the anchor moves by
                                        // the pixels used.
                                        if (deltaY2 < 0) {
                                            // Volume up
                                            audioPlayer.setVolumeIndexOffset(numberOfSteps, 1);
                                            touchDownY -= numberOfSteps * pixelsPerVolumeStep;
                                        } else {         // deltaY2 >= 0

                                            // Volume down
                                            audioPlayer.setVolumeIndexOffset(numberOfSteps, -1);
                                            touchDownY += numberOfSteps * pixelsPerVolumeStep;
                                        }
                                        // The level read back is clamped to 0..volumeMax before
                                        // the control panel is updated.
                                        int volumeLevel = audioPlayer.getVolumeLevel() ;

                                        if (volumeLevel > volumeMax) {
                                            volumeLevel = volumeMax;
                                        } else if (volumeLevel < 0) {
                                            volumeLevel = 0;
                                        }
                                        setVolume(volumeLevel);

                                        // The overlay shows the player's own level after the
                                        // change, with the mute icon at zero.
                                        int volumeLevel2 = audioPlayer.getVolumeLevel();
                                        volumeText.setText(String.valueOf(volumeLevel2));
                                        if (volumeLevel2 == 0) {
                                            volumeIcon.setImageResource(R.drawable.icon_vol_mute);
                                        } else {
                                            volumeIcon.setImageResource(R.drawable.icon_vol);
                                        }
                                        // Same re-arming as for the seek overlay: cancel any
                                        // pending hide, then either re-arm it or fade the overlay
                                        // in.
                                        mHufHost.getHandler().removeCallbacks(hideVolumeMsgTask);
                                        if (volumeMsgLayout.getVisibility() == View.VISIBLE) {
                                            mHufHost.getHandler().postDelayed(hideVolumeMsgTask, 200);
                                        } else {
                                            mHufHost.getHandler().post(showVolumeMsgTask);
                                        }
                                    }
                                }
                                break;
                            }
                            // Schedules the overlays to fade out and clears the mode flags;
                            // because hide tasks test those flags, the hides posted here take
                            // effect.
                            case MotionEvent.ACTION_UP: {
                                if (volumeGesture) {
                                    mHufHost.getHandler().postDelayed(hideVolumeMsgTask, 200);
                                }

                                if (seekGesture) {
                                    mHufHost.getHandler().postDelayed(hideSeekMsgTask, 200);
                                }

                                volumeGesture = false;
                                seekGesture = false;
                                // Clearing the multiplier makes the next seek drag read a fresh
                                // start position from the player.
                                seekOffsetMillis=0;
                                seekSpeedMultiplier = 0;
                                break;
                            }
                        }

                        // Returning true for every action keeps the layer receiving the rest of
                        // the touch sequence.
                        return true;
                    }
                });
            }


        }

        // Restores art from a previous load; if that load ended with no bitmap, the default
        // artwork is shown.
        ImageView iv = (ImageView) getRootView().findViewById(R.id.albumArtImage);
        if (iv != null && albumArtLoaded) {
            if (albumArtBitmap != null) {
                iv.setImageBitmap(albumArtBitmap);
            } else {
                iv.setImageResource(R.drawable.playback_default);
            }
        }



        // Init Cast service
        castHelper.initCastUI(getRootView().findViewById(R.id.imgCast), castClickListener);
        // The cast button gets castClickListener; routing setup runs on the UI thread before the
        // helper is activated.
        castHelper.initRouterOnUIThread(mHufHost);
        castHelper.activate();
    }

    /**
     * Returns 0 when there is no player, which the seek clamp then treats as the track end.
     */
    final int getTotalDuration() {
        if( audioPlayer == null ) {
            return 0;
        }

        return audioPlayer.getTotalDuration();
    }

    /**
     * Frees bitmap memory and the ringer receiver; the music-service receiver and cast click
     * wiring stay until release or the next activate.
     */
    @Override
    public void deactivate(){

        Log.v(TAG, "deactivate");
        super.deactivate();


        albumArtLoaded = false;
        ImageView iv = (ImageView) getRootView().findViewById(R.id.albumArtImage);
        if (iv != null) {
            iv.setImageBitmap(null);
        }

        // Every cached bitmap is recycled before the whole cache is dropped, so the map entries
        // are not removed one by one.
        if (bitmapCache != null) {
            for (CacheEntry entry : bitmapCache.entries.values()) {
                bitmapCache.evictEntry(entry);
            }
            bitmapCache = null;
        }

        if (albumArtBitmap != null) {
            albumArtBitmap.recycle();
            albumArtBitmap = null;
        }

        // The field is cleared so the next activate builds and registers a new receiver.
        ringerModeReceiver = null;
        mHufHost.unregRingerModeChangedReceiver();

        // Deactivate Cast service
        castHelper.deactivate();

    }

    /**
     * Final teardown: unregisters the music-service receiver registered in activate and releases
     * the media notification before the base release.
     */
    @Override
    public void release() {
        Log.v(TAG, "release");

        if( musicServiceReceiver != null ) {
            App.getAppContext().unregisterReceiver( musicServiceReceiver );
            musicServiceReceiver = null;
        }
        
        MediaNotification.release(mHufHost);
        super.release();
    }

    /**
     * Stored only; activate reads it the next time it enables the navigation buttons.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void updateMusicCount(int count) {
        musicCount = count;
    }

    /**
     * Inserts only when no bitmap is cached under the key; an entry holding a null bitmap counts
     * as absent. Requires the cache created by activate.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            bitmapCache.putBitmap(key, bitmap);
        }
    }

    /**
     * Reads the map directly, so a lookup does not move the entry in the eviction order.
     */
    public Bitmap getBitmapFromMemCache(String key) {
        CacheEntry existingEntry = null;
        existingEntry = bitmapCache.entries.get(key);
        if(existingEntry == null) {
            return null;
        }

        bitmapCache.entries.size();

        return existingEntry.bitmap;
    }


    /**
     * Writes the stored position text; it is called after any change to currentPositionText and
     * after a configuration change.
     */
    protected final void updateCurrentPositionText2() {
        View view    = getRootView();

        if( view == null ) {
            Log.w( TAG, "updateCurrentPositionText() cannot find View:root" );
            return;
        }

        TextView textViewCurrent = (TextView) view.findViewById(R.id.textViewCurrent);

        if( textViewCurrent == null ) {
            Log.w( TAG, "updateCurrentPositionText() cannot find TextView:textView" );
            return;
        }

        textViewCurrent.setText("" + currentPositionText);
    }

    /**
     * Same lookups and guards as the position text, for textViewDuration.
     */
    protected final void updateDurationText2() {
        View view    = getRootView();

        if( view == null ) {
            Log.w( TAG, "updateDurationText() cannot find View:root" );
            return;
        }

        TextView textViewDuration = (TextView) view.findViewById(R.id.textViewDuration);

        if( textViewDuration == null ) {
            Log.w( TAG, "updateDurationText() cannot find TextView:textView" );
            return;
        }

        textViewDuration.setText( "" + durationText);
    }

    /**
     * A plain set; callers that need to detect a later change compare against it rather than lock.
     */
    private void updateCurrentIndex( int index ) {

        currentIndex.set( index );
    }

    /**
     * Locks the list like the other writers so the loader thread never copies it mid-change.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void clearAlbumArtList() {
        synchronized (albumArtList) { albumArtList.clear(); }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setAlbumArtURI(String albumArtURI) {
        Log.i( TAG, "setAlbumArtURI " + albumArtURI );
        synchronized (albumArtList) { albumArtList.add( albumArtURI ); }
    }


    @SuppressWarnings("unused")
    @JavascriptInterface
    public void clearPlayList() {
        playList.clear();
    }
    @JavascriptInterface
    public void setPlayList(int index) {
        playList.add(index);
    }

    @SuppressWarnings("unused")

    @JavascriptInterface
    public void setAlbumArtURIByIndex(String index, String albumArtURI) {
        Log.i( TAG, "setAlbumArtURIByIndex " + index + " " +albumArtURI  );
        // The index must name an existing position; a non-numeric string throws
        // NumberFormatException and an out-of-range one IndexOutOfBoundsException.
        synchronized (albumArtList) { albumArtList.set(Integer.parseInt(index), albumArtURI); }
    }

    /**
     * Sets the current track, then on the UI thread updates the texts and buttons and starts a
     * worker that decodes the album art and thumbnail. Both the UI step and the worker compare
     * currentIndex with the requested index and abort if another call has moved it.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setPlayitemInfo(String musicItemIndex, String musicItemTitle, String musicItemAlbum, String musicItemArtist, String musicItemAlbumArtURI, String parentLocation) {

        // Holds the requested index so the UI runnable and the worker can detect that a newer call
        // changed currentIndex.
        final AtomicInteger a = new AtomicInteger( -1 );
        try{
            int i = Integer.parseInt( musicItemIndex ) ;
            updateCurrentIndex( i );
            a.set( i );
        }
        catch( Exception e ) {
            return;
        }

        // Empty or null values become "" so the text views and notification never receive null.
        title = TextUtils.isEmpty( musicItemTitle ) ? "" : musicItemTitle;
        album = TextUtils.isEmpty( musicItemAlbum ) ? "" : musicItemAlbum;
        artist = TextUtils.isEmpty( musicItemArtist ) ? "" : musicItemArtist;

        thumbnailPath = TextUtils.isEmpty( musicItemAlbumArtURI ) ? "" : musicItemAlbumArtURI;

        Log.v(TAG, "Update B: " + a + ", " + title);
        // The notification text is updated at once on the calling thread; artwork follows once the
        // worker finishes.
        MediaNotification.setMetadata( title, artist, album );
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public void run() {

                // Example: tracks 3 and then 4 set in quick succession; when the runnable for 3
                // runs, currentIndex is 4, so it returns without touching the views.
                if( a.get() !=  currentIndex.get() ) {
                    Log.v(TAG, "Current index is not the musicItemIndex we desired, abort it" );
                    return;
                }

                Log.v(TAG, "Update A: " +a+", "+title);

                updateTrackInfoText();
                Log.i(TAG, "updateAlbumArt: " + a + ":"+currentIndex);

                // With no URIs, no art is loaded, so the previous art and thumbnail stay in place.
                if( albumArtList.size() > 0 ) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The index is captured before decoding, which can be slow, so it can
                            // be compared again afterwards.
                            final int before         = a.get();
                            final ArrayList<String> albumArts;
                            // The copy is taken under the lock and used unlocked, so decoding
                            // never blocks the JavaScript writers.
                            synchronized (albumArtList) {
                                albumArts = new ArrayList<String>(albumArtList);
                            }
                            final int lastAlbumIndex = albumArts.size()- 1;
                            Bitmap bitmap = null;
                            // Indices from 0 up to the second-to-last load their own URI; the last
                            // index, and any out-of-range one, take the clamped branch below.
                            if( before < lastAlbumIndex && before >= 0 ) {
                                bitmap = getBitmapWithPath( mHufHost, albumArts.get( before ) );
                            }
                            else {
                                // Example: index 7 with 5 URIs clamps to 4, and currentIndex is
                                // then set to 4.
                                int index = Math.max( 0, Math.min( currentIndex.get(), albumArts.size()-1 ) );
                                Log.w(TAG, "Why do we go to here? "+String.valueOf( currentIndex)+"/"+albumArts.size()+" -> "+index);

                                String albumURI = null;
                                try {
                                    albumURI = albumArts.get( index );
                                } catch (IndexOutOfBoundsException e) {
                                    Log.w(TAG, "mAlbumArtList out of bound. index " + index);
                                    albumURI = null;
                                }

                                if( albumURI != null ) {
                                    bitmap = getBitmapWithPath( mHufHost, albumURI );
                                    // This write can make currentIndex differ from before, in
                                    // which case the check below returns without applying the
                                    // bitmap.
                                    currentIndex.getAndSet( index ); // fix index
                                }
                            }

                            // Drops the result if the current track changed during decoding, so
                            // only the latest track's art is applied.
                            if( before != currentIndex.get() ) {
                                Log.w(TAG, "Abort. "+before+" != "+ String.valueOf( currentIndex) );
                                return;
                            }

                            final Bitmap albumBitmap = bitmap;
                            // View changes and bitmap ownership are handled on the UI thread,
                            // where the other readers of these fields run.
                            HufHost.runOnUiThread(mHufHost, new Runnable() {
                                @Override
                                public void run() {

                                    if( getRootView() != null) {
                                        ImageView iv = (ImageView)getRootView().findViewById(R.id.albumArtImage);
                                        if( iv != null ) {
                                            Log.d( TAG, "updateAlbumArt:  iv.setImageBitmap" );
                                            if( albumBitmap != null ) {
                                                iv.setImageBitmap( albumBitmap );
                                            } else {
                                                iv.setImageResource( R.drawable.playback_default );
                                            }
                                        }
                                    }

                                    // The previous full-size art is recycled only after the image
                                    // view has been given the new bitmap.
                                    if (albumArtBitmap != null) {
                                        albumArtBitmap.recycle();
                                    }
                                    albumArtBitmap = albumBitmap;
                                    albumArtLoaded = true;

                                    // The old thumbnail is always recycled; it is rebuilt below
                                    // only when a usable path exists.
                                    if (thumbnailBitmap != null) {
                                        thumbnailBitmap.recycle();
                                        thumbnailBitmap = null;
                                    }

                                    // An empty path or the "Unknown albumArtURI" marker clears the
                                    // notification artwork and leaves thumbnailBitmap null.
                                    if (TextUtils.isEmpty(thumbnailPath) || thumbnailPath.equals("Unknown albumArtURI") ) {
                                        MediaNotification.setArtwork((String) null);
                                    } else {

                                        File cacheFile = null;
                                        // A remote path is replaced by its downloaded cache file
                                        // when one exists; otherwise the URL is decoded as given.
                                        if (thumbnailPath.startsWith("http")) {
                                            cacheFile = MediaResourceHelper.getCacheFile(mHufHost, thumbnailPath, DownloadTypes.DownloadType.THUMBNAIL, null);
                                            if (cacheFile != null && cacheFile.exists()) {
                                                thumbnailPath = cacheFile.getPath();
                                            }
                                        }

                                        // Decoded and center-cropped to a 64-pixel square; the
                                        // notification gets the path, the control panel gets the
                                        // bitmap.
                                        Bitmap resizeBitmap = BitmapUtil.decodeSampledBitmapFromUri(thumbnailPath, 64, 64, mHufHost.getResources().getInteger(R.integer.BitmapSampleSize));
                                        if (resizeBitmap != null) {
                                            int thumbnailSize = 64;
                                            thumbnailBitmap = BitmapUtil.cropCenterSquare(resizeBitmap, thumbnailSize);
                                            MediaNotification.setArtwork(thumbnailPath);
                                            resizeBitmap.recycle();
                                        }
                                    }
                                    // Runs even when no thumbnail was built, which clears the
                                    // panel's art.
                                    updateBackgroundBitmap(thumbnailBitmap);
                                }
                            });
                        }
                    }).start();

                }

                // Runs even when the art list is empty, after the stale-index check has passed.
                updateNavigationButtons();
            }
        });
    }

    // Disables next/previous at the ends of the list unless repeat is on
    private void updateNavigationButtons() {
        // Example in shuffle: playList [3,0,4,1,2], 5 URIs, currentIndex 2; indexOf(2) is 4 = 5-1,
        // so Next is dimmed to 0.5 and disabled unless repeat is on.
        if( ((albumArtList.size()-1 == currentIndex.get()) && (shuffle == false )) || ( (shuffle == true) && (playList.indexOf(currentIndex.get())==(albumArtList.size()-1)) ) ) {
            if( repeat == false ) {
                getRootView().findViewById(R.id.btnMusicNext).setEnabled(false);
                getRootView().findViewById(R.id.btnMusicNext).setAlpha(0.5f);
            } else {
                getRootView().findViewById(R.id.btnMusicNext).setEnabled(true);
                getRootView().findViewById(R.id.btnMusicNext).setAlpha(1.0f);
            }
        } else {
            getRootView().findViewById(R.id.btnMusicNext).setEnabled(true);
            getRootView().findViewById(R.id.btnMusicNext).setAlpha(1.0f);
        }


        // First position: index 0 in order, or position 0 of playList in shuffle; disabled and
        // dimmed only when repeat is off.
        if( ((currentIndex.get() == 0) && (shuffle == false ))|| ( (shuffle == true) && (playList.indexOf(currentIndex.get())==0)) ) {
            if(repeat == false) {
                getRootView().findViewById(R.id.btnMusicPrevious).setEnabled(false);
                getRootView().findViewById(R.id.btnMusicPrevious).setAlpha(0.5f);
            } else {
                getRootView().findViewById(R.id.btnMusicPrevious).setEnabled(true);
                getRootView().findViewById(R.id.btnMusicPrevious).setAlpha(1.0f);
            }
        } else {
            getRootView().findViewById(R.id.btnMusicPrevious).setEnabled(true);
            getRootView().findViewById(R.id.btnMusicPrevious).setAlpha(1.0f);
        }
    }

    /**
     * Assumes the three text views exist in the root view; there are no null guards here.
     */
    private void updateTrackInfoText() {
        View root = getRootView();

        TextView textViewTitle = (TextView) root.findViewById(R.id.textViewTitle);
        TextView textViewAlbum = (TextView) root.findViewById(R.id.textViewAlbum);
        TextView textViewArtist = (TextView) root.findViewById(R.id.textViewArtist);

        textViewTitle.setText(title);
        textViewAlbum.setText(album);
        textViewArtist.setText(artist);
    }

    /**
     * A null bitmap clears the panel's art; nothing happens when there is no control panel.
     */
    protected final void updateBackgroundBitmap(Bitmap bmp) {
        MusicControlPanel playback = MusicControlPanel.getInstance( this.mHufHost );
        if( playback == null ) return;

        if( bmp != null ) {
            BitmapDrawable iconDrawable = new BitmapDrawable(mHufHost.getResources(), bmp);
            playback.setAlbumArt( iconDrawable );
        }
        else {
            playback.setAlbumArt( (Drawable) null );
        }
    }

    /**
     * String overload: parses a 0..1 fraction and scales it by the seek bar's max, e.g. "0.37"
     * gives 37. Skipped while the user drags the bar.
     */
    @JavascriptInterface
    public void setPlayingProgress(final String progress) {
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public void run() {
                if( !seeking ) {
                    View root = getRootView();
                    float progress2 = Float.valueOf(progress);

                    if( root == null ) {
                        Log.w( TAG, "setPlayingProgress() cannot find View:root" );
                        return;
                    }
                    SeekBar seekBar = (SeekBar) root.findViewById(R.id.seekBar);
                    if( seekBar == null ) {
                        Log.w( TAG, "setPlayingProgress() cannot find SeekBar:seekbar" );
                        return;
                    }
                    seekBar.setProgress((int) (progress2 * seekBar.getMax()));
                }

            }
        });
    }

    /**
     * Float overload used by the seek gesture; same scaling and the same skip while the bar is
     * held.
     */
    @JavascriptInterface
    public void setPlayingProgress(final float progress) {
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public void run() {
                if( !seeking ) {
                    View root = getRootView();
                    if( root == null ) {
                        Log.w( TAG, "setPlayingProgress() cannot find View:root" );
                        return;
                    }

                    SeekBar seekBar = (SeekBar) root.findViewById(R.id.seekBar);

                    if( seekBar == null ) {
                        Log.w( TAG, "setPlayingProgress() cannot find SeekBar:seekbar" );
                        return;
                    }

                    seekBar.setProgress((int) ((float) progress * seekBar.getMax()));
                }
            }
        });
    }


    /**
     * Dropped entirely while the user holds the seek bar, so the last value before the drag
     * remains until the next update.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setCurrentPositionText(final String time){
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public void run() {
                if( !seeking ) {
                    currentPositionText = time;
                    updateCurrentPositionText2();
                }
            }
        });
    }

    /**
     * Parsed at once on the calling thread; a non-numeric string throws NumberFormatException back
     * to the caller.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setDuration(final String time) {
        duration = Integer.parseInt(time);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setDurationText(final String time){
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public void run() {
                durationText = time;
                updateDurationText2();
            }
        });
    }

    /**
     * Unlike setPlayitemInfo, a bad index is only logged and the current index is left unchanged.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setCurrentIndex(String index ){
        try {
            int i = Integer.parseInt( index );
            updateCurrentIndex(i);
        }
        catch( Exception e ) {
            Log.e( TAG, "setCurrentIndex", e );
        }
    }

    /**
     * Forwarded to the control panel unchanged; the page itself keeps no copy of the status.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setPlaybackStatus(String status) {
        final MusicControlPanel playback = MusicControlPanel.getInstance( this.mHufHost );
        if( playback != null ) {
            playback.setPlaybackStatus(status);
        }
    }

    /**
     * The repeat flag affects wrap-around in the switch methods and the button state; both updates
     * are posted to the UI thread.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setRepeatState(String repeat, int repeatMode) {

        this.repeat = Boolean.parseBoolean(repeat);
        this.repeatMode = repeatMode;

        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public void run() {
                updateNavigationButtons();
            }
        });

        MusicControlPanel playback = MusicControlPanel.getInstance( this.mHufHost );
        if( playback != null ) {
            // Posted through the panel's own host, so the panel's views are updated on its UI
            // thread.
            HufHost.runOnUiThread(playback.host, new RepeatModeUpdater(playback, this.repeatMode, this.repeat));
        }
    }

    /**
     * Changes which list decides the first and last positions in updateNavigationButtons.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setShuffleState(String shuffle) {

        this.shuffle = Boolean.parseBoolean(shuffle);

        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public void run() {
                updateNavigationButtons();
            }
        });

        MusicControlPanel playback = MusicControlPanel.getInstance( this.mHufHost );
        if( playback != null ) {
            HufHost.runOnUiThread(playback.host, new ShuffleStateUpdater(playback, this.shuffle));
        }
    }

    /**
     * Integer.valueOf throws NumberFormatException for a non-numeric string, before the panel is
     * updated.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setVolume(String volume) {
        MusicControlPanel playback = MusicControlPanel.getInstance( this.mHufHost );
        if( playback != null ) {
            playback.setVolume(Integer.valueOf(volume));
        }
    }

    /**
     * int overload used by the volume gesture after clamping to 0..volumeMax.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setVolume(int volume) {
        MusicControlPanel playback = MusicControlPanel.getInstance( this.mHufHost );
        if( playback != null ) {
            playback.setVolume(Integer.valueOf(volume));
        }
    }

    /**
     * Returns null for an empty path or a null context. Otherwise it decodes the file or cached
     * download, center-cropping to a 300-pixel square, and falls back to the default artwork
     * resource when decoding fails.
     */
    public static Bitmap getBitmapWithPath(final Context context, String path) {
        Bitmap result = null;

        if (!TextUtils.isEmpty(path) && context!=null) {
            File cacheFile = null;
            if (path.startsWith("http")) {
                cacheFile = MediaResourceHelper.getCacheFile(context, path, DownloadTypes.DownloadType.THUMBNAIL, null);
                if (cacheFile != null && cacheFile.exists()) {
                    path = cacheFile.getPath();
                }
            }
            // The sample-size resource value is passed to the decoder together with the 300x300
            // target.
            final int thumbnailSize = 300;
            Bitmap resizeBitmap = BitmapUtil.decodeSampledBitmapFromUri(path, thumbnailSize, thumbnailSize, context.getResources().getInteger(R.integer.BitmapSampleSize));
            if (resizeBitmap != null) {
                result = BitmapUtil.cropCenterSquare(resizeBitmap, thumbnailSize);
                resizeBitmap.recycle();
            } else {
                result = BitmapFactory.decodeResource(context.getResources(), R.drawable.play_to_def_music);
            }
        }

        return result;
    }


    /**
     * At index 0 the index wraps to the last URI position only when repeat is on; otherwise it
     * stays at 0.
     */
    public void switchToPreviousItem() {
        if( currentIndex.get() > 0 ) {
            currentIndex.decrementAndGet();
        } else if( repeat == true ){
            updateCurrentIndex( albumArtList.size()-1 );
        }

        Log.v(TAG, "Prev: "+currentIndex.get() );
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void switchToNextItem() {
        // Example: 5 URIs at index 4 wraps to 0 with repeat on and stays at 4 otherwise.
        if (currentIndex.get() < albumArtList.size()-1){
            currentIndex.incrementAndGet();
        } else if( repeat == true ) {
            updateCurrentIndex( 0 );
        }
        Log.v(TAG, "Next: "+currentIndex.get() );
    }

    /**
     * INVISIBLE rather than GONE keeps the album line's space in the layout; the choice is stored
     * so it survives configuration changes.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void showHideAlbum(final boolean show) {
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public void run() {

                int visibility = (show == true) ? View.VISIBLE : View.INVISIBLE;

                if( getRootView() != null ) {
                    TextView textViewAlbum = (TextView) getRootView().findViewById(R.id.textViewAlbum);
                    textViewAlbum.setVisibility(visibility);
                }
                // Stored even when there is no root view, so postConfigChanged can apply it later.
                visibilityMap.put( R.id.textViewAlbum, visibility);
            }
        });
    }


    /**
     * Asks the JavaScript side to refresh the volume, which may have changed while the page was
     * paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mHufHost != null) {
            HufHost.callJSFunction(mHufHost, "huf.MusicPlayerController.updateMusicPlayerVolume", null);
        }

    }

    /**
     * Fades the volume overlay in over 500 ms and schedules a hide 200 ms later; the hide is
     * deferred while the gesture continues.
     */
    Runnable showVolumeMsgTask = new Runnable() {
        @Override
        public void run() {


            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(500);
            fadeIn.setZAdjustment(Animation.ZORDER_TOP);

            volumeMsgLayout.clearAnimation();
            volumeMsgLayout.startAnimation(fadeIn);
            volumeMsgLayout.setVisibility(View.VISIBLE);

            mHufHost.getHandler().postDelayed(hideVolumeMsgTask, 200);

        }
    };

    /**
     * The volumeGesture check lets the 200 ms hides posted during a drag do nothing until
     * ACTION_UP clears the flag.
     */
    Runnable hideVolumeMsgTask = new Runnable() {
        @Override
        public void run() {
            // If the touch is still a volume gesture, don't hide the display
            if(!volumeGesture) {

                AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                fadeOut.setDuration(500);
                fadeOut.setZAdjustment(Animation.ZORDER_TOP);

                volumeMsgLayout.clearAnimation();
                volumeMsgLayout.startAnimation(fadeOut);
                volumeMsgLayout.setVisibility(View.INVISIBLE);
            }

        }
    };

    /**
     * Seek counterpart of showVolumeMsgTask, with the same 500 ms fade and 200 ms hide.
     */
    Runnable showSeekMsgTask = new Runnable() {
        @Override
        public void run() {


            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(500);
            fadeIn.setZAdjustment(Animation.ZORDER_TOP);

            seekMsgLayout.clearAnimation();
            seekMsgLayout.startAnimation(fadeIn);
            seekMsgLayout.setVisibility(View.VISIBLE);

            mHufHost.getHandler().postDelayed(hideSeekMsgTask, 200);

        }
    };

    /**
     * Kept visible while seekGesture is set; the hide posted on ACTION_UP runs after the flag is
     * cleared.
     */
    Runnable hideSeekMsgTask = new Runnable() {
        @Override
        public void run() {
            // If the touch is still a seek gesture, don't hide the display
            if(!seekGesture) {

                AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                fadeOut.setDuration(500);
                fadeOut.setZAdjustment(Animation.ZORDER_TOP);

                seekMsgLayout.clearAnimation();
                seekMsgLayout.startAnimation(fadeOut);
                seekMsgLayout.setVisibility(View.INVISIBLE);

            }

        }
    };

    /**
     * currentIndex moves before the base handler runs, the same as for the panel's Previous
     * button.
     */
    @Override
    public void onMediaKeyPrevious() {
        switchToPreviousItem();
        super.onMediaKeyPrevious();
    }

    /**
     * Same ordering as for previous: index first, then the base handler.
     */
    @Override
    public void onMediaKeyNext() {
        switchToNextItem();
        super.onMediaKeyNext();
    }

    /**
     * The flag is set on the calling thread and applied by loadingUpdater on the UI thread.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void showHideLoading(boolean show) {
        loadingVisible = show;
        mHufHost.runOnUiThread(loadingUpdater);
    }


    /**
     * Reports false when no player is present, otherwise the player's own answer.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean isHttpPlayback() {

        if (audioPlayer == null) return false;

        return audioPlayer.isHttpPlayback();
    }


    /**
     * Both last-song setters pass the index to the layout manager unchanged and only log it here.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setLastSongPlaybackIndex(int index){
        Log.i(TAG, "setLastSongPlayed index: "+index + " called from JS");
        getLayoutManager().setLastSongPlaybackIndex(index);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setLastSongIndexByAlbumOrArtist(int index){
        Log.i(TAG, "setLastSongPlayed index by album: "+index + " called from JS");
        getLayoutManager().setLastSongPlayedIndexByAlbumOrArtist(index);
    }

    /**
     * Collects the playing track's URL, art, metadata and progress into an Intent for
     * CastMainActivity, then pauses local playback.
     */
    final class CastClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // Launch Cast Popup Page
            String playToUri = audioPlayer.getPlayingUri();
            final String playToURL, albumArtURL;

            // Remote streams are passed as they are with art from albumArtList; local items are
            // mapped to URLs by CastHelper.
            if (playToUri != null && playToUri.startsWith("http")) {
                int index = currentIndex.get();
                int validIndex = Math.max(0, Math.min(index, albumArtList.size()-1));
                // An out-of-range index or an empty list sends an empty art URL instead of a wrong
                // track's art.
                if (index != validIndex || albumArtList.isEmpty()) {
                    Log.d(TAG, "getCurrentAlbumArt() wrong currentIndex: " + index);
                    albumArtURL = "";
                }
                else {
                    albumArtURL = albumArtList.get(validIndex);
                }
                playToURL = playToUri;

            } else {
                // For local media both the play URL and the art URI come from the helper; the art
                // URI may differ from thumbnailPath.
                playToURL = CastHelper.getLocalPlayToUrlFromDMS(mHufHost, playToUri, MediaType.Music);
                albumArtURL = CastHelper.getLocalAlbumArtUri(mHufHost, playToUri);
            }

            // No cast screen opens when no URL can be produced, and local playback keeps running.
            if (playToURL == null || playToURL.length() == 0)
                return;

            Intent startIntent = new Intent(mHufHost, CastMainActivity.class);
            startIntent.putExtra("mediaType", MediaType.Music.value);
            startIntent.putExtra("playToUrl", playToURL);

            // The "Unknown albumArtURI" marker is left out so the cast page gets no thumbnail
            // path.
            if (!thumbnailPath.equals("Unknown albumArtURI")) {
                startIntent.putExtra("thumbnailPath", thumbnailPath);
            }
            startIntent.putExtra("thumbnailUrl", albumArtURL);
            startIntent.putExtra("title", title);

            // Percentage position, e.g. 45000 of 180000 gives 25; a zero duration gives 0 instead
            // of dividing by zero.
            int progress = (duration == 0) ? 0 : (int) (audioPlayer.getCurrentPos()*100 / duration);
            startIntent.putExtra("progress", progress);
            startIntent.putExtra("duration", duration);
            startIntent.putExtra("MIME", MediaStoreUtils.getMimeType2(mHufHost.getContentResolver(), Uri.parse(playToUri)));

            startIntent.putExtra("album", album);
            startIntent.putExtra("artist", artist);

            // Opens the cast page with request code 110 for its result.
            mHufHost.startActivityForResult(startIntent, 110);

            // Pause the local playback
            audioPlayer.pause();
            // Cast discovery stays off after launching the cast page until activateCast is called.
            castHelper.deactivate();
        }
    }

    /**
     * Turns cast discovery back on, e.g. after the cast page returns.
     */
    public void activateCast() {
        castHelper.activate();
    }

    /**
     * The back button is reported to the JavaScript controller, which handles navigation; nothing
     * is passed with it.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String[] args = null;
            HufHost.callJSFunction( mHufHost, "huf.MusicPlayerController.onBackButtonClick", args );
        }
    };

}
