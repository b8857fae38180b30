/*
 * Runs the photo player page: it builds the on-screen controls, forwards button clicks, media keys
 * and finished swipes to script functions through HufHost.callJSFunction, and exposes
 * @JavascriptInterface methods that the script calls back to set buttons, popups, loading progress
 * and image effects. The script registers an ImageEffect per image id and picks which are current,
 * next, previous and overlay. Touch and pinch handlers change those effects' AnimatedValue
 * transforms. A 10 ms Timer thread then redraws them through PhotoPlayerBridge for as long as any
 * transform is animating. activate attaches the views and starts the timer, preConfigChanged and
 * deactivate cancel the timer and detach, and postConfigChanged reattaches and restores the saved
 * UI flags. Script callbacks change shared fields first and then post runnables that copy those
 * fields onto the views on the UI thread.
 */
package com.torletro.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.torletro.cache.CacheManager;
import com.torletro.huf4android.GestureListener;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.PhotoPlayerBridge;
import com.torletro.huf4android.TouchGestureDetector;
import com.torletro.mediasource.MediaSource;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.util.VrHelper;
import com.torletro.widget.CLVrPanoramaView;
import com.torletro.widget.ControlBar;
import com.torletro.widget.ProgressWheel;
import com.torletro.widget.SingleLineTextView;
import com.torletro.widget.TutorialPage;
import com.torletro.wonton.NewContentTracker;
import com.google.vr.sdk.widgets.pano.VrPanoramaEventListener;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The layout controller of photo player page.
 */
public class PhotoPlayerController extends BasePageController {

    /**
     * Tag used by every log call in this class except the panorama unload message in deactivate.
     */
    static final String TAG = "p";

    /**
     * Numeric playback state, set by updatePlayState from the script's strings; any value other
     * than PLAY_STATE_STOP makes media keys and rotatePhoto stop playback first.
     */
    public static final int PLAY_STATE_STOP = 0;
    public static final int PLAY_STATE_PLAY = 1;
    /**
     * Drawing surface supplied by the constructor; attachPhotoViews moves it into the photoDisplay
     * layout on every attach, and setCurrentWidget toggles it against the panorama view.
     */
    private SurfaceView surfaceView = null;
    /**
     * Created in activate only when VrHelper reports VR support, so it stays null on other devices
     * and every use is null-checked or behind the same support check.
     */
    private CLVrPanoramaView panoView = null;
    /**
     * Cleared by both setLastPlaybackIndex overloads and set again by setCurrentImageLoaded;
     * isCurrentImageLoaded reports it.
     */
    private boolean imageLoaded = false;
    /**
     * Remembers which widget setCurrentWidget last chose, so that postConfigChanged can show the
     * same one after views are reattached.
     */
    private boolean panoWidgetActive = false;
    /**
     * Built in the constructor with no Looper argument, so it posts to the thread that created the
     * controller; used only to delay and cancel singleTapTask.
     */
    private Handler handler = null;
    private PopupWindow photoEnhancePopup = null;
    private View playerView = null;
    /**
     * Only used below Honeycomb, where the player UI is shown as a full-screen PopupWindow instead
     * of being added to the layout.
     */
    private PopupWindow uiPopup = null;
    // To avoid pictures view no response when gesture state.
    private boolean gestureInProgress = false;
    /**
     * Set to true only by ProgressListener.onProgress and back to false only by
     * showHideLoading(false); loadingVisibilityTask and postConfigChanged show the loading layer
     * from it.
     */
    private boolean loadingVisible = false;
    /**
     * Starts true, so the first call to showMagicButton that resolves to false posts a hide;
     * showMagicButton posts a UI update only when this flag changes.
     */
    private boolean magicButtonVisible = true;
    private boolean magicButtonEnabled = false; // Initially disabled.
    /**
     * These three flags are read both when the enhance popup is first inflated and by
     * photoEnhanceButtonsTask, so a change made before the popup exists is still applied.
     */
    boolean photoEnhanceSaveEnabled = false;
    boolean photoEnhanceSaveAsEnabled = false;
    boolean photoEnhanceResetEnabled = false;
    /**
     * Last state string from setPlayPauseButton; "Stop" selects the play icon and any other string
     * selects the pause icon.
     */
    private String playState = "Stop";
    /**
     * Cached so getDisplayWidth and getDisplayHeight can still return the last measured size when
     * the root view cannot be found.
     */
    private int displayWidth = 0;  // The last known width of the photo display.
    private int displayHeight = 0;  // The last known height of the photo display.
    private boolean active = false;
    private Integer progress = 0;
    private String mediaPath = "";
    private int currentImageIndex = 0;
    final CacheManager sharedInstance = CacheManager.get(mHufHost);
    /**
     * Zoom range relative to the basic scale: 1.0 is the fitted size and 20.0 is twenty times
     * that; gesture zoom and fitPhotoToScreen clamp to it.
     */
    protected static final float zoomLimits[] = {1.0f, 20.0f};

    /**
     * Wires the controller to the bridge in both directions: the bridge gets this controller and a
     * ProgressListener, and ImageCache keeps the bridge behind a WeakReference for size and
     * drawing calls.
     */
    public PhotoPlayerController(final HufHost hufHost, PhotoPlayerBridge photoPlayerBridge, SurfaceView view) {
        super(hufHost, LayoutPage.PhotoPlayer);
        this.handler = new Handler();
        imageCache = new ImageCache(photoPlayerBridge);
        photoPlayerBridge.setPhotoPlayerController(this);
        photoPlayerBridge.setPhotoListener(new ProgressListener());
        this.surfaceView = view;
        // gestureListener is an instance field initialised before the constructor body runs, so it
        // already exists when the detector is created here.
        gestureDetector = new TouchGestureDetector(gestureListener);
    }

    @Override
    public int getBGDrawable() {
        return 0;
    }

    /**
     * Drops the image cache; after this, ImageEffect.isImageReady catches the resulting
     * NullPointerException and reports the image as not ready.
     */
    @Override
    public void release() {
        imageCache = null;
    }

    /**
     * Stops the draw timer and detaches all views before a configuration change so
     * postConfigChanged can add them to the new layout; a view cannot be added while it still has
     * a parent.
     */
    @Override
    public void preConfigChanged() {
        super.preConfigChanged();
        this.cancelDrawPhotoCanvas();
        this.detachPhotoViews();
        this.detachPlayerView();
    }

    /**
     * Inflates the player UI once and reuses it, but wires the listeners and button states on
     * every activation; the attach, timer start and widget choice come last because they need
     * playerView and panoView to exist.
     */
    @Override
    public void activate() {
        // initialize
        if (playerView == null) {
            Log.v(TAG, "init PlayerUiView");
            playerView = ((LayoutInflater) mHufHost.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                    inflate(R.layout.photo_player_ui, null, false);
        }

        if (playerView != null) {
            playerView.findViewById(R.id.TopBackButton).setOnClickListener(backClickListener);
            playerView.findViewById(R.id.btnShare).setOnClickListener(shareClickListener);
            playerView.findViewById(R.id.btnPrevious).setOnClickListener(previousClickListener);
            playerView.findViewById(R.id.btnPlayPause).setOnClickListener(playPauseClickListener);
            playerView.findViewById(R.id.btnNext).setOnClickListener(nextClickListener);
            playerView.findViewById(R.id.btnMagic).setOnClickListener(magicClickListener);
            playerView.findViewById(R.id.photoPlayerUI).setOnTouchListener(photoDisplayTouchListener);
            // Next and previous are disabled when exactly one photo is known; photoCount holds
            // whatever updatePhotoCount last received, 0 before any call, which leaves both
            // buttons enabled.
            playerView.findViewById(R.id.btnNext).setEnabled(photoCount != 1);
            playerView.findViewById(R.id.btnPrevious).setEnabled(photoCount != 1);
            showMagicButton(true);
            setupDeleteButton();
        }

        // Below Honeycomb the inflated UI is wrapped in a non-focusable PopupWindow;
        // attachPlayerView shows it and detachPlayerView dismisses it instead of using addView and
        // removeView.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            if (uiPopup == null) {
                Log.v(TAG, "init PlayerUIViewPW");
                uiPopup = new PopupWindow(playerView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            }
        }
        if (VrHelper.isVrSupported() && panoView == null) {
            View view = ((LayoutInflater) mHufHost.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                    inflate(R.layout.photo_pano_view, null);
            panoView = (CLVrPanoramaView) view.findViewById(R.id.pano_view);
            // The panorama load result decides the widget: on success the loading spinner is
            // hidden, the panorama view is shown and the VR tutorial is started; on error the
            // spinner is hidden and the flat surface view comes back.
            panoView.setEventListener(new VrPanoramaEventListener() {
                @Override
                public void onLoadSuccess() {
                    Log.d(TAG, "VrPanoramaEventListener.onLoadSuccess() ");
                    showHidePanoLoading(false);
                    setCurrentWidget(true);
                    showVRFullTutorial();
                }
                @Override
                public void onLoadError(String errorMessage) {
                    Log.e(TAG, "VrPanoramaEventListener.onLoadError() " + errorMessage);
                    showHidePanoLoading(false);
                    setCurrentWidget(false);
                }
            });
        }

        // Marked active before attaching so that a later postConfigChanged knows to restore this
        // page.
        active = true;
        attachPlayerView();
        attachPhotoViews();
        initDrawPhotoCanvas();
        // Each activation starts on the flat surface view; the panorama view only comes forward
        // after its load succeeds.
        setCurrentWidget(false);
    }

    @Override
    public void postConfigChanged() {
        super.postConfigChanged();

        // A configuration change while the page is inactive restores nothing; activate will
        // rebuild the state later.
        if (!active) {
            return;
        }

        // Restore the button and loading states.
        if (playerView != null) {
            ((ImageButton)playerView.findViewById(R.id.btnPlayPause)).setImageResource(
                (playState.compareTo("Stop") == 0) ?
                    R.drawable.state_controller_play : R.drawable.state_controller_pause);
            ((ImageButton)playerView.findViewById(R.id.btnMagic)).setEnabled(magicButtonEnabled);
            playerView.findViewById(R.id.layerLoading).setVisibility(loadingVisible ? View.VISIBLE : View.GONE);
        }

        // preConfigChanged detached the photo views and cancelled the timer, so both are rebuilt
        // here before the saved widget choice is applied.
        attachPhotoViews();
        initDrawPhotoCanvas();
        setCurrentWidget(panoWidgetActive);
    }

    /**
     * Tears down in roughly the reverse order of activate: unload the panorama, reset the control
     * bars, tell the script to stop, detach the UI, stop the timer, then drop all effects.
     */
    @Override
    public void deactivate() {
        super.deactivate();

        if (panoView != null) {
            // Unload the panorama image.
            Log.i(CLVrPanoramaView.TAG, "unload");
            // Passing a null bitmap unloads the current panorama, and the empty tag clears
            // whatever the view was tagged with for that image.
            panoView.loadImageFromBitmap(null, null);
            panoView.setTag("");
        }

        active = false;

        ((ControlBar) playerView.findViewById(R.id.layerTopUI)).reset();
        ((ControlBar) playerView.findViewById(R.id.layerBottomUI)).reset();
        // Sends onStop to the script so a running slideshow does not keep advancing after the page
        // is left.
        stopPlayback();
        detachPlayerView();

        this.cancelDrawPhotoCanvas();

        // Clearing the map makes createImageEffect hand out ids from 0 again.
        imageEffects.clear();

        showHidePanoLoading(false);
        detachPhotoViews();
    }

    /**
     * The popup change is posted to the UI thread, but the control bar state is set on the calling
     * thread; showing the popup pins the bars with setControlBarVisible(true).
     */
    @JavascriptInterface
    public void showHideDeletePopup(boolean show) {
        HufHost.runOnUiThread(mHufHost, show ? showDeletePopupTask : hideDeletePopupTask);
        setControlBarVisible(show);
    }

    @JavascriptInterface
    public boolean isDeletePopupShowing() {
        return (deletePopup != null && deletePopup.isShowing());
    }

    /**
     * Looks the button up on the calling thread, returns quietly when the layout has no delete
     * button, and posts only the visibility change to the UI thread.
     */
    @JavascriptInterface
    public void setupDeleteButtonVisibility(final boolean visible) {
        final View deleteButton = playerView.findViewById(R.id.btnDelete);
        if (deleteButton == null) {
            return;
        }
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public void run() {
                deleteButton.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Called from activate and from script; it does nothing when the layout has no delete button.
     */
    @JavascriptInterface
    public void setupDeleteButton() {
        View button = playerView.findViewById(R.id.btnDelete);
        if (button == null) {
            return;
        }
        button.setOnClickListener(deleteClickListener);
    }

    @JavascriptInterface
    public void setupShareButtonVisibility(final boolean visible) {
        final View shareButton = playerView.findViewById(R.id.btnShare);
        if (shareButton == null) {
            return;
        }
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public void run() {
                shareButton.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Created on first show and reused; it is focusable and outside-touchable, and every dismissal
     * goes through deleteDismissListener.
     */
    private PopupWindow deletePopup = null;
    /**
     * Does nothing when the player UI was never inflated, since the popup is placed relative to
     * its delete button.
     */
    private Runnable showDeletePopupTask = new Runnable() {
        @Override
        public void run() {
            if (playerView == null) {
                return;
            }
            if (deletePopup == null) {
                LayoutInflater inflater = (LayoutInflater) mHufHost.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View contentView = inflater.inflate(R.layout.popup_photo_delete, null, false);
                contentView.findViewById(R.id.btn_delete_item).setOnClickListener(deleteConfirmListener);
                contentView.findViewById(R.id.btn_delete_cancel).setOnClickListener(deleteCancelClickListener);
                PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, true);
                // An empty BitmapDrawable background is set, as PopupWindow needs a background for
                // outside touches and the back key to dismiss it.
                popupWindow.setBackgroundDrawable(new BitmapDrawable(mHufHost.getResources()));
                popupWindow.setOutsideTouchable(true);
                popupWindow.setOnDismissListener(deleteDismissListener);
                deletePopup = popupWindow;
            }
            // The offset places the popup's bottom edge at the delete button's top: with a player
            // view 1920 px high and the button top at y 1800, the popup sits 120 px above the
            // bottom-left corner.
            int[] popupOffset = new int[2];
            playerView.findViewById(R.id.btnDelete).getLocationInWindow(popupOffset);
            popupOffset[0] = 0;
            popupOffset[1] = playerView.getHeight() - popupOffset[1];
            View parent = mHufHost.findViewById(R.id.activity_main);
            deletePopup.showAtLocation(parent, Gravity.BOTTOM | Gravity.LEFT, popupOffset[0],
                    popupOffset[1]);
        }
    };

    /**
     * Dismissing here triggers deleteDismissListener, which hides the bars again.
     */
    private Runnable hideDeletePopupTask = new Runnable() {
        @Override
        public void run() {
            if (isDeletePopupShowing()) {
                deletePopup.dismiss();
            }
        }
    };

    /**
     * The delete button only asks the script; the script decides whether to call
     * showHideDeletePopup(true).
     */
    private View.OnClickListener deleteClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // @huf PhotoPlayerController.onDeleteButtonClick
                    HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onDeleteButtonClick", null);
                }
            };

    private View.OnClickListener deleteConfirmListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // @huf PhotoPlayerController.onDeleteConfirmClick
                    HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onDeleteConfirmClick", null);
                }
            };

    /**
     * Cancelling hides the popup and unpins the control bars with setControlBarVisible(false).
     */
    private View.OnClickListener deleteCancelClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHideDeletePopup(false);
                    setControlBarVisible(false);
                }
            };

    /**
     * Routes every dismissal, including outside touches and the back key, through the cancel path;
     * the hide it posts finds the popup already closed and does nothing.
     */
    private PopupWindow.OnDismissListener deleteDismissListener =
            new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    deleteCancelClickListener.onClick(null);
                }
            };

    /** Progress listener to show loading progress. */
    final class ProgressListener implements PhotoPlayerBridge.PhotoListener {
        /**
         * Shows the loading layer on the first progress report, then stores the value and sets it
         * on the wheel directly; only the layer height change is posted to the UI thread.
         */
        @Override
        public void onProgress(Integer progress) {
            if (!loadingVisible) {
                // Activate loading and update progress state.
                loadingVisible = true;
                // showHideLoading resets the wheel to 0 and posts the visibility change, so this
                // must run before the new progress value is stored below.
                showHideLoading(loadingVisible);
            }
            PhotoPlayerController.this.progress = progress;
            mHufHost.runOnUiThread(loadingHeightTask);
            ProgressWheel pw = (ProgressWheel) playerView.findViewById(R.id.progressWheel);
            pw.setShowPercent(true);
            pw.setProgress(PhotoPlayerController.this.progress);
        }
    }
    /**
     * Sizes the loading layer to the wheel's percent-mode height, scaled from dp to pixels.
     */
    protected Runnable loadingHeightTask = new Runnable() {
        @Override
        public void run() {
            if (playerView != null) {
                // Resize the loading layer to the height of the progress wheel.
                final ProgressWheel pw = (ProgressWheel) playerView.findViewById(R.id.progressWheel);
                RelativeLayout lo = (RelativeLayout) playerView.findViewById(R.id.layerLoading);
                final DisplayMetrics metrics = mHufHost.getResources().getDisplayMetrics();
                // For example a percent height of 60 on a display with density 2.0 gives a 120 px
                // layer.
                lo.getLayoutParams().height = (int) (pw.getPercentTypeHeight() * metrics.density);
                lo.requestLayout();
            }
        }
    };

    /**
     * Copies loadingVisible onto the loading layer; posted by showHideLoading.
     */
    protected Runnable loadingVisibilityTask = new Runnable() {
        @Override
        public void run() {
            if (playerView != null) {
                playerView.findViewById(R.id.layerLoading).setVisibility(loadingVisible ? View.VISIBLE : View.GONE);
            }
        }
    };

    /** Runnable to show photo enhance popup. */
    private Runnable showPhotoEnhancePopupTask = new Runnable() {
        @Override
        public void run() {
            // Inflates and wires the enhance popup on first use only, reading the current enable
            // flags so that button and text states match photoEnhanceButtonsTask; later shows
            // reuse the same window.
            if (photoEnhancePopup == null) {
                LayoutInflater inflater = (LayoutInflater) mHufHost.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View contentView = inflater.inflate(R.layout.popup_photoenhance, null, false);
                contentView.findViewById(R.id.btnAutoFix).setOnClickListener(autoFixClickListener);
                contentView.findViewById(R.id.btnAutoLighting).setOnClickListener(autoLightingClickListener);
                contentView.findViewById(R.id.btnAutoContrast).setOnClickListener(autoContrastClickListener);
                contentView.findViewById(R.id.btnAutoBalance).setOnClickListener(autoBalanceClickListener);
                contentView.findViewById(R.id.btnReset).setOnClickListener(resetClickListener);
                contentView.findViewById(R.id.btnSave).setOnClickListener(saveClickListener);
                contentView.findViewById(R.id.btnSaveAs).setOnClickListener(saveAsClickListener);
                contentView.findViewById(R.id.btnReset).setEnabled(photoEnhanceResetEnabled);
                contentView.findViewById(R.id.btnSave).setEnabled(photoEnhanceSaveEnabled);
                contentView.findViewById(R.id.btnSaveAs).setEnabled(photoEnhanceSaveAsEnabled);
                // Each label takes its colour from its own flag, as in photoEnhanceButtonsTask.
                ((SingleLineTextView)contentView.findViewById(R.id.btnResetText)).setTextColor(photoEnhanceResetEnabled ? Color.BLACK : Color.GRAY);
                ((SingleLineTextView)contentView.findViewById(R.id.btnSaveText)).setTextColor(photoEnhanceSaveEnabled ? Color.BLACK : Color.GRAY);
                ((SingleLineTextView)contentView.findViewById(R.id.btnSaveAsText)).setTextColor(photoEnhanceSaveAsEnabled ? Color.BLACK : Color.GRAY);
                PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, true);
                popupWindow.setBackgroundDrawable(new BitmapDrawable(mHufHost.getResources()));
                popupWindow.setOutsideTouchable(true);
                popupWindow.setOnDismissListener(photoEnhanceDismissListener);
                photoEnhancePopup = popupWindow;
            }
            // Same placement rule as the delete popup, but measured from the magic button and
            // centred horizontally, so the popup's bottom sits at the button's top.
            if (playerView != null) {
                int[] popupOffset = new int[2];
                playerView.findViewById(R.id.btnMagic).getLocationInWindow(popupOffset);
                popupOffset[0] = 0;
                popupOffset[1] = playerView.getHeight() - popupOffset[1];
                View parent = mHufHost.findViewById(R.id.activity_main);
                photoEnhancePopup.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, popupOffset[0],
                        popupOffset[1]);
            }
        }
    };

    /** Runnable to hide photo enhance popup. */
    private Runnable hidePhotoEnhancePopupTask = new Runnable() {
        @Override
        public void run() {
            // Dismissing fires photoEnhanceDismissListener, which notifies the script and shows
            // the control bars.
            if (photoEnhancePopup != null) {
                photoEnhancePopup.dismiss();
            }
        }
    };

    /**
     * Copies magicButtonVisible onto the magic button on the UI thread.
     */
    private Runnable magicVisibilityTask = new Runnable() {
        @Override
        public void run() {
            if (playerView != null) {
                ((ImageButton)playerView.findViewById(R.id.btnMagic)).setVisibility(magicButtonVisible ? View.VISIBLE : View.GONE );
            }
        }
    };

    /**
     * Copies magicButtonEnabled onto the magic button on the UI thread.
     */
    private Runnable magicEnabledTask = new Runnable() {
        @Override
        public void run() {
            if (playerView != null) {
                ((ImageButton)playerView.findViewById(R.id.btnMagic)).setEnabled(magicButtonEnabled);
            }
        }
    };

    /** Runnable to enable/disable the photo enhance reset, save and save as buttons. */
    private Runnable photoEnhanceButtonsTask = new Runnable() {
        @Override
        public void run() {
            // Skips the update while the popup has never been created; its first inflation reads
            // the same flags, so no state is lost.
            if (photoEnhancePopup != null) {
                View popup = photoEnhancePopup.getContentView();
                ((LinearLayout)popup.findViewById(R.id.btnReset)).setEnabled(photoEnhanceResetEnabled);
                ((LinearLayout)popup.findViewById(R.id.btnSave)).setEnabled(photoEnhanceSaveEnabled);
                ((LinearLayout)popup.findViewById(R.id.btnSaveAs)).setEnabled(photoEnhanceSaveAsEnabled);

                // Need to change text color at the same time.
                if (photoEnhanceSaveAsEnabled) {
                    ((SingleLineTextView)popup.findViewById(R.id.btnSaveAsText)).setTextColor(Color.BLACK);
                } else {
                    ((SingleLineTextView)popup.findViewById(R.id.btnSaveAsText)).setTextColor(Color.GRAY);
                }

                if (photoEnhanceResetEnabled) {
                    ((SingleLineTextView)popup.findViewById(R.id.btnResetText)).setTextColor(Color.BLACK);
                } else {
                    ((SingleLineTextView)popup.findViewById(R.id.btnResetText)).setTextColor(Color.GRAY);
                }

                if (photoEnhanceSaveEnabled) {
                    ((SingleLineTextView)popup.findViewById(R.id.btnSaveText)).setTextColor(Color.BLACK);
                } else {
                    ((SingleLineTextView)popup.findViewById(R.id.btnSaveText)).setTextColor(Color.GRAY);
                }
            }
        }
    };

    /**
     * Picks the play icon only for the exact string "Stop" and the pause icon for every other
     * state.
     */
    private Runnable playPauseIconTask = new Runnable() {
        @Override
        public void run() {
            if (playerView != null) {
                int resId = (playState.compareTo("Stop") == 0) ?
                    R.drawable.state_controller_play : R.drawable.state_controller_pause;
                ((ImageButton)playerView.findViewById(R.id.btnPlayPause)).setImageResource(resId);
            }
        }
    };

    /**
     * This listener and the ones below each forward a click to the matching script function with
     * no arguments; the script owns the resulting action.
     */
    private View.OnClickListener backClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // @huf PhotoPlayerController.onBackButtonClick
                    HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onBackButtonClick", null);
                }
            };

    private View.OnClickListener shareClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // @huf PhotoPlayerController.onShareButtonClick
                    HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onShareButtonClick", null);
                }
            };

    /**
     * Previous and next show the control bars before asking the script to move, so the bars stay
     * visible during manual navigation.
     */
    private View.OnClickListener previousClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHideControlBar(true);
                    // @huf PhotoPlayerController.onPreviousButtonClick
                    HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onPreviousButtonClick", null);
                }
            };

    private View.OnClickListener nextClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHideControlBar(true);
                    // @huf PhotoPlayerController.onNextButtonClick
                    HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onNextButtonClick", null);
                }
            };

    /**
     * Play/pause only asks the script; the icon changes later when the script calls
     * setPlayPauseButton.
     */
    private View.OnClickListener playPauseClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // @huf PhotoPlayerController.onPlayPauseButtonClick
                    HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onPlayPauseButtonClick", null);
                }
            };

    private View.OnClickListener magicClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // @huf PhotoPlayerController.onMagicButtonClick
                    HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onMagicButtonClick", null);
                }
            };

    /**
     * The auto, reset, save and save-as listeners are attached to the enhance popup's buttons when
     * that popup is first inflated.
     */
    View.OnClickListener autoFixClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // @huf PhotoPlayerController.onAutoFixButtonClick
                    HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onAutoFixButtonClick", null);
                }
            };

    View.OnClickListener autoLightingClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // @huf PhotoPlayerController.onAutoLightingButtonClick
                    HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onAutoLightingButtonClick", null);
                }
            };

    View.OnClickListener autoContrastClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // @huf PhotoPlayerController.onAutoContrastButtonClick
                    HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onAutoContrastButtonClick", null);
                }
            };

    View.OnClickListener autoBalanceClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // @huf PhotoPlayerController.onAutoBalanceButtonClick
                    HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onAutoBalanceButtonClick", null);
                }
            };

    View.OnClickListener resetClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // @huf PhotoPlayerController.onResetButtonClick
                    HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onResetButtonClick", null);
                }
            };

    View.OnClickListener saveClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // @huf PhotoPlayerController.onSaveButtonClick
                    HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onSaveButtonClick", null);
                }
            };

    View.OnClickListener saveAsClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // @huf PhotoPlayerController.onSaveAsButtonClick
                    HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onSaveAsButtonClick", null);
                }
            };

    /**
     * Tells the script the enhance popup closed, whatever closed it, and shows the control bars.
     */
    PopupWindow.OnDismissListener photoEnhanceDismissListener =
            new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // @huf PhotoPlayerController.onPhotoEhancePopupDismissListener
                    HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onPhotoEhancePopupDismissListener", null);
                    showHideControlBar(true);
                }
            };

    /** Whether the photo enhance popup is showing. */
    @JavascriptInterface
    public boolean isPhotoEhancePopupShowed() {
        // False until the popup has been created, then whatever the window reports.
        return (photoEnhancePopup != null && photoEnhancePopup.isShowing());
    }

    /** Callback from javaScript to show/hide the photo enhance popup. */
    @JavascriptInterface
    public void showHidePhotoEnhancePopup(boolean show) {
        // Posts the show or hide and, on the calling thread, pins or unpins the control bars to
        // match.
        if (show) {
            mHufHost.runOnUiThread(showPhotoEnhancePopupTask);
        }
        else {
            mHufHost.runOnUiThread(hidePhotoEnhancePopupTask);
        }
        // To make control bar is always shown while photo enhance popup is active.
        setControlBarVisible(show);
    }

    /** Callback function from javaScript to change the visibility of the magic button. */
    @JavascriptInterface
    public void showMagicButton(boolean show) {
        // Only show magic button for local photos.
        LayoutManager layoutManager = getLayoutManager();
        // Looks up the photo browser page through the layout manager; when the manager, the page
        // or a Local media source is missing, the button is hidden whatever the caller asked.
        boolean isLocal = false;
        if (layoutManager != null) {
            PhotoBrowserController photoBrowserController = (PhotoBrowserController)layoutManager.getController(LayoutPage.PhotoBrowser);
            if (photoBrowserController != null) {
                if (photoBrowserController.getMediaSource() == MediaSource.Local) {
                    isLocal = true;
                }
            }
        }

        // Take local magic visibility into account.
        show = isLocal && show;

        // A UI update is posted only when the resolved visibility changes, so repeated calls cost
        // nothing.
        if (magicButtonVisible != show) {
            magicButtonVisible = show;
            mHufHost.runOnUiThread(magicVisibilityTask);
        }
    }

    @JavascriptInterface
    public void enableMagicButton(boolean enable) {
        // Only a change of the flag posts magicEnabledTask; the flag also survives configuration
        // changes through postConfigChanged.
        if (magicButtonEnabled != enable) {
            magicButtonEnabled = enable;
            mHufHost.runOnUiThread(magicEnabledTask);
        }
    }

    @JavascriptInterface
    public void enablePhotoEnhanceSaveButton(boolean enable) {
        // Each of these three setters stores its flag and posts photoEnhanceButtonsTask only when
        // the flag changes.
        if (photoEnhanceSaveEnabled != enable) {
            photoEnhanceSaveEnabled = enable;
            mHufHost.runOnUiThread(photoEnhanceButtonsTask);
        }
    }
    @JavascriptInterface
    public void enablePhotoEnhanceSaveAsButton(boolean enable) {
        if (photoEnhanceSaveAsEnabled != enable) {
            photoEnhanceSaveAsEnabled = enable;
            mHufHost.runOnUiThread(photoEnhanceButtonsTask);
        }
    }

    @JavascriptInterface
    public void enablePhotoEnhanceResetButton(boolean enable) {
        if (photoEnhanceResetEnabled != enable) {
            photoEnhanceResetEnabled = enable;
            mHufHost.runOnUiThread(photoEnhanceButtonsTask);
        }
    }

    /** Callback function from javaScript to update controller state. */
    @JavascriptInterface
    public void setPlayPauseButton(String state) {
        // Stores the script's state string and refreshes the icon only when it differs from the
        // current one.
        if (playState.compareTo(state) != 0) {
            playState = state;
            mHufHost.runOnUiThread(playPauseIconTask);
        }
    }

    @JavascriptInterface
    public void updatePlayState(String state) {
        // Only "Play" and "Stop" change playbackState; any other string leaves it as it was.
        if ("Play".compareTo(state) == 0) {
            playbackState = PLAY_STATE_PLAY;
        } else if ("Stop".compareTo(state) == 0) {
            playbackState = PLAY_STATE_STOP;
        }
    }

    @JavascriptInterface
    public void updatePhotoCount(int count) {
        // Read by activate to enable next and previous, and by doDrawPhotoCanvas, which skips
        // drawing neighbours when the count is exactly 1.
        this.photoCount = count;
    }

    @JavascriptInterface
    public void showHideControlBar(boolean show) {
        // With true it calls setControlBarVisible(false) on both bars; with false it hides both
        // bars directly.
        if (show) {
            setControlBarVisible(false);
        } else {
            ((ControlBar) playerView.findViewById(R.id.layerTopUI)).hide();
            ((ControlBar) playerView.findViewById(R.id.layerBottomUI)).hide();
        }
    }

    /** Callback functions from javaScript for image effect. */
    SparseArray<ImageEffect> imageEffects = new SparseArray<PhotoPlayerController.ImageEffect>();

    /**
     * New ids are one past the largest key, since SparseArray keeps its keys sorted: with keys 3
     * and 4 present the next id is 5, and an empty map gives 0; append fits because the new key is
     * larger than every existing key.
     */
    @JavascriptInterface
    public int createImageEffect(int imageId) {
        ImageEffect effect = new ImageEffect(imageId);
        int effectId;
        if (imageEffects.size() > 0) {
            effectId = imageEffects.keyAt(imageEffects.size() - 1) + 1;
        } else {
            effectId = 0;
        }
        imageEffects.append(effectId, effect);
        return effectId;
    }

    @JavascriptInterface
    public void setCurrImageEffect(int currentId, int nextId, int previousId, int overlayId) {
        // Ids with no effect give null, which leaves that slot empty; doDrawPhotoCanvas and the
        // touch handlers null-check every slot.
        currentEffect = imageEffects.get(currentId);
        nextEffect = imageEffects.get(nextId);
        overlayEffect = imageEffects.get(overlayId);
        previousEffect = imageEffects.get(previousId);

        // Drop the effects that are no longer referenced.
        int index = 0;
        // Removes every effect whose id is none of the four just chosen; the index is not advanced
        // after a removal because the next entry shifts into the same position.
        while (index < imageEffects.size()) {
            int key = imageEffects.keyAt(index);
            if (key != currentId && key != nextId && key != previousId && key != overlayId) {
                imageEffects.remove(key);
                continue;
            }
            index++;
        }
    }

    @JavascriptInterface
    public void procImageEffectCommand(int effectId, String property, String command, long duration, String value) {
        // Unknown effect ids are ignored; the property name picks which AnimatedValue the command
        // and value act on.
        ImageEffect effect = imageEffects.get(effectId);
        if (effect == null) {
            return;
        }
        AnimatedValue element;
        if ("alpha".compareTo(property) == 0) {
            element = effect.alpha;
        } else if ("angle".compareTo(property) == 0) {
            element = effect.angle;
        } else if ("scale".compareTo(property) == 0) {
            element = effect.scaleValue;
        } else if ("moveX".compareTo(property) == 0) {
            element = effect.moveX;
        } else if ("moveY".compareTo(property) == 0) {
            element = effect.moveY;
        } else {
            // The two non-animated properties act directly on the effect and then leave element
            // null, so the method returns before parsing the value.
            if ("updateBasicScale".compareTo(property) == 0) {
                effect.refreshBasicScale(command.compareTo("true") == 0);
            } else if ("ResetToDefault".compareTo(property) == 0) {
                // ResetToDefault sets alpha, angle and both moves to 0 and puts the scale at the
                // basic scale for that new zero angle.
                effect.alpha.setValueImmediate(0.0f);
                effect.angle.setValueImmediate(0.0f);
                effect.moveX.setValueImmediate(0.0f);
                effect.moveY.setValueImmediate(0.0f);
                effect.scaleValue.setValueImmediate(effect.getBasicScale());
            }
            element = null;
        }
        if (element == null) {
            return;
        }

        float targetValue;
        // "BasicScale" means the effect's current fitted scale; any other value is parsed as a
        // float, and a non-numeric string makes Float.valueOf throw.
        if ("BasicScale".compareTo(value) == 0) {
            targetValue = effect.getBasicScale();
        } else {
            targetValue = Float.valueOf(value);
        }

        // "Reset" animates to the target over duration ms (a duration of 0 or less sets it at
        // once); "Assign" sets it immediately; other commands change nothing.
        if ("Reset".compareTo(command) == 0) {
            element.animateTo(duration, targetValue, null);
            return;
        }
        if ("Assign".compareTo(command) == 0) {
            element.setValueImmediate(targetValue);
        }
    }

    @JavascriptInterface
    public void reinitImageEffect() {
        // Recomputes basic scales after the display size changes, keeping the user's zoom when the
        // current image is zoomed.
        if (currentEffect == null) {
            return;
        }
        // Keep the basic scale only when the current image is not zoomed.
        boolean reset;
        // An unzoomed image, whose live scale equals its basic scale, has all three visible
        // effects snapped to their new basic scale.
        if (currentEffect.getBasicScale() == currentEffect.scaleValue.getCurrentValue()) {
            reset = true;
        } else {
            reset = false;
        }
        if (previousEffect != null) {
            previousEffect.refreshBasicScale(reset);
        }
        currentEffect.refreshBasicScale(reset);
        if (nextEffect != null) {
            nextEffect.refreshBasicScale(reset);
        }
        // When zoom is kept, only the basic scale changes, so fitPhotoToScreen clamps scale and
        // pan to the new display size.
        if (!reset) {
            fitPhotoToScreen();
        }
    }

    /**
     * Below Honeycomb the popup is resized to the full display and shown at the top-left of the
     * layerPhotoPlayerUI layout; from Honeycomb on, the view is added there only when it has no
     * parent yet, which makes repeated calls harmless.
     */
    private void attachPlayerView() {
        RelativeLayout parent = (RelativeLayout) getRootView().findViewById(R.id.layerPhotoPlayerUI);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            if (uiPopup != null) {
                Point displayMetrics = mHufHost.getHufPalCore().getDisplaySize();
                uiPopup.setWidth(displayMetrics.x);
                uiPopup.setHeight(displayMetrics.y);
                uiPopup.showAtLocation(parent, Gravity.TOP | Gravity.LEFT, 0, 0);
            }
        } else {
            if (playerView != null && playerView.getParent() == null) {
                parent.addView(playerView);
            }
        }
    }

    /**
     * Mirror of attachPlayerView: dismiss the popup on old systems, otherwise remove the view from
     * whatever parent holds it.
     */
    private void detachPlayerView() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            if (uiPopup != null) {
                uiPopup.dismiss();
            }
        } else {
            if (playerView != null && playerView.getParent() != null) {
                RelativeLayout parent = (RelativeLayout) playerView.getParent();
                parent.removeView(playerView);
            }
        }
    }

    /**
     * Add the views for photo displaying.
     */
    private void attachPhotoViews() {
        // Detaches first and then clears photoDisplay, so the surface and panorama views end up in
        // this layout only, each filling it; the panorama view is added after the surface view and
        // so sits above it.
        detachPhotoViews();

        View rootView = getRootView();
        RelativeLayout parent = (RelativeLayout) rootView.findViewById(R.id.photoDisplay);
        parent.removeAllViews();

        parent.addView(this.surfaceView, RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        if (VrHelper.isVrSupported()) {
            parent.addView(this.panoView, RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Remove the views for photo displaying.
     */
    private void detachPhotoViews() {
        // Each view is removed from its current parent, whatever that parent is, so it can be
        // added again elsewhere.
        if (VrHelper.isVrSupported() && panoView != null &&panoView.getParent() != null) {
            RelativeLayout parent = (RelativeLayout) this.panoView.getParent();
            parent.removeView(this.panoView);
        }
        if (this.surfaceView != null && this.surfaceView.getParent() != null) {
            ViewGroup parent = (ViewGroup) this.surfaceView.getParent();
            parent.removeView(this.surfaceView);
        }
    }

    /** The layout that holds the photo views. */
    private View getPhotoDisplayView() {
        // Returns null when the root view is missing; the size getters then return their cached
        // values.
        View rootView = getRootView();
        if (rootView == null) {
            return null;
        }
        return rootView.findViewById(R.id.photoDisplay);
    }

    /**
     * Measures photoDisplay when it can be found and caches the width; before the first layout
     * pass this is 0.
     */
    private int getDisplayWidth() {
        View photoDisplay = getPhotoDisplayView();
        if (photoDisplay != null) {
            displayWidth = photoDisplay.getWidth();
        }
        return displayWidth;
    }

    private int getDisplayHeight() {
        View photoDisplay = getPhotoDisplayView();
        if (photoDisplay != null) {
            displayHeight = photoDisplay.getHeight();
        }
        return displayHeight;
    }
    /**
     * Passes the same flag to ControlBar.show on both the top and bottom bars.
     */
    private void setControlBarVisible(boolean visible) {
        ((ControlBar) playerView.findViewById(R.id.layerTopUI)).show(visible);
        ((ControlBar) playerView.findViewById(R.id.layerBottomUI)).show(visible);
    }
    
    /**
     * Stores the path for getCurrentMediaPath and has NewContentTracker drop the new-content mark
     * for this path.
     */
    @JavascriptInterface
    public void setCurrentImagePath(String imageMediaPath) {
        Log.d(TAG, "[PhotoPlayerController] current image path = " + imageMediaPath);
        this.mediaPath = imageMediaPath;
        NewContentTracker.getInstance(mHufHost).removeNewTag(null, imageMediaPath, 1);
    }
    
    @JavascriptInterface
    public String getCurrentMediaPath() {
        return mediaPath;
    }

    /** Callback from javaScript to show/hide loading progress. */
    @JavascriptInterface
    public void showHideLoading(boolean show) {
        // Always resets the progress to 0 and clears the wheel text; the posted visibility follows
        // loadingVisible, which only onProgress sets to true, so a show call by itself does not
        // reveal the layer.
        this.progress = 0;
        final ProgressWheel pw = (ProgressWheel) playerView.findViewById(R.id.progressWheel);
        pw.setProgress(progress); // Clear progress.
        pw.mText = ""; // Clear text
        if (!show) {
            loadingVisible = false;
            pw.setShowPercent(false);
        }
        mHufHost.runOnUiThread(loadingVisibilityTask);
    }

    /**
     * @param show True, Show
     */
    public void showHidePanoLoading(final boolean show) {
        // Controls the separate spinner used while a panorama loads; it does nothing when the
        // player UI was never inflated.
        if (playerView == null) {
            return;
        }
        mHufHost.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playerView.findViewById(R.id.progressBarPhoto).setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Runs 300 ms after a lone tap: an open enhance or delete popup is closed first, otherwise the
     * control bars are toggled from the top bar's shown flag.
     */
    private Runnable singleTapTask = new Runnable() {
        @Override
        public void run() {
            if (isPhotoEhancePopupShowed()) {
                showHidePhotoEnhancePopup(false);
            } else if (isDeletePopupShowing()) {
                showHideDeletePopup(false);
            } else {
                boolean visible = ((ControlBar) playerView.findViewById(R.id.layerTopUI)).shown;
                showHideControlBar(!visible);
            }
            // Cleared here so the next tap starts a new single-or-double decision.
            tapPending = false;
        }
    };

    /**
     * Horizontal pan bounds from getPanLimit: upperOffset is the most negative allowed move and
     * lowerOffset the most positive, both 0 when the image fits the display.
     */
    final class Range
    {
        float upperOffset = 0;
        float lowerOffset = 0;

        Range(float upper, float lower) {
            this.lowerOffset = lower;
            this.upperOffset = upper;
        }
    }

    /**
     * A float that moves linearly from startValue to targetValue over duration ms, measured with
     * System.currentTimeMillis; while it is not animating, its value is targetValue.
     */
    final class AnimatedValue
    {
        float startValue = 0;
        float targetValue = 0;
        float delta = 0; // The delta value during the animating.
        long duration = 0; // The duration time(ms) of the animating.
        long startTime = 0; // The time when the animating is started. (ms)
        boolean animating = false; // Is element animating or not.
        Runnable completion = null; // The callback method after animating finished.

        AnimatedValue(float initValue) {
            targetValue = initValue;
            startValue = initValue;
        }

        // To set value immediate.
        final void setValueImmediate(float value) {
            // Setting both ends to the same value makes getCurrentValue return it at once and ends
            // any running animation.
            targetValue = value;
            startValue = targetValue;
            animating = false;
        }

        // To set the animating target value.
        final void  animateTo(long duration, float targetValue, Runnable completion) {
            // A zero or negative duration would make the progress fraction invalid, so it is
            // treated as an immediate assignment.
            if (duration <= 0) {
                Log.w(TAG, "ImageEffectElement.Reset(): parameter error, the duration should great than 0!!");
                setValueImmediate(targetValue);
                return;
            }
            this.duration = duration;
            this.startTime = System.currentTimeMillis();
            // The animation starts from the previous target, not from the value in flight, so
            // interrupting an animation jumps to the old target first.
            startValue = this.targetValue;
            this.targetValue = targetValue;
            delta = this.targetValue - startValue;
            animating = true;
            this.completion = completion;
        }

        // To get the current value during the animating.
        final float getCurrentValue() {
            if (!animating) {
                return targetValue;
            }
            long now = System.currentTimeMillis();
            // For example start 0, target 100, duration 200 ms and 50 ms elapsed give 0.25 and a
            // value of 25; the fraction is clamped to 0..1.
            float percent = (float)(now - startTime) / (float)duration;
            percent = Math.min(Math.max(percent, 0.0f), 1.0f); //fit %
            // The animating flag is cleared only when a read happens after the end time, so
            // isAnimating stays true until someone reads the value.
            if (percent >= 1.0f) {
                animating = false;
            }
            return startValue + (delta * percent);
        }
    }

    /** The effect info includes all the transforms of current frame image. */
    final class ImageEffect
    {
        /**
         * Image id on the bridge side; every size, readiness and draw call passes it as a string.
         */
        int imageId = 0;
        AnimatedValue alpha = new AnimatedValue(0.0f);
        AnimatedValue scaleValue = new AnimatedValue(1.0f);
        AnimatedValue angle = new AnimatedValue(0.0f);
        AnimatedValue moveX = new AnimatedValue(0.0f);
        AnimatedValue moveY = new AnimatedValue(0.0f);
        /**
         * fitScale fits the image unrotated and fillScale fits it turned by a quarter;
         * getBasicScale chooses between them from the angle.
         */
        float fitScale = 1.0f; // The height/width fits to device based.
        float fillScale = 1.0f; // Fill the device based.

        /**
         * The initial scale is set to the basic scale only when the bridge already reports the
         * image complete; otherwise it stays 1.0 until refreshBasicScale runs.
         */
        ImageEffect(int argImageId) {
            imageId = argImageId;
            if (isImageReady()) {
                computeBasicScale();
                scaleValue.setValueImmediate(getBasicScale());
            }
        }

        /**
         * True while any of the five transforms is mid-animation; doDrawPhotoCanvas keeps its draw
         * request alive on this.
         */
        final boolean isAnimating() {
            return alpha.animating || scaleValue.animating || angle.animating || moveX.animating || moveY.animating;
        }

        /**
         * Always recomputes fitScale and fillScale, but moves the scale to the new basic scale
         * only when the image is ready and reset is true.
         */
        final void refreshBasicScale(boolean reset) {
            computeBasicScale();
            if (isImageReady() && reset) {
                scaleValue.setValueImmediate(getBasicScale());
            }
        }

        final int getImageWidth() {
            return imageCache.getImageWidth(imageId);
        }

        final int getImageHeight() {
            return imageCache.getImageHeight(imageId);
        }

        /**
         * Any NullPointerException on the way, such as from a released cache, is caught and
         * reported as not ready; a collected bridge also reports not ready.
         */
        final boolean isImageReady() {
            try {
                ImageCache cache = imageCache;
                int id = imageId;
                PhotoPlayerBridge host = cache.hostRef.get();
                if (host == null) {
                    return false;
                }
                return host.isImageComplete(String.valueOf(id));
            } catch (NullPointerException e) {
                Log.e(TAG, "PhotoPlayerController: isImageComplete- Null Pointer Exception");
                return false;
            }
        }

        /**
         * Works from the bridge's image size and the display's measured size.
         */
        private void computeBasicScale()
        {
            final float imageWidth = (float)getImageWidth();
            final float imageHeight = (float)getImageHeight();
            final float displayWidth = (float)getDisplayWidth();
            final float displayHeight = (float)getDisplayHeight();
            // A 0 width or height leaves both scales unchanged and avoids dividing by zero.
            if (imageWidth == 0 || imageHeight == 0) {
                return;
            }
            // Compute the height/width fits to device based zoom factor.
            fitScale = Math.min(displayWidth / imageWidth, displayHeight / imageHeight);

            // Compute the fill to device based zoom factor.
            fillScale = Math.min(displayWidth / imageHeight, displayHeight / imageWidth);
        }

        // The basic scale for the current rotation.
        final float getBasicScale() {
            // Angles count half turns, so 0.5 is 90 degrees; whole numbers (0 or 180 degrees) use
            // fitScale and anything else, such as 2.5, uses fillScale.
            return ((angle.targetValue % 1.0f) == 0.0f) ? fitScale : fillScale;
        }

        /**
         * Uses target values, so limits describe where an animation will end; a quarter-turned
         * image is measured against the display height instead of the width.
         */
        final Range getPanLimit() {
            float scaledWidth = (float)getImageWidth() * scaleValue.targetValue;
            float displayWidth = getDisplayWidth();
            if ((angle.targetValue % 1.0f) != 0) {
                displayWidth = getDisplayHeight(); // swap width and height
            }
            // For example an image 2000 px wide at scale 1.0 on a 1000 px display gives
            // Range(-500, 500); 800 px wide gives Range(0, 0).
            if (scaledWidth <= displayWidth) {
                return new Range(0, 0);
            }
            else {
                return new Range((displayWidth - scaledWidth) / 2.0f, (scaledWidth - displayWidth) / 2.0f);
            }
        }
    }

    /** The timer that drives the canvas drawing. */
    private Timer drawTimer = null;
    /**
     * Set by startDrawPhotoCanvas on any thread and read by the timer thread; it stays true only
     * while the current or overlay effect is animating.
     */
    private Boolean drawRequested = false;
    private boolean forceRedraw = false;
    /**
     * The four effects chosen by setCurrImageEffect; only the current one reacts to touches, and
     * neighbours are positioned from it while drawing.
     */
    private ImageEffect currentEffect = null;
    private ImageEffect overlayEffect = null;
    private ImageEffect nextEffect = null;
    private ImageEffect previousEffect = null;

    /**
     * Values captured when a two-finger gesture begins; gesture change and end compare the later x
     * positions with startX.
     */
    final class GestureStart {
        float scale;
        float startX;
        float startY;
        float spanDistance;

        public GestureStart(float scale, float startX, float startY,
                float spanDistance) {
            super();
            this.scale = scale;
            this.startX = startX;
            this.startY = startY;
            this.spanDistance = spanDistance;
        }
    }


    /**
     * Thin wrapper that asks the bridge for image sizes without keeping it alive.
     */
    final class ImageCache
    {
        WeakReference<PhotoPlayerBridge> hostRef = null;

        public ImageCache(PhotoPlayerBridge host) {
            hostRef = new WeakReference<PhotoPlayerBridge>(host);
        }

        public final int getImageWidth(int imageId) {
            PhotoPlayerBridge host = hostRef.get();
            if (host == null) {
                // A collected bridge gives -1 for both width and height.
                return -1;
            }
            return host.getImageWidth(String.valueOf(imageId));
        }

        public final int getImageHeight(int imageId) {
            PhotoPlayerBridge host = hostRef.get();
            if (host == null) {
                return -1;
            }
            return host.getImageHeight(String.valueOf(imageId));
        }
    }

    private TouchGestureDetector gestureDetector;
    /**
     * gestureActive blocks single-finger drags while a pinch or swipe gesture runs; dragging,
     * zooming and swiping are reset together at touch end.
     */
    private boolean gestureActive = false;
    private boolean dragging = false;
    /**
     * True between the first tap's ACTION_UP and either singleTapTask running or a second tap
     * turning it into a double tap.
     */
    private boolean tapPending = false;
    private boolean zooming = false;
    private boolean swiping = false;
    private PointF touchDownPoint = null;
    private PointF lastTouchPoint = null;
    private PointF previousTouchPoint = null;
    private GestureStart gestureStart = null;
    /**
     * gestureScale and previousScale hold the last two cumulative scale factors of a pinch; their
     * ratio is the step applied to the image.
     */
    private float gestureScale = 0;
    private float previousScale = 0;
    private PointF zoomCenter = null;
    private PointF gestureStartOffset = null;

    private ImageCache imageCache = null;

    /**
     * The playback state.
     */
    private int playbackState = PLAY_STATE_STOP;
    private int photoCount = 0;
    /**
     * A pinch counts as a zoom once the cumulative factor leaves 0.92..1.08; smaller changes can
     * only become a rotation swipe.
     */
    private static final double zoomThresholdUp = 1.08;
    private static final double zoomThresholdDown = 0.92;

    // canvas draw
    public void initDrawPhotoCanvas() {
        // Creates the timer once; calling this again while it exists does nothing.
        Log.d(TAG, "initDrawPhotoCanvas() ");
        if (drawTimer == null) {
            drawTimer = new Timer();
            // Polls every 10 ms after a 10 ms delay on the timer's own thread, raised to display
            // priority; frames are drawn only when drawRequested is set.
            drawTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
                    doDrawPhotoCanvas();
                }
            }, 10, 10);
        }
    }

    /**
     * The draw flag is cleared first; the cancelled timer cannot be reused, so it is nulled and
     * initDrawPhotoCanvas builds a new one.
     */
    public void cancelDrawPhotoCanvas() {
        drawRequested = false;

        // Stop the rendering timer.
        if (drawTimer != null) {
            drawTimer.purge();
            drawTimer.cancel();
            drawTimer = null;
        }
    }

    /**
     * Only sets flags for the timer thread, so the frame is drawn on its next tick, not during
     * this call.
     */
    @JavascriptInterface
    public void startDrawPhotoCanvas(boolean forceRedraw) {
        // Request drawing on the rendering timer.
        if (drawTimer == null) {
            // The request is still recorded, so drawing begins once initDrawPhotoCanvas creates a
            // timer.
            Log.w(TAG, "Cannot start draw photo canvas, timer not created.");
        }

        synchronized (drawRequested) {
            drawRequested = true;
        }

        if (forceRedraw) {
            this.forceRedraw = true;
        }
    }

    /**
     * Draws one frame when requested and the current image is ready: clear, draw the current
     * image, the overlay and at most one neighbour, then end the render.
     */
    public void doDrawPhotoCanvas() {
        // Initially, determine if there is a frame to draw.
        if (drawRequested == false || currentEffect == null || !currentEffect.isImageReady()) {
            return;
        }

        // Second, determine if we should continue to draw (thread is "sticky").
        synchronized(drawRequested) {
            // The request is renewed only while the current or overlay effect is animating, so a
            // static scene gets a single frame per request.
            drawRequested = (currentEffect != null && currentEffect.isAnimating()
            || (overlayEffect != null && overlayEffect.isAnimating()));
        }

        // Third, draw the image cache to the canvas.
        final PhotoPlayerBridge host = imageCache.hostRef.get();
        // A collected bridge skips the clear and end calls; drawEffectImage checks the bridge
        // again itself.
        if (host != null) {
            host.clearCanvas();
        }

        int DisplayWidth = getDisplayWidth();

        float moveX = 0, moveY = 0;

        // Converts the stored move into screen axes by quarter turns: angle % 2 times 2 gives 0 to
        // 3, so an angle of 2.5 gives case 1, where screen x is minus moveY.
        switch ((int)(currentEffect.angle.targetValue % 2.0f * 2.0f)) {
        case 0:
            moveX = currentEffect.moveX.getCurrentValue();
            moveY = currentEffect.moveY.getCurrentValue();
            break;
        case 1:
            moveX = -currentEffect.moveY.getCurrentValue();
            moveY = currentEffect.moveX.getCurrentValue();
            break;
        case 2:
            moveX = -currentEffect.moveX.getCurrentValue();
            moveY = -currentEffect.moveY.getCurrentValue();
            break;
        case 3:
            moveX = currentEffect.moveY.getCurrentValue();
            moveY = -currentEffect.moveX.getCurrentValue();
            break;
        }
        // These limits and the zoom ratio place the neighbours: at ratio 1 they sit one display
        // width from the current image.
        Range panLimit = currentEffect.getPanLimit(); // The horizontal pan limit.
        // The scale ratio between current image and previous/next image.
        float currentScaleRatio = currentEffect.scaleValue.getCurrentValue() /
                currentEffect.getBasicScale();

        // Draw the current image, then the next or previous image at the current scale ratio.
        drawEffectImage(currentEffect, currentEffect.isAnimating());

        // The overlay is drawn after the current image and always with blur enabled.
        if (overlayEffect != null) {
            drawEffectImage(overlayEffect, true);
        }

        // Swipe the next/previous image with current move and scale ratio.
        if (this.photoCount != 1) {
            // The next image appears once the current one is dragged left past its limit:
            // unzoomed, Range(0, 0) and moveX -50 put it at -50 + 1080 + 100 on a 1080 px display,
            // with the 100 px gap.
            if (nextEffect != null && (panLimit.upperOffset - moveX) > 0 && nextEffect.isImageReady()) {
                nextEffect.scaleValue.setValueImmediate(nextEffect.getBasicScale() *
                        currentScaleRatio);
                PointF nextMove = rotatePoint(nextEffect.angle.targetValue,
                        moveX + DisplayWidth * currentScaleRatio, moveY);
                nextEffect.moveX.setValueImmediate(nextMove.x + 100); //Add a space 100 pixels.
                nextEffect.moveY.setValueImmediate(nextMove.y);
                drawEffectImage(nextEffect, true);
            }
            else if (previousEffect != null && (moveX - panLimit.lowerOffset) > 0 &&
                    previousEffect.isImageReady()) {
                // Mirror case for dragging right past lowerOffset: the previous image is placed
                // one scaled display width to the left, minus the 100 px gap.
                previousEffect.scaleValue.setValueImmediate(previousEffect.getBasicScale() *
                        currentScaleRatio);
                PointF previousMove = rotatePoint(previousEffect.angle.targetValue,
                        moveX - DisplayWidth * currentScaleRatio, moveY);
                previousEffect.moveX.setValueImmediate(previousMove.x - 100);
                previousEffect.moveY.setValueImmediate(previousMove.y);
                drawEffectImage(previousEffect, true);
            }
        }

        // After the last animating frame the script is told to reload its image cache, and a
        // forced redraw repeats the current image without blur.
        if (!drawRequested) {
            HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onReloadImageCache", null);
            if (forceRedraw) {
                drawEffectImage(currentEffect, false);
                forceRedraw = false;
            }
        }

        if (host != null) {
            host.endRender();
        }
    }

    /**
     * Reads every transform at the same moment and passes them with the image id to the bridge; a
     * null effect or collected bridge draws nothing.
     */
    public void drawEffectImage(ImageEffect effect, boolean enableBlur) {
        if (effect == null) {
            return;
        }

        float alpha = effect.alpha.getCurrentValue();
        float scale = effect.scaleValue.getCurrentValue();
        float angle = effect.angle.getCurrentValue();
        float x = effect.moveX.getCurrentValue();
        float y = effect.moveY.getCurrentValue();

        ImageCache imageCache = this.imageCache;
        int imageId = effect.imageId;
        PhotoPlayerBridge host = imageCache.hostRef.get();
        if (host != null) {
            host.drawImage(String.valueOf(imageId), alpha, scale, angle, x, y, enableBlur, false);
        }
    }

    /**
     * Rotates a vector by the same quarter-turn index as doDrawPhotoCanvas; for case 1, (10, 0)
     * becomes (0, -10).
     */
    private static PointF rotatePoint(float angle, float x, float y) {
        PointF rotatePoint = new PointF();

        switch ((int)(angle % 2.0f * 2.0f)) {
        case 0:
            rotatePoint.x = x;
            rotatePoint.y = y;
            break;
        case 1:
            rotatePoint.x = y;
            rotatePoint.y = -x;
            break;
        case 2:
            rotatePoint.x = -x;
            rotatePoint.y = -y;
            break;
        case 3:
            rotatePoint.x = -y;
            rotatePoint.y = x;
            break;
        }
        return rotatePoint;
    }

    /**
     * Every event goes to the gesture detector first; single-finger handling runs only when no
     * two-finger gesture is in progress, and true is returned so the view keeps getting the
     * stream.
     */
    private View.OnTouchListener photoDisplayTouchListener =
            new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);

                    // Ignore single touches while a gesture is in progress.
                    if (gestureInProgress) {
                        return true;
                    }

                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        onPhotoDisplayTouchStart(event.getX(), event.getY());
                        return true;
                    case MotionEvent.ACTION_UP:
                        onPhotoDisplayTouchEnd(event.getX(), event.getY());
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        onPhotoDisplayTouchMove(event.getX(), event.getY());
                        return true;
                    }
                    return true;
                }
            };

    /**
     * States 0, 1 and 2 mean begin, change and end; only begin and change return early, so end and
     * any unknown state clear gestureInProgress.
     */
    private GestureListener gestureListener = new GestureListener() {
        @Override
        public void onGesture(int state, float scaleFactor, float startX, float startY, float spanDelta) {
            switch (state) {
            case 0: // begin
                gestureInProgress = true;
                onPhotoDisplayGestureStart(scaleFactor, startX, startY, spanDelta);
                return;
            case 1: // change
                onPhotoDisplayGestureChange(scaleFactor, startX, startY, spanDelta);
                return;
            case 2: // end
                gestureInProgress = false;
                onPhotoDisplayGestureEnd(scaleFactor, startX, startY, spanDelta);
                break;
            }
            gestureInProgress = false;
        }

    };

    /**
     * A touch that lands while a frame is pending is ignored, leaving touchDownPoint null so the
     * move and tap logic skip this touch.
     */
    public void onPhotoDisplayTouchStart(float x, float y) {
        // Ignore touches while drawing is pending.
        if (drawRequested) {
            return;
        }
        // Any touch down sends onStop to the script, ending a running slideshow.
        stopPlayback();
        touchDownPoint = new PointF(x, y);
        lastTouchPoint = touchDownPoint;
    }

    /**
     * Turns single-finger movement into pans once it has gone more than 5 px from the touch-down
     * point on either axis.
     */
    public void onPhotoDisplayTouchMove(float x, float y) {
        if (gestureActive) {
            return;
        }

        PointF touchDelta;

        if (touchDownPoint != null) {
            touchDelta = new PointF(x - touchDownPoint.x, y - touchDownPoint.y);

            // Limit the start of a drag until the touch point is moved sufficient distance.
            if (dragging == false && (Math.abs(touchDelta.x) > 5 || Math.abs(touchDelta.y) > 5)) {
                dragging = true;
            }

            if (dragging) {
                previousTouchPoint = lastTouchPoint;
                lastTouchPoint = new PointF(x, y);

                // A missing current effect stops here after the drag state has been updated.
                if (currentEffect == null || lastTouchPoint == null || previousTouchPoint == null) {
                    return;
                }
                // The time since the previous move becomes the pan animation length, so the image
                // moves smoothly between move events; a gap of 0 ms sets it at once.
                long now = System.currentTimeMillis();
                long duringTime = now - lastMoveTime;
                lastMoveTime = now;

                PointF delta = new PointF(lastTouchPoint.x - previousTouchPoint.x,
                        lastTouchPoint.y - previousTouchPoint.y);

                // At the basic scale only horizontal movement is kept, so a drag pages between
                // photos instead of moving the image vertically.
                if (currentEffect.scaleValue.targetValue == currentEffect.getBasicScale()) {
                    delta.y = 0; // Horizontal pan when zoom is in basic state.
                }
                // The screen delta is turned into the image's rotated axes before being added to
                // its stored move.
                PointF rotatePoint = rotatePoint(currentEffect.angle.getCurrentValue(), delta.x, delta.y);
                currentEffect.moveX.animateTo(duringTime, currentEffect.moveX.getCurrentValue() + rotatePoint.x, null); // Use animate for smooth drag.
                currentEffect.moveY.setValueImmediate(currentEffect.moveY.getCurrentValue() + rotatePoint.y); // Use non-animate for swipe.
                startDrawPhotoCanvas(false);
            }
        }
    }

    /**
     * Ends a drag by paging or settling, or treats a touch without a drag as a tap; all drag and
     * gesture flags are reset at the end either way.
     */
    public void onPhotoDisplayTouchEnd(float x, float y) {
        if (currentEffect == null) {
            return;
        }

        if (dragging) {
            float horizontalMove = 0;
            // Reads the horizontal screen move with the same quarter-turn mapping as the drawing
            // code.
            switch ((int)(currentEffect.angle.targetValue % 2.0f * 2.0f)) {
            case 0:
                horizontalMove = currentEffect.moveX.getCurrentValue();
                break;
            case 1:
                horizontalMove = -currentEffect.moveY.getCurrentValue();
                break;
            case 2:
                horizontalMove = -currentEffect.moveX.getCurrentValue();
                break;
            case 3:
                horizontalMove = currentEffect.moveY.getCurrentValue();
                break;
            }
            // A drag more than 30 px past the pan limit pages: past upperOffset asks the script
            // for the next photo with 1, past lowerOffset for the previous with -1; otherwise the
            // image is clamped back into place.
            int threshold = 30;
            Range panLimit = currentEffect.getPanLimit(); // The horizontal pan limit.
            if ((panLimit.upperOffset - horizontalMove) > threshold) {
                scrollToAdjacentPhoto(1);
            }
            else if ((horizontalMove - panLimit.lowerOffset) > threshold) {
                scrollToAdjacentPhoto(-1);
            }
            else {
                fitPhotoToScreen();
            }
        }
        else if (playbackState == PLAY_STATE_STOP && !gestureActive && touchDownPoint != null) {
            // Taps count only when playback is stopped and no gesture ran; a second tap within 300
            // ms cancels the pending single tap and toggles double-tap zoom.
            if (!tapPending) {
                handler.postDelayed(singleTapTask, 300);
                tapPending = true;
            } else {
                handler.removeCallbacks(singleTapTask);
                tapPending = false;
                dbClickZoomPhoto();
                fitPhotoToScreen();
            }
        }

        touchDownPoint = null;
        dragging = false;
        zooming = false;
        swiping = false;
        gestureActive = false;
    }

    /**
     * Time of the previous drag move in ms; starts at 0, so the first drag move after a long pause
     * gets a long animation.
     */
    private long lastMoveTime = 0;

    /**
     * Captures the start state of a two-finger gesture; without a current effect nothing is
     * recorded and later change and end calls do nothing.
     */
    public void onPhotoDisplayGestureStart(float scaleFactor, float startX, float startY,
            float spanDelta) {
        if (currentEffect == null) {
            return;
        }

        stopPlayback();

        gestureActive = true;
        gestureStart = new GestureStart(scaleFactor, startX, startY, spanDelta);
        gestureScale = scaleFactor;
        gestureStartOffset = new PointF(currentEffect.moveX.getCurrentValue(),
                currentEffect.moveY.getCurrentValue());
    }

    /**
     * Decides once per gesture whether it is a zoom or a swipe, then applies pinch steps only to a
     * zoom.
     */
    public void onPhotoDisplayGestureChange(float scaleFactor, float currentX, float focusX,
            float focusY) {
        // Scale factor is a cumulative scale factor. The new derived zoom delta must be
        // used as a factored applied to the previous gestureScale.

        if (dragging || gestureStart == null) {
            return;
        }

        // A factor outside 0.92..1.08 starts a zoom; otherwise a horizontal travel over 10 px from
        // the start starts a swipe, and neither can switch later in the gesture.
        if (!zooming && !swiping) {
            if ((double)scaleFactor > zoomThresholdUp || (double)scaleFactor < zoomThresholdDown) {
                zooming = true;
                // Resetting to 1 makes the first step equal the full cumulative factor, so the
                // zoom begins where the threshold was crossed.
                gestureScale = 1;
                zoomCenter = new PointF(focusX, focusY);
            } else {
                if (Math.abs(currentX - gestureStart.startX) > 10) {
                    swiping = true;
                }
            }
        }

        if (zooming) {
            previousScale = gestureScale;
            gestureScale = scaleFactor;

            // Calculate delta scale.
            if (currentEffect != null) {
                // For example factors 1.1 then 1.21 give a step of 1.1, so a relative scale of 1.1
                // becomes 1.21, clamped to 1..20 and multiplied by the basic scale again.
                float deltaScale = gestureScale / previousScale;
                float nowScale = (currentEffect.scaleValue.getCurrentValue() / currentEffect.getBasicScale()) * deltaScale;
                nowScale = Math.max(zoomLimits[0],
                        Math.min(nowScale, zoomLimits[1]));
                currentEffect.scaleValue.setValueImmediate(nowScale * currentEffect.getBasicScale());

                // If the photo is zoomed out, center the photo image in the device
                // display area.

                if (currentEffect.scaleValue.getCurrentValue() != currentEffect.getBasicScale()) {
                    // The move is shifted by the zoom center's offset from the display center,
                    // taken relative to the move at gesture start and weighted by the factor
                    // change, so the image grows around the fingers.
                    float gestureScaleDelta = gestureScale - previousScale;
                    float currentDistanceFromCenterX = (float)zoomCenter.x - (float)(getDisplayWidth() / 2); //touch X and Y to center of screen
                    float currentDistanceFromCenterY = (float)zoomCenter.y - (float)(getDisplayHeight() / 2);
                    PointF rotatePoint = rotatePoint(currentEffect.angle.targetValue,
                            currentDistanceFromCenterX, currentDistanceFromCenterY);
                    currentEffect.moveX.setValueImmediate(currentEffect.moveX.getCurrentValue() -
                            (rotatePoint.x - gestureStartOffset.x) * gestureScaleDelta);
                    currentEffect.moveY.setValueImmediate(currentEffect.moveY.getCurrentValue() -
                            (rotatePoint.y - gestureStartOffset.y) * gestureScaleDelta);
                } else {
                    // Back at the basic scale the image is centered.
                    currentEffect.moveX.setValueImmediate(0);
                    currentEffect.moveY.setValueImmediate(0);
                }
                startDrawPhotoCanvas(false);
            }
        }
    }


    /**
     * A swipe turns the photo by a quarter turn if it moved more than 30 px, positive for
     * rightwards and negative for leftwards; any other gesture just asks for a redraw.
     */
    public void onPhotoDisplayGestureEnd(float scaleFactor, float startX, float startY,
            float spanDelta) {
        if (swiping && gestureStart != null) {
            float swipeDistance = startX - gestureStart.startX;
            if (Math.abs(swipeDistance) > 30) {
                if (swipeDistance > 0) {
                    rotatePhoto(1);
                } else if (swipeDistance < 0) {
                    rotatePhoto(-1);
                }
            }
        } else {
            // Render the scaled frame again.
            startDrawPhotoCanvas(false);
        }
        gestureStart = null;
    }

    /**
     * Toggles between the basic scale and twice it over 200 ms, moving toward the tapped point on
     * zoom-in and back to center on zoom-out.
     */
    public void dbClickZoomPhoto() {
        if (currentEffect == null) {
            return;
        }

        // Any zoom other than exactly the basic scale counts as zoomed, so the next double tap
        // returns to the basic scale.
        float zoomCycle = currentEffect.scaleValue.getCurrentValue() == currentEffect.getBasicScale() ? 2.0f : 1.0f;
        long animateTime = 200;
        if (zoomCycle == 2.0f) { // Zoom in.
            // Calculate the horizontal/vertical pan limit for the zoom
            // in image (should allow panning of the image window
            // around the display image).
            float scale = currentEffect.scaleValue.getCurrentValue();
            float image, display;
            if ((currentEffect.angle.targetValue % 1.0f) == 0) { //Horizontal direction of image is equal to horizontal direction of device.
                image = currentEffect.getImageWidth();
                display = getDisplayWidth();
            }
            else {
                image = currentEffect.getImageHeight();
                display = getDisplayWidth();
            }

            // Excess is how far a doubled image may move from center: a 1000 px image at scale 1
            // on a 1000 px display gives (2000 - 1000) / 2 = 500.
            float horizontalExcess = Math.max((image * 2.0f * scale - display) / 2.0f, 0);
            image = currentEffect.getImageHeight();
            if ((currentEffect.angle.targetValue % 1.0f) == 0) {
                display = getDisplayHeight();
            }
            else {
                image = currentEffect.getImageWidth();
                display = getDisplayHeight();
            }
            float verticalExcess = Math.max((image * 2.0f * scale - display) / 2.0f, 0);

            // The tap's distance from center is doubled and clamped to the excess, so with a 1000
            // px display a tap at x 700 gives 400 and a target moveX of -400; touchDownPoint is
            // non-null because the tap branch checks it.
            float distFromCenterX = (touchDownPoint.x - (float)(getDisplayWidth() / 2)) * 2.0f;
            float distFromCenterY = (touchDownPoint.y - (float)(getDisplayHeight() / 2)) * 2.0f;
            distFromCenterX = (distFromCenterX > 0) ? Math.min(distFromCenterX, horizontalExcess) : Math.max(distFromCenterX, -horizontalExcess);
            distFromCenterY = (distFromCenterY > 0) ? Math.min(distFromCenterY, verticalExcess) : Math.max(distFromCenterY, -verticalExcess);
            // Rotated into image axes and negated, so the tapped area moves toward the display
            // center.
            PointF rotatePoint = rotatePoint(currentEffect.angle.targetValue, distFromCenterX, distFromCenterY);
            currentEffect.moveX.animateTo(animateTime, -rotatePoint.x, null);
            currentEffect.moveY.animateTo(animateTime, -rotatePoint.y, null);
        }
        else { // Zoom out.
            currentEffect.moveX.animateTo(animateTime, 0, null);
            currentEffect.moveY.animateTo(animateTime, 0, null);
        }

        // The forced redraw makes the final frame repeat without blur after the animation ends.
        currentEffect.scaleValue.animateTo(animateTime, zoomCycle * currentEffect.getBasicScale(), null);
        startDrawPhotoCanvas(true);
    }

    /**
     * Turns the current photo by rotateCount quarter turns over 150 ms; a request while a rotation
     * is still animating is dropped.
     */
    public void rotatePhoto(int rotateCount) {
        if (currentEffect == null || currentEffect.angle.animating) {
            return;
        }

        if (playbackState != PLAY_STATE_STOP) {
            stopPlayback();
        }

        // The flag for recover scale after rotate.
        boolean zoomOut = (currentEffect.scaleValue.targetValue == currentEffect.getBasicScale()) ?
                true : false;

        // Rotate the view. A single rotation is a 90 degree turn (or 0.5 of an angle).
        float oldAngle = currentEffect.angle.getCurrentValue() % 2.0f;
        // Adding 2 (a full turn) keeps the angle positive, so turning left from 0 ends at 1.5 and
        // the quarter-turn index stays within 0 to 3.
        oldAngle += 2.0f;
        currentEffect.angle.setValueImmediate(oldAngle);
        // The target is set before the scale line below, so getBasicScale there already reflects
        // the new orientation.
        currentEffect.angle.animateTo(150, oldAngle + (rotateCount * 0.5f), new Runnable() {
            @Override
            public void run() {
                fitPhotoToScreen();
            }
        });

        // Reset the effect to unzoom'ed.
        if (zoomOut) {
            // An unzoomed photo animates to the basic scale of its new orientation, for example
            // switching from fitScale to fillScale after a quarter turn.
            currentEffect.scaleValue.animateTo(150, currentEffect.getBasicScale(), null);
        }

        startDrawPhotoCanvas(true);
    }

    /**
     * Clamps the current image's target scale to the zoom limits and its target move to the pan
     * limits, animating each change over 100 ms.
     */
    @JavascriptInterface
    public void fitPhotoToScreen() {
        // Nothing to fit until the current image is ready.
        if (currentEffect == null || !currentEffect.isImageReady()) {
            return;
        }
        boolean isChanged = false;

        // Clamp the scale to the zoom limits.
        float desiredScale = currentEffect.scaleValue.targetValue / currentEffect.getBasicScale();

        // desiredScale is the zoom relative to the basic scale, so the limits apply the same way
        // to every image size.
        float targetScale = Math.max(zoomLimits[0],
                Math.min(desiredScale, zoomLimits[1]));

        // Any zoom above 1 also marks the frame changed, so a zoomed image is always redrawn with
        // a forced final frame.
        if (desiredScale > 1) {
            isChanged = true;
        }
        if (desiredScale != targetScale) {
            currentEffect.scaleValue.animateTo(100, targetScale * currentEffect.getBasicScale(), null);
            isChanged = true;
        }

        // Check if the horizontal or vertical position of the image can be legally changed.
        float imageWidth = (float)(currentEffect.getImageWidth()) * currentEffect.scaleValue.targetValue;
        float imageHeight = (float)(currentEffect.getImageHeight()) * currentEffect.scaleValue.targetValue;

        float DisplayWidth = getDisplayWidth();
        float DisplayHeight = getDisplayHeight();
        float angle = currentEffect.angle.targetValue % 1.0f;
        // Angles that are not whole half turns are quarter-turned, so the image's width is
        // measured against the display height.
        if (angle != 0) { // Rotated by 90 degrees, swap the display width and height.
            DisplayHeight = getDisplayWidth();
            DisplayWidth = getDisplayHeight();
        }

        float moveX = currentEffect.moveX.targetValue;
        // A scaled width of 3000 on a 1000 px display allows moves from -1000 to 1000, so a moveX
        // of 1200 animates back to 1000; an image no wider than the display is centered at 0.
        float targetMoveX = (imageWidth <= DisplayWidth) ? 0 :
            Math.min(Math.max(moveX, (float)(DisplayWidth - imageWidth) / 2),
            (float)(imageWidth - DisplayWidth) / 2 ); //PanLimit
        if (moveX != targetMoveX ) {
            currentEffect.moveX.animateTo(100, targetMoveX, null);
            isChanged = true;
        }

        float moveY = currentEffect.moveY.targetValue;
        float targetMoveY = (imageHeight <= DisplayHeight) ? 0 :
            Math.min(Math.max(moveY, (float)(DisplayHeight - imageHeight) / 2),
            (float)(imageHeight - DisplayHeight) / 2 );
        if (moveY != targetMoveY) {
            currentEffect.moveY.animateTo(100, targetMoveY, null);
            isChanged = true;
        }

        // A draw is requested only when something changed, and then as a forced redraw.
        if (isChanged) {
            startDrawPhotoCanvas(true);
        }
    }

    /**
     * Passes the offset to the script as a string: 1 for the next photo and -1 for the previous.
     */
    private void scrollToAdjacentPhoto(int offset) {
        HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onScrollToNextPhoto",
                new String[]{String.valueOf(offset)});
    }

    private void stopPlayback() {
        HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onStop", null);
    }

    /** Media player key events. */
    @Override
    public void onMediaKeyPrevious() {
        // While a slideshow plays, the key first stops it and shows the bars; the script is asked
        // for the previous photo in both cases.
        if (playbackState != PLAY_STATE_STOP) {
            stopPlayback();
            showHideControlBar(true);
        }

        // @huf PhotoPlayerController.onPreviousButtonClick
        HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onPreviousButtonClick", null);
    }

    @Override
    public void onMediaKeyNext() {
        // Same as the previous key, but asks the script for the next photo.
        if (playbackState != PLAY_STATE_STOP) {
            stopPlayback();
            showHideControlBar(true);
        }
        // @huf PhotoPlayerController.onNextButtonClick
        HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onNextButtonClick", null);
    }

    @Override
    public void onMediaKeyPlayPause() {
        // While playing, the key only stops playback; while stopped, it asks the script to toggle,
        // which starts playback.
        if (playbackState != PLAY_STATE_STOP) {
            stopPlayback();
            showHideControlBar(true);
        } else {
            // @huf PhotoPlayerController.onPlayPauseButtonClick
            HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onPlayPauseButtonClick", null);
        }
    }

    /**
     * Only the player UI is detached; the photo views and draw timer stay as they are.
     */
    @Override
    public void onPause() {
        detachPlayerView();
    }

    /**
     * Reattaches the player UI and calls showHideControlBar(true).
     */
    @Override
    public void onResume() {
        super.onResume();
        attachPlayerView();
        showHideControlBar(true);
    }

    /**
     * Stores the index locally and in the layout manager, then marks the image as not yet loaded.
     */
    @JavascriptInterface
    public void setLastPlaybackIndex(int imageIndex) {
        currentImageIndex = imageIndex;
        LayoutManager layoutManager = this.getLayoutManager();
        layoutManager.setLastPhotoPlaybackIndex(currentImageIndex);
        imageLoaded = false;
    }

    /**
     * Marks the image as not loaded and asks the script to call back with the current index.
     */
    @JavascriptInterface
    public void setLastPlaybackIndex() {
        imageLoaded = false;
        HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.setCurrentPlaybackIndex", null);
    }

    public int getCurrImageIdx() {
        return currentImageIndex;
    }

    /**
     * Runs on the UI thread and records the choice first so postConfigChanged can restore it; one
     * view is made visible and the other invisible.
     */
    public void setCurrentWidget(final boolean usePano) {
        mHufHost.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                panoWidgetActive = usePano;
                if (usePano) {
                    if (surfaceView != null) {
                        surfaceView.setVisibility(View.INVISIBLE);
                    }
                    if (panoView != null) {
                        panoView.setVisibility(View.VISIBLE);
                        // From Oreo on, the chosen view is also brought to the front of
                        // photoDisplay.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            panoView.bringToFront();
                        }
                    }
                } else {
                    if (surfaceView != null) {
                        surfaceView.setVisibility(View.VISIBLE);
                    }
                    if (panoView != null) {
                        panoView.setVisibility(View.INVISIBLE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            surfaceView.bringToFront();
                        }
                    }
                }
            }
        });
    }

    /**
     * Posted to the UI thread; the tutorial is given the layerPhotoPlayerUI layout, not the
     * inflated player view.
     */
    public void showVRFullTutorial() {
        mHufHost.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout playerView = (RelativeLayout)getRootView().findViewById(R.id.layerPhotoPlayerUI);
                TutorialPage.showVrFullTutorial(mHufHost, playerView);
            }
        });
    }

    /**
     * Paired with setCurrentImageLoaded; both setLastPlaybackIndex overloads clear it.
     */
    public boolean isCurrentImageLoaded() {
        return imageLoaded;
    }

    public void setCurrentImageLoaded() {
        imageLoaded = true;
    }

    /**
     * Null when VR is not supported or before the first activate.
     */
    public CLVrPanoramaView getPanoView() {
        return panoView;
    }
}
